/* Stand-in for KEW's workflow document services (WorkflowDocumentActionsService, WorkflowDocumentService) and document type lookups (DocumentTypeService) of the Rice host: only the members called, documents held in memory, document types from HostData. */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.kuali.rice.kew.api.action.DocumentActionParameters;
import org.kuali.rice.kew.api.action.DocumentActionResult;
import org.kuali.rice.kew.api.document.Document;
import org.kuali.rice.kew.api.document.DocumentContent;
import org.kuali.rice.kew.api.document.DocumentContentUpdate;
import org.kuali.rice.kew.api.document.DocumentStatus;
import org.kuali.rice.kew.api.document.DocumentUpdate;
import org.kuali.rice.kew.doctype.bo.DocumentType;

public class KewStandIn {
	private final Map<String, Document> documents = new LinkedHashMap<String, Document>();
	private final Map<String, String> applicationContent = new LinkedHashMap<String, String>();
	private final List<String> routed = new ArrayList<String>();

	public synchronized Document create(String documentTypeName, String initiatorPrincipalId, DocumentUpdate documentUpdate,
			DocumentContentUpdate documentContentUpdate) {
		// The documentUpdate argument is ignored, so the new document gets no title or application
		// document id, unlike KEW's create, which applies them; the document type id is also made
		// from the name rather than looked up.
		Document.Builder builder = Document.Builder.create(String.valueOf(documents.size() + 1), initiatorPrincipalId, documentTypeName,
				"type-" + documentTypeName);
		return store(builder, documentContentUpdate);
	}

	public synchronized DocumentActionResult route(DocumentActionParameters parameters) {
		Document.Builder builder = Document.Builder.create(documents.get(parameters.getDocumentId()));
		if (parameters.getDocumentUpdate() != null && parameters.getDocumentUpdate().getTitle() != null) {
			builder.setTitle(parameters.getDocumentUpdate().getTitle());
		}
		builder.setStatus(DocumentStatus.ENROUTE);
		routed.add(parameters.getDocumentId());
		// The result holds no valid or requested actions, whereas KEW fills them in for the
		// principal who routed the document.
		return DocumentActionResult.create(store(builder, parameters.getDocumentContentUpdate()), null, null);
	}

	public synchronized Document getDocument(String documentId) {
		return documents.get(documentId);
	}

	public synchronized DocumentContent getDocumentContent(String documentId) {
		DocumentContent.Builder builder = DocumentContent.Builder.create(documentId);
		builder.setApplicationContent(applicationContent.get(documentId));
		return builder.build();
	}

	/** A doctype row is id|name|application id. */
	public DocumentType findByName(String name) {
		for (String[] row : HostData.rows("doctype")) {
			if (row[1].equals(name)) {
				DocumentType documentType = new DocumentType();
				documentType.setDocumentTypeId(row[0]);
				documentType.setName(row[1]);
				documentType.setActualApplicationId(row[2]);
				return documentType;
			}
		}
		return null;
	}

	/** A document row is document id|document type name. */
	public DocumentType findByDocumentId(String documentId) {
		for (String[] row : HostData.rows("document")) {
			if (row[0].equals(documentId)) {
				return findByName(row[1]);
			}
		}
		return null;
	}

	/** Adds a document, as one routed earlier, for lookups by id. */
	public synchronized void add(Document document) {
		documents.put(document.getDocumentId(), document);
	}

	/** The application content of each routed document, in routing order. */
	public synchronized List<String> routedApplicationContent() {
		List<String> contents = new ArrayList<String>();
		for (String documentId : routed) {
			contents.add(applicationContent.get(documentId));
		}
		return contents;
	}

	private Document store(Document.Builder builder, DocumentContentUpdate contentUpdate) {
		Document document = builder.build();
		documents.put(document.getDocumentId(), document);
		if (contentUpdate != null && contentUpdate.getApplicationContent() != null) {
			applicationContent.put(document.getDocumentId(), contentUpdate.getApplicationContent());
		}
		return document;
	}
}
