package edu.nornedor.cynergy.deliverer;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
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
import org.kuali.rice.ken.deliverer.BulkNotificationMessageDeliverer;
import org.kuali.rice.ken.exception.NotificationAutoRemoveException;
import org.kuali.rice.ken.exception.NotificationMessageDeliveryException;
import org.kuali.rice.ken.exception.NotificationMessageDismissalException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * <p>This provides a simple deliverer implementation for CynergySMS
 * 
 */
public class CynergySMSBulkDeliverer implements BulkNotificationMessageDeliverer {
	
	private static final Logger smsLog = Logger.getLogger(CynergySMSBulkDeliverer.class);

	private static final String DELIVERER_NAME = "CynergySMS2";
	
	private static final String DELIVERER_TITLE = "Cynergy SMS Message Delivery";
	
	private static final String MOBILE_PHONE = "mobile_phone";
	
	private static final String MOBILE_VALUE = "Mobile Phone (\"000-000-0000\")";
	
	/**
	 * Exactly three, three and four digits separated by hyphens. "607-555-0123" matches, while
	 * "6075550123" and "607 555 0123" do not.
	 */
	private static final Pattern PHONE_PAT = Pattern.compile("^\\d{3}\\x2D\\d{3}\\x2D\\d{4}$"); // Phone numbers in the form 000-000-0000
	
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
	 * Configuration is read once, at construction. SMS_URL is the provider endpoint that every
	 * bulk POST goes to.
	 */
	public CynergySMSBulkDeliverer() {
		Config ctxtConfig = ConfigContext.getCurrentContextConfig();
		this.prefService = GlobalKCBServiceLocator.getInstance()
				.getRecipientPreferenceService();

		BASE_URL = ctxtConfig.getProperty("notification.basewebappurl");
		DELIVERER_DESCRIPTION = ctxtConfig
				.getProperty("cynergySmsDeliverer.description");
		SMS_URL = ctxtConfig.getProperty("cynergySmsDeliverer.url");
		SMS_ID = ctxtConfig.getProperty("cynergySmsDeliverer.id");
		SMS_PASSWORD = ctxtConfig.getProperty("cynergySmsDeliverer.password");
		SMS_EMAIL_FROM = new EmailFrom(ctxtConfig.getProperty("cynergySmsDeliverer.email.from"));
		SMS_EMAIL_TO = new EmailTo(ctxtConfig.getProperty("cynergySmsDeliverer.email.to"));
	}
	
	/**
	 * Uses the notification id rather than the delivery id, so every recipient in a batch gets the
	 * same link. For example, id 7 gives BASE_URL + "/DetailView.form?notificationId=7".
	 */
	private String makeUrl(NotificationBo msgNotify) {
		StringBuilder builtUrl = new StringBuilder(BASE_URL);
		
		builtUrl.append("/DetailView.form?");
		builtUrl.append(NOTIFICATION_ID_PARAM).append("=").append(msgNotify.getId());
		
		return builtUrl.toString();
	}
	
	/**
	 * Builds one text for all recipients: header, then body, then link, aiming for at most 150
	 * characters. The header is "Cynergy Notification: " (22) plus at most 20 title characters
	 * plus "\n\n" (2), so it is at most 44 characters. With a 60-character URL the link part is 8
	 * + 60, leaving 150 - 112 = 38 characters. A 100-character body is then cut to 35 characters
	 * plus "...".
	 */
	private String makeMessage(NotificationBo msgNotify) {
		StringBuilder smsMessage = new StringBuilder(160);
		String smsTitle = msgNotify.getTitle();
		String smsBody = msgNotify.getContentMessage();
		int CHAR_MAX = 150; // Character limit we're wanting to stay under
		int msgStart;
		int spareChar; // Character spaces left over after making the SMS message without a body
		
		// Keeps at most the first 20 characters of the title.
		smsMessage.append("Cynergy Notification: ").append(smsTitle.substring(0, (smsTitle.length()<20 ? smsTitle.length() : 20))).append("\n\n");
		
		// The body is later inserted at this offset, between the header and the link.
		msgStart = smsMessage.length();
		
		smsMessage.append("\n\nView: ").append(makeUrl(msgNotify));
		
		spareChar = CHAR_MAX - smsMessage.length();
		
		// If the header and link alone already exceed 150 characters, the body is dropped. The
		// message is still sent at its full, over-limit length.
		if(spareChar < 0) {
			smsLog.warn("Notification message content omitted: " + CHAR_MAX + "-character limit has already been exceeded!");
		} else {
			if (smsBody.length() <= spareChar) {
				smsMessage.insert(msgStart, smsBody);
			} else if (spareChar >= 3) {
				// Both inserts go at msgStart, so the truncated body inserted second ends up in
				// front of "...".
				smsMessage.insert(msgStart, "...").insert(msgStart, smsBody.substring(0, spareChar-3));
			} else {
				smsLog.warn("Notification message content omitted: Adding it would exceed " + CHAR_MAX + "-character limit!");
			}
		}
		
		return smsMessage.toString();
	}
	
	/**
	 * Returns one Destination per delivery, in the same order, with hyphens stripped
	 * ("607-555-0123" becomes "6075550123"). Duplicate numbers are not merged, so each gets its
	 * own element.
	 */
	private Element[] makePhoneList(DocumentImpl smsDoc, NotificationMessageDelivery[] msgList) {
		StringBuilder PHONE_KEY = new StringBuilder(30);
		Element[] phoneNumList = new Element[msgList.length];
		PHONE_KEY.append(DELIVERER_NAME).append(".").append(MOBILE_PHONE);
		
		/* Make one <Destination> element per message delivery */
		for(int i=0; i<msgList.length ; i++) {
			phoneNumList[i] = smsDoc.createElement("Destination");
			phoneNumList[i].appendChild(smsDoc.createTextNode(prefService.getRecipientPreference(
				msgList[i].getUserRecipientId(), PHONE_KEY.toString()).getValue().replace("-", "")));
		}
		
		return phoneNumList;
	}
	
	private DocumentImpl makeSmsXml(NotificationMessageDelivery[] msgList, String smsText) {
		DocumentImpl smsDoc = new DocumentImpl(); // Tree of elements that holds SMS XML
		
		/* Individual Element objects to place into smsDoc. Element i gets elements (i*2)+1 and (i*2)+2
		 * as children: Request holds Identification and Service, Identification holds UserID and Password,
		 * and Service holds ServiceName and ServiceDetail */
		Element[] docElems = {smsDoc.createElement("Request"), smsDoc.createElement("Identification"),
				smsDoc.createElement("Service"), 
				smsDoc.createElement("UserID"), smsDoc.createElement("Password"),
				smsDoc.createElement("ServiceName"), smsDoc.createElement("ServiceDetail") };
		// Must stay the index of ServiceDetail in docElems.
		byte servDetIndex = 6; // Index for bigger element that will hold whole message set
		// txtIndex and txtData are parallel. Entry i of txtData goes into docElems[txtIndex[i]],
		// so both must keep the same length and order.
		byte[] txtIndex = {3,4,5}; // Element indexes with required text nodes attached
		String[] txtData = {SMS_ID, SMS_PASSWORD, "SendMessage"};
		String[][] rootAttr = 
		{
			{"xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance"},
			{"xsi:noNamespaceSchemaLocation", "http://schema.2sms.com/1.0/0410_RequestSendMessage.xsd"},
			{"Version", "1.0"}
		};
		
		/* Set document root's attributes */
		for(int i=0; i<rootAttr.length; i++) {
			docElems[0].setAttribute(rootAttr[i][0], rootAttr[i][1]);
		}
		
		/* Set proper elements with text nodes */
		for(int i=0; i<txtIndex.length; i++) {
			docElems[txtIndex[i]].appendChild(smsDoc.createTextNode(txtData[i]));
		}
		
		/* Connect children to respective parents */
		for(int i=0; i<3; i++) {
			docElems[i].appendChild(docElems[(i*2)+1]);
			docElems[i].appendChild(docElems[(i*2)+2]);
		}	
		
		/* Adds bulk message set to service detail */
		docElems[servDetIndex].appendChild(makeBulkSms(smsDoc, msgList, smsText));
		
		smsDoc.appendChild(docElems[0]); // root of document
		
		return smsDoc;
	}
	
	private Element makeBulkSms(DocumentImpl smsDoc, NotificationMessageDelivery[] msgList, String smsText) {
		Element[] messageElems = {smsDoc.createElement("BulkMessage"), smsDoc.createElement("DestinationList"), smsDoc.createElement("Text")};
		Element[] phoneNumList = makePhoneList(smsDoc, msgList); // Array to hold SMS recipient numbers
		
		for(int i=0; i<phoneNumList.length; i++) {
			messageElems[1].appendChild(phoneNumList[i]);
		}
		
		// The text goes in as a CDATA section, so its newlines and characters such as & need no
		// entity escaping.
		messageElems[2].appendChild(smsDoc.createCDATASection(smsText));
		
		// Starts at 1 so BulkMessage gets DestinationList first and then Text.
		for(int i=1; i<messageElems.length; i++) {
			messageElems[0].appendChild(messageElems[i]);
		}
		
		return messageElems[0];
	}
	
	/**
	 * Returns null only when the first ErrorCode reads "00" once trimmed. Every other outcome,
	 * including a parse failure, is returned as an exception rather than thrown.
	 */
	private NotificationMessageDeliveryException examineResponse(String smsResponse) {
		NotificationMessageDeliveryException badResponse = null;
		Document inDoc = null;
		DOMParser dParse = new DOMParser();
		Node errCode = null;
		Node errReason = null;
		String errNum = null;
		String errText = null;
		
		try {
			// Do not resolve external entities or DTDs from the provider's response
			dParse.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dParse.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dParse.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// Trimming matters because the XML declaration must be the very first thing in the
			// document; leading whitespace makes the parse fail.
			dParse.parse(new InputSource(new StringReader(smsResponse.trim())));

			inDoc = dParse.getDocument();
			errCode = inDoc.getElementsByTagName("ErrorCode").item(0);
			errReason = inDoc.getElementsByTagName("ErrorReason").item(0);
		
			if((errCode != null) && (errReason != null)) {
				// If either element has no text child, getFirstChild is null. That throws here and
				// is reported as "Error obtaining SMS provider's response".
				errNum = errCode.getFirstChild().getNodeValue();
				errText = errReason.getFirstChild().getNodeValue();
			
				if((errNum != null) && (errText != null)) {
					if (!errNum.trim().equals("00")) {
						badResponse = new NotificationMessageDeliveryException("The SMS provider encountered the following error:\n" + 
								"Error Code: " + errNum.trim() + "\nReason: " + errText.trim());
					}
				} else {
					badResponse = new NotificationMessageDeliveryException("SMS provider's XML response is badly formatted");
				}
			} else {
				badResponse = new NotificationMessageDeliveryException("SMS provider's XML response is badly formatted");
			}
		} catch (Exception exc) {
			// catches errors creating DOM document or getting values from it
			badResponse = new NotificationMessageDeliveryException("Error obtaining SMS provider's response", exc);
		}
		
		return badResponse;
	}

	/**
	 * E-mails a report of a delivery exception, with its stack trace, to the
	 * configured error address rather than to the user
	 * 
	 */
	private void sendErrorReport(NotificationMessageDeliveryException smsFailDeliver) {
		StringWriter errMessage = new StringWriter();
		PrintWriter errWrite = new PrintWriter(errMessage);
		EmailSubject errSubject = new EmailSubject("CynergySMSBulkDeliverer Error");
		EmailBody errBody = null;

		errMessage
				.write("The CynergySMSBulkDeliverer encountered an error when attempting to perform a delivery.\n\nStack Trace:\n");
		// The header written above comes first; closing the PrintWriter then flushes the trace
		// into errMessage.
		smsFailDeliver.printStackTrace(errWrite);
		errWrite.close();

		errBody = new EmailBody(errMessage.toString());

		CoreApiServiceLocator
				.getMailer().sendEmail(SMS_EMAIL_FROM, SMS_EMAIL_TO, errSubject, errBody, false);
	}

	/**
	 * 
	 * @see org.kuali.rice.ken.deliverer.BulkNotificationMessageDeliverer#autoRemoveMessageDelivery(java.util.Collection)
	 */
	public void autoRemoveMessageDelivery(
			Collection<NotificationMessageDelivery> msgDeliveries)
			throws NotificationAutoRemoveException {
		// do nothing
	}
	
	/**
	 * Sends the whole collection as a single HTTP POST. Failures are logged and e-mailed, then
	 * thrown, so the caller sees that the batch was not accepted.
	 */
	public void deliverMessage(
			Collection<NotificationMessageDelivery> msgDeliveries)
			throws NotificationMessageDeliveryException {
		NotificationMessageDelivery[] msgList = msgDeliveries.toArray(new NotificationMessageDelivery[0]);
		NotificationMessageDeliveryException smsFailDeliver = null;
		HttpURLConnection smsConnect = null;
		StringBuilder smsResponse = new StringBuilder(50); // Holds SMS provider's XML response
		DataOutputStream smsOut = null;
		BufferedReader smsIn = null;
		String smsTempIn = null; // Takes individual lines from SMS provider's message
		StringWriter xmlString = new StringWriter(); // String buffer to hold SMS XML
		DocumentImpl smsDoc; // DOM tree of SMS XML
				
		smsLog.info("Creating XML...");
		// The text comes only from the first delivery's notification and is sent to every number
		// in the batch. An empty collection throws ArrayIndexOutOfBoundsException here, before
		// anything is sent.
		smsDoc = makeSmsXml(msgList, makeMessage(msgList[0].getNotification()));
		
		try {
			smsLog.info("Sending SMS message to recipients...");
			/* Http Output */
			new XMLSerializer(xmlString, new OutputFormat(smsDoc)).asDOMSerializer().serialize(smsDoc.getDocumentElement());
			// Open connection and send HTTP POST
			smsConnect = (HttpURLConnection)(new URL(SMS_URL)).openConnection();
			smsConnect.setRequestProperty("Content-type", "text/xml");
			smsConnect.setDoOutput(true);
			smsConnect.setDoInput(true);
			// Request method and properties must be set before connect(). HttpURLConnection
			// rejects them once connected.
			smsConnect.setRequestMethod("POST");	// Standard HTTP POST
			smsConnect.connect();
			smsOut = new DataOutputStream(smsConnect.getOutputStream());
			
			smsOut.write(xmlString.toString().getBytes("UTF-8")); // the encoding the serializer declares
			smsOut.close();
			// Nulling each resource after it is closed stops the catch block from closing it a
			// second time.
			smsOut = null;
			
			/* Http Input */
			smsLog.info("Receiving SMS provider's response...");
			smsIn = new BufferedReader(new InputStreamReader(smsConnect.getInputStream()));
			smsTempIn = smsIn.readLine();
			
			// Appends trimmed lines with no separator until readLine returns null. For example,
			// "<a>" and "  <b/>" become "<a><b/>".
			while((smsTempIn!=null ? smsResponse.append(smsTempIn.trim()) : null)!=null) {
				smsTempIn = smsIn.readLine();
			}
			
			smsIn.close();
			smsIn = null;
			smsConnect.disconnect();
			smsConnect = null;
			smsLog.info("XML Input: " + smsResponse.toString());
			
			smsFailDeliver = examineResponse(smsResponse.toString());
		} catch(Exception exc) {
			// Cleanup is best effort. Errors while closing are ignored, so the exception reported
			// is the original one.
			try{
				if(smsOut != null) {
					smsOut.close(); // stream of bytes pushed in the message body
				}
				if(smsIn != null) {
					smsIn.close(); // stream of bytes pulled send back by the server
				}
				if(smsConnect != null) {
					smsConnect.disconnect();
				}
			} catch(Exception exc0) {
			
			}
			smsFailDeliver = new NotificationMessageDeliveryException("Error with SMS delivery", exc);
		}
		
		if(smsFailDeliver != null) {
			smsLog.error("SMS delivery failed", smsFailDeliver);
			sendErrorReport(smsFailDeliver);
			throw smsFailDeliver;
		} else {
			smsLog.info("SMS submission and verification succeeded");
		}
	}
	
	/**
	 * Does nothing.
	 * @see org.kuali.rice.ken.deliverer.NotificationMessageDeliverer#autoRemoveMessageDelivery(NotificationMessageDelivery)
	 */
	public void autoRemoveMessageDelivery(NotificationMessageDelivery msgDelivery) throws NotificationAutoRemoveException {
		// Does nothing
	}
	
	/**
	 * Does nothing.
	 * @see org.kuali.rice.ken.deliverer.NotificationMessageDeliverer#deliverMessage(NotificationMessageDelivery)
	 */
	public void deliverMessage(NotificationMessageDelivery msgDelivery) throws NotificationMessageDeliveryException {
		// Does nothing
	}
	
	/**
	 * Does nothing.
	 * @see org.kuali.rice.ken.deliverer.NotificationMessageDeliverer#dismissMessageDelivery(NotificationMessageDelivery msgDelivery, String, String)
	 */
	public void dismissMessageDelivery(NotificationMessageDelivery msgDelivery, String dismissalReason, String dismissalNote) throws NotificationMessageDismissalException {
		// Does nothing
	}
	
	/**
	 * @see org.kuali.rice.ken.deliverer.NotificationMessageDeliverer#getDescription()
	 */
	public String getDescription() {
		return DELIVERER_DESCRIPTION;
	}
	
	/**
	 * @see org.kuali.rice.ken.deliverer.NotificationMessageDeliverer#getName()
	 */
	public String getName() {
		return DELIVERER_NAME;
	}
	
	/**
	 * @see org.kuali.rice.ken.deliverer.NotificationMessageDeliverer#getTitle()
	 */
	public String getTitle() {
		return DELIVERER_TITLE;
	}
	
	/**
	 * Maps the mobile phone preference key to its label.
	 * @see org.kuali.rice.ken.deliverer.NotificationMessageDeliverer#getPreferenceKeys()
	 */
	public LinkedHashMap<String, String> getPreferenceKeys() {
		// The key is stored and validated as "CynergySMS2.mobile_phone". makePhoneList and
		// validatePreferenceValues build that prefixed form and must stay in step with this key.
		LinkedHashMap<String, String> keyMap = new LinkedHashMap<String, String>();
		
		keyMap.put(MOBILE_PHONE, MOBILE_VALUE);
		return keyMap;
	}
	
	/**
	 * 
	 * @see org.kuali.rice.ken.deliverer.NotificationMessageDeliverer#validatePreferenceValues(java.util.HashMap)
	 */
	public void validatePreferenceValues(HashMap prefVals) throws ErrorList {
		StringBuilder PHONE_KEY = new StringBuilder(30); // Builds key of User Mobile Phone
		ErrorList errList = new ErrorList(); // ErrorList containing errors detected in the input
		
		PHONE_KEY.append(DELIVERER_NAME).append(".").append(MOBILE_PHONE);
		
		// A missing or null value is reported as not specified. Only a present value is checked
		// against PHONE_PAT.
		if ((prefVals.containsKey(PHONE_KEY.toString())) && (prefVals.get(PHONE_KEY.toString()) != null)) {	
			if (!(PHONE_PAT.matcher((String)prefVals.get(PHONE_KEY.toString())).matches())) {
				errList.addError("Mobile Phone must be given in this format: 000-000-0000");
			}	
		} else {
			errList.addError("Mobile Phone must be specified.");
		}
		
		if (!errList.isEmpty()) {
			throw errList;
		}
	}
}
