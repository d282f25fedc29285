package edu.nornedor.cynergy.deliverer;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.kuali.rice.core.api.CoreApiServiceLocator;
import org.kuali.rice.core.api.config.property.Config;
import org.kuali.rice.core.api.config.property.ConfigContext;
import org.kuali.rice.core.api.mail.EmailBody;
import org.kuali.rice.core.api.mail.EmailFrom;
import org.kuali.rice.core.api.mail.EmailSubject;
import org.kuali.rice.core.api.mail.EmailTo;
import org.kuali.rice.kcb.exception.ErrorList;
import org.kuali.rice.kcb.service.GlobalKCBServiceLocator;
import org.kuali.rice.kcb.service.RecipientPreferenceService;
import org.kuali.rice.ken.bo.NotificationBo;
import org.kuali.rice.ken.bo.NotificationMessageDelivery;
import org.kuali.rice.ken.deliverer.NotificationMessageDeliverer;
import org.kuali.rice.ken.exception.NotificationAutoRemoveException;
import org.kuali.rice.ken.exception.NotificationMessageDeliveryException;
import org.kuali.rice.ken.exception.NotificationMessageDismissalException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * This class contains the concrete implementation for CynergySMSDeliverer. It will
 * send an SMS message to the mobile phone of an Cynergy user.
 */
public class CynergySMSDeliverer implements NotificationMessageDeliverer {
	
	private static final Logger smsLog = Logger.getLogger(CynergySMSDeliverer.class);
	
	// These two static fields are provided regardless of configuration
	private static final String DELIVERER_NAME = "CynergySMS";
	private static final String DELIVERER_TITLE = "Cynergy SMS Single Message Delivery";
	
	// These two static fields are internal use only; provided here to avoid type, field mismatches
	private static final String MOBILE_PHONE = "mobile_phone";
	private static final String MOBILE_VALUE = "Mobile Phone (\"000-000-0000\")";
	
	// This is the REGEX pattern for the mobile phone number
	private static final Pattern PHONE_PAT = Pattern.compile("^\\d{3}\\x2D\\d{3}\\x2D\\d{4}$");
	
	// This is the request parameter needed to determine the notification ID within that URL
	private static final String NOTIFICATION_ID_PARAM = "notificationId";
	
	private final String BASE_URL;
	private final String DELIVERER_DESCRIPTION;
	private final String SMS_URL;
	private final String SMS_ID;
	private final String SMS_PASSWORD;
	private final EmailFrom SMS_EMAIL_FROM;
	private final EmailTo SMS_EMAIL_TO;
	
	private RecipientPreferenceService prefService;
	
	/**
	 * All settings are read once here, so later configuration changes reach only deliverers
	 * constructed afterwards.
	 */
	public CynergySMSDeliverer() {
		Config ctxtConfig = ConfigContext.getCurrentContextConfig();
		
		prefService = GlobalKCBServiceLocator.getInstance().getRecipientPreferenceService();
		
		BASE_URL = ctxtConfig.getProperty("notification.basewebappurl");
		DELIVERER_DESCRIPTION = ctxtConfig.getProperty("cynergySmsDeliverer.description");
		SMS_URL = ctxtConfig.getProperty("cynergySmsDeliverer.url");
		SMS_ID = ctxtConfig.getProperty("cynergySmsDeliverer.id");
		SMS_PASSWORD = ctxtConfig.getProperty("cynergySmsDeliverer.password");
		SMS_EMAIL_FROM = new EmailFrom(ctxtConfig.getProperty("cynergySmsDeliverer.email.from"));
		SMS_EMAIL_TO = new EmailTo(ctxtConfig.getProperty("cynergySmsDeliverer.email.to"));
	}
	
	// Builds the URL of the notification's detail view
	private String makeUrl(NotificationBo msgNotify) {
		// With base URL B and notification id 42 this yields
		// "B/DetailView.form?notificationId=42". The link counts against the 150-character budget
		// in makeMessage.
		return new StringBuilder().append(BASE_URL).append("/DetailView.form?").
			append(NOTIFICATION_ID_PARAM).append("=").append(msgNotify.getId()).toString();
	}
	
	// Prepare SMS message
	private String makeMessage(NotificationBo msgNotify) {
		// The layout is header, then body, then link. The body is inserted last, between the other
		// two, so it only gets whatever room the header and link leave.
		StringBuilder smsMessage = new StringBuilder(160);
		String smsTitle = msgNotify.getTitle(), smsBody = msgNotify.getContentMessage();
		// The limit covers the whole text: header, title, body, ellipsis and link together.
		final int CHAR_MAX = 150;					// Maximum number of characters
		// "Cynergy Notification: " is 22 characters and the title is cut to its first 20, so
		// msgStart is at most 22 + 20 + 2 = 44. A null title throws NullPointerException here.
		int msgStart = smsMessage.append("Cynergy Notification: ").
			append(smsTitle.substring(0, smsTitle.length() < 20 ? smsTitle.length() : 20)).
			append("\n\n").length();					// Used to insert body text later
		// "\n\nView: " adds 8 characters. For example, a 20-character title and a 60-character
		// link leave 150 - (44 + 8 + 60) = 38 spare characters.
		int spareChar = CHAR_MAX - smsMessage.append("\n\nView: ").
			append(makeUrl(msgNotify)).length();	
		
		// The header and link are still sent, over 150 characters, just without the body.
		if (spareChar < 0) {						// If content cannot be added
			smsLog.warn("Notification message content omitted: 150-character limit has " +
				"already been exceeded!");
		} else if (smsBody.length() <= spareChar) {	// If content can be added without truncation
			smsMessage.insert(msgStart, smsBody);
		} else if (spareChar >= 3) {				// If content can be added after truncation
			// Both inserts use msgStart. The ellipsis goes in first and the body is then inserted
			// in front of it, so the text reads body then "...".
			smsMessage.insert(msgStart, "...").insert(msgStart, 
				smsBody.substring(0, spareChar - 3));	// Leave room for ellipsis
		} else {									// If there is no room for truncated content
			smsLog.warn("Notification message content omitted: Adding it would exceed " +
				"150-character limit!");				// plus ellipsis (3 chars)
		}
		
		return smsMessage.toString();
	}
	
	// Obtains the mobile phone number from the recipient preference service
	private String makePhoneNumber(NotificationMessageDelivery msgDelivery) {
		// The preference key is the deliverer name plus the key from getPreferenceKeys,
		// "CynergySMS.mobile_phone". validatePreferenceValues builds the same key.
		String PHONE_KEY = new StringBuilder(30).append(DELIVERER_NAME).
			append(".").append(MOBILE_PHONE).toString();
		// Dashes are removed before sending, so a stored "555-123-4567" is sent as "5551234567".
		return prefService.getRecipientPreference(msgDelivery.getUserRecipientId(), PHONE_KEY).
			getValue().replace("-", "");
	}
	
	// Creates the SMS XML document for a single recipient
	private DocumentImpl makeSmsXml(NotificationMessageDelivery msgDelivery, String smsText) {
		DocumentImpl smsDoc = new DocumentImpl();
		// The array order fixes the tree: element i gets children 2i+1 and 2i+2, and txtIndex and
		// servDetIndex point into this array, so reordering it breaks all three.
		Element[] docElems = {smsDoc.createElement("Request"), smsDoc.createElement("Identification"),
			smsDoc.createElement("Service"), smsDoc.createElement("UserID"), 
			smsDoc.createElement("Password"), smsDoc.createElement("ServiceName"),
			smsDoc.createElement("ServiceDetail")};
		final byte servDetIndex = 6;			// This is the index number for "ServiceDetail" Element
		final byte[] txtIndex = {3, 4, 5};		// These are the array indices to insert text into
		// Matched by position with txtIndex: UserID, Password, ServiceName.
		final String[] txtData = {SMS_ID, SMS_PASSWORD, "SendMessage"};
		final String[][] rootAttr = {			// Sets root element ("Request") attributes
			{"xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance"},
			{"xsi:noNamespaceSchemaLocation", 
				"http://schema.2sms.com/1.0/0410_RequestSendMessage.xsd"},
			{"Version", "1.0"}};
		
		// Add attributes to root element ("Request")
		for (int i = 0; i < rootAttr.length; i++)
			docElems[0].setAttribute(rootAttr[i][0], rootAttr[i][1]);
		
		// Insert text into appropriate elements ("UserID", "Password", and "ServiceName")
		for (int i = 0; i < txtIndex.length; i++)
			docElems[txtIndex[i]].appendChild(smsDoc.createTextNode(txtData[i]));
		
		// Build the tree: "Request", "Identification" and "Service" each get two children
		for (int i = 0; i < 3; i++) {
			// For i = 0, Request gets Identification and Service. For i = 1, Identification gets
			// UserID and Password. For i = 2, Service gets ServiceName and ServiceDetail.
			docElems[i].appendChild(docElems[2 * i + 1]);
			docElems[i].appendChild(docElems[2 * i + 2]);
		}
		
		// Add data and elements for "ServiceDetail" element
		docElems[servDetIndex].appendChild(makeSingleSms(smsDoc, msgDelivery, smsText));
		smsDoc.appendChild(docElems[0]);		// Build "Request" element
		
		return smsDoc;
	}
	
	// Method for creating XML format for message text and mobile phone destination
	private Element makeSingleSms(DocumentImpl smsDoc, NotificationMessageDelivery msgDelivery, 
		String smsText) {
		// The result is SingleMessage holding Destination (the phone number) and then Text (the
		// message).
		Element[] messageElems = {smsDoc.createElement("SingleMessage"), smsDoc.createElement("Destination"),
			smsDoc.createElement("Text")};
		// messageData[i] goes into messageElems[i + 1]. The text is a CDATA section, so markup
		// characters in the title or body need no escaping.
		Node[] messageData = {smsDoc.createTextNode(makePhoneNumber(msgDelivery)), 
			smsDoc.createCDATASection(smsText)};
		
		for (int i = 0; i < messageData.length; i++) {
			(messageElems[i + 1]).appendChild(messageData[i]);
			(messageElems[0]).appendChild(messageElems[i + 1]);
		}
		
		return messageElems[0];	// Returns element not yet inserted into "ServiceDetail" element
	}
	
	// Examines the SMS provider's response, and returns a null value for a successful delivery
	private NotificationMessageDeliveryException examineResponse(String smsResponse) {
		// This never throws: every outcome, including a parse failure, comes back as the return
		// value, and null means the provider reported success.
		NotificationMessageDeliveryException badResponse = null;
		Document inDoc = null;
		DOMParser dParse = new DOMParser();
		Node errCode = null, errReason = null;
		String errNum = null, errText = null;
		
		try {
			// Do not resolve external entities or DTDs from the provider's response
			dParse.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dParse.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dParse.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// The response is trimmed because whitespace before an XML declaration makes the parse
			// fail.
			dParse.parse(new InputSource(new StringReader(smsResponse.trim())));	// Parse the XML String
			inDoc = dParse.getDocument();
			// Only the first ErrorCode and ErrorReason elements are read.
			errCode = inDoc.getElementsByTagName("ErrorCode").item(0);		// Get "ErrorCode"
			errReason = inDoc.getElementsByTagName("ErrorReason").item(0);	// Get "ErrorReason"
			
			if ((errCode != null) && (errReason != null)) {	// If well-formatted, check for success
				// An empty ErrorCode or ErrorReason has no first child. The resulting
				// NullPointerException is caught below and reported as an error obtaining the
				// response.
				errNum = errCode.getFirstChild().getNodeValue();
				errText = errReason.getFirstChild().getNodeValue();
				
				if ((errNum != null) && (errText != null)) {
					// The code is compared after trimming. Anything but exactly "00", such as "0",
					// counts as a failure.
					if (!errNum.trim().equals("00")) {		// "00" is success
						badResponse = new NotificationMessageDeliveryException ("The SMS provider " +
							"encountered the following error:\nError Code: " + errNum.trim() + 
							"\nReason: " + errText.trim());
					} 	// Do nothing if we're all right 
					
				} else {	// If the error elements carry no values
					badResponse = new NotificationMessageDeliveryException ("SMS provider's XML " +
						"response is badly formatted");
				}
			} else {		// If the response is otherwise badly formatted or unreadable
				badResponse = new NotificationMessageDeliveryException ("SMS provider's XML " +
					"response is badly formatted");
			}
		} catch (Exception exc) {
			// This is also reached for an empty or non-XML response.
			badResponse = new NotificationMessageDeliveryException ("Error obtaining SMS " +
				"provider's response", exc);
		}
		
		return badResponse;
	}
	
	// Sends an error report to the configured e-mail address
	private void sendErrorReport(NotificationMessageDeliveryException smsFailDeliver) {
		// The e-mail body is a fixed header followed by the full stack trace of the failure.
		StringWriter errMessage = new StringWriter();
		PrintWriter errWrite = new PrintWriter(errMessage);
		EmailSubject errSubject = new EmailSubject("CynergySMSDeliverer Error");
		EmailBody errBody = null;
		
		// Produce the error message
		errMessage.write("The CynergySMSDeliverer encountered an error when attempting " +
			"to perform a delivery.\n\nStack Trace:\n");
		smsFailDeliver.printStackTrace(errWrite);
		errWrite.close();
		errBody = new EmailBody(errMessage.toString());

		CoreApiServiceLocator.getMailer().sendEmail(SMS_EMAIL_FROM, SMS_EMAIL_TO, errSubject,
				errBody, false);
	}

	// Delivers notification to the target recipients
	@Override
	public void deliverMessage(NotificationMessageDelivery msgDelivery)
			throws NotificationMessageDeliveryException {
		/* Note: The current implementation delivers each message to exactly one recipient. */
		NotificationMessageDeliveryException smsFailDeliver = null;
		HttpURLConnection smsConnect = null;
		StringBuilder smsResponse = new StringBuilder(50);
		DataOutputStream smsOut = null;
		BufferedReader smsIn = null;
		String smsTempIn = null;
		StringWriter xmlString = new StringWriter();
		
		smsLog.info("Creating XML...");
		// The XML is built outside the try, so a failure while composing the text or looking up
		// the phone number propagates to the caller with no log entry or e-mail.
		DocumentImpl smsDoc = makeSmsXml(msgDelivery, makeMessage(msgDelivery.getNotification()));
		try {
			smsLog.info("Sending SMS message to recipients...");
						
			// Convert the data to an XML String
			(new XMLSerializer(xmlString, new OutputFormat(smsDoc)).asDOMSerializer()).
				serialize(smsDoc.getDocumentElement());
			// Mask the password before logging the request
			smsLog.info("XML Output: " + ((SMS_PASSWORD == null || SMS_PASSWORD.isEmpty())
				? xmlString.toString() : xmlString.toString().replace(SMS_PASSWORD, "********")));
			
			// Create connection to SMS provider
			smsConnect = (HttpURLConnection) (new URL(SMS_URL)).openConnection();
		
			// Set connection properties
			smsConnect.setRequestProperty("Content-type", "text/xml");
			// Output must be enabled before getOutputStream can be used to send the POST body.
			smsConnect.setDoOutput(true);
			smsConnect.setDoInput(true);
			smsConnect.setRequestMethod("POST");
			smsConnect.connect();
			
			// Send data via POST
			smsOut = new DataOutputStream(smsConnect.getOutputStream());
			// Sent in UTF-8, the encoding the serializer declares in the XML.
			smsOut.write(xmlString.toString().getBytes("UTF-8"));
			smsOut.close();
			// Nulled so the catch block does not close it again. The same applies to smsIn and
			// smsConnect below.
			smsOut = null;
		
			// Receive SMS provider's response
			smsLog.info("Receiving SMS provider's response...");
			// The response is decoded with the platform default charset.
			smsIn = new BufferedReader(new InputStreamReader(smsConnect.getInputStream()));

			// The loop body is empty. Each line is trimmed and appended with no separator, so
			// "<a>" and "  <b/>" become "<a><b/>". The condition is null only at end of stream.
			for (smsTempIn = smsIn.readLine(); ((smsTempIn != null) ? 
				smsResponse.append(smsTempIn.trim()) : null) != null; smsTempIn = smsIn.readLine());
		
			// Close connection resources
			smsIn.close();
			smsIn = null;
			smsConnect.disconnect();
			smsConnect = null;
		
			smsLog.info("XML Input: " + smsResponse.toString());	// Print the response
			
			// Examine the response for any error
			smsFailDeliver = examineResponse(smsResponse.toString());
		
		} catch (Exception exc) {
			
			// Errors while closing are swallowed so the original exception is the one reported.
			try {														// Close any remaining resources
				if (smsOut != null) 	smsOut.close();
				if (smsIn != null) 		smsIn.close();
				if (smsConnect != null)	smsConnect.disconnect();
			} catch (Exception exc2) {}
		
			smsFailDeliver = new NotificationMessageDeliveryException("Error with SMS delivery", exc);
		}
		
		// Failures are logged and e-mailed, then thrown, so the caller sees that the SMS was not
		// accepted.
		if (smsFailDeliver != null) {
			smsLog.error("SMS delivery failed", smsFailDeliver);
			sendErrorReport(smsFailDeliver);
			throw smsFailDeliver;
		} else {
			smsLog.info("SMS submission and verification succeeded");
		}
	}

	// Auto-removal is not supported by this deliverer
	@Override
	public void autoRemoveMessageDelivery(NotificationMessageDelivery msgDelivery)
			throws NotificationAutoRemoveException {} // Do nothing

	// Dismissal is not supported by this deliverer
	@Override
	public void dismissMessageDelivery(NotificationMessageDelivery msgDelivery, String dismissalReason, String dismissalNote)
			throws NotificationMessageDismissalException {} // Do nothing

	// Returns deliverer description string
	public String getDescription() {
		return DELIVERER_DESCRIPTION;
	}

	// Returns deliverer name string
	public String getName() {
		return DELIVERER_NAME;
	}

	// Sets the type of key needed to get preference values from the recipient preferences service
	public LinkedHashMap<String, String> getPreferenceKeys() {
		// The bare key is given here. Lookups and validation prefix it with the deliverer name, as
		// "CynergySMS.mobile_phone".
		LinkedHashMap<String, String> keyMap = new LinkedHashMap<String, String>();
		
		keyMap.put(MOBILE_PHONE, MOBILE_VALUE);
		return keyMap;
	}

	// Returns deliverer title string
	public String getTitle() {
		return DELIVERER_TITLE;
	}

	// Validates the phone number format based on the REGEX pattern
	public void validatePreferenceValues(HashMap prefVals) throws ErrorList {
		// This is the same key that makePhoneNumber reads.
		String PHONE_KEY = new StringBuilder(30).append(DELIVERER_NAME).
			append(".").append(MOBILE_PHONE).toString();
		ErrorList errList = new ErrorList();
		
		// A missing key and a null value give the same error.
		if (!(prefVals.containsKey(PHONE_KEY)) || (prefVals.get(PHONE_KEY)) == null) {
			errList.addError("Mobile Phone must be specified.");
		} else if (!PHONE_PAT.matcher((String) prefVals.get(PHONE_KEY)).matches()) {
			errList.addError("Mobile Phone must be given in this format: 000-000-0000");
		}
		
		if (!(errList.isEmpty()))
			throw errList;
	}
}
