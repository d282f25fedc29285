/* Stand-in for the SMS provider's HTTP XML API: an HTTP server on loopback that checks the posted Request, records each message per destination and answers with an ErrorCode and ErrorReason. */
package standin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;

public class SmsProvider extends LoopbackServer {
	private final String userId;
	private final String password;
	private final Map<String, List<String>> messages = new LinkedHashMap<String, List<String>>();
	private int requests;

	public SmsProvider(String userId, String password) throws IOException {
		this.userId = userId;
		this.password = password;
	}

	public String url() {
		return base() + "/sms";
	}

	/** The texts received for each destination number. */
	public synchronized Map<String, List<String>> messages() {
		return new LinkedHashMap<String, List<String>>(messages);
	}

	/** How many requests were posted. */
	public synchronized int requests() {
		return requests;
	}

	public void handle(HttpExchange exchange) throws IOException {
		String[] result;
		try {
			result = accept(exchange.getRequestBody().readAllBytes());
		} catch (Exception e) {
			result = new String[] { "03", "Malformed request: " + e.getMessage() };
		}
		byte[] body = ("<?xml version=\"1.0\"?>\n<Response>\n  <ErrorCode>" + result[0] + "</ErrorCode>\n  <ErrorReason>" + result[1]
				+ "</ErrorReason>\n</Response>\n").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private synchronized String[] accept(byte[] posted) throws Exception {
		requests++;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document request = factory.newDocumentBuilder().parse(new ByteArrayInputStream(posted));
		if (!userId.equals(text(request, "UserID")) || !password.equals(text(request, "Password"))) {
			return new String[] { "02", "Invalid UserID or Password" };
		}
		NodeList destinations = request.getElementsByTagName("Destination");
		String text = text(request, "Text");
		boolean single = request.getElementsByTagName("SingleMessage").getLength() == 1;
		boolean bulk = request.getElementsByTagName("BulkMessage").getLength() == 1 && request.getElementsByTagName("DestinationList").getLength() == 1;
		if (!"SendMessage".equals(text(request, "ServiceName")) || single == bulk || text == null || destinations.getLength() == 0
				|| single && destinations.getLength() != 1) {
			return new String[] { "03", "Malformed request" };
		}
		for (int i = 0; i < destinations.getLength(); i++) {
			String number = destinations.item(i).getTextContent().trim();
			if (!messages.containsKey(number)) {
				messages.put(number, new ArrayList<String>());
			}
			messages.get(number).add(text);
		}
		return new String[] { "00", "Message accepted" };
	}

	private static String text(Document request, String element) {
		NodeList found = request.getElementsByTagName(element);
		return found.getLength() == 0 ? null : ((Element) found.item(0)).getTextContent();
	}
}
