/*
 * Sends a notification as one XMPP chat message through Smack. The constructor reads the server,
 * sender credentials, base web-app URL and error-report e-mail addresses from the current Rice
 * config, and gets the recipient preference service. Each deliverMessage call connects, logs in,
 * reads the recipient's Jabber id from that service under "JabberDeliverer.user_jabber_id", sends
 * a text with two links built from the base URL, then disconnects. An XMPP failure is e-mailed and
 * rethrown. validatePreferenceValues checks the same prefixed key that getTargetJabberId reads,
 * while getPreferenceKeys returns the bare key with its label.
 */
package edu.nornedor.cynergy.deliverer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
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

/**
 * This class contains the concrete implementation for JabberDeliverer. It will
 * send a Jabber message to a Cynergy recipient's Jabber id.
 */
public class JabberDeliverer implements NotificationMessageDeliverer {
	private static final Logger log = Logger.getLogger(JabberDeliverer.class);

	// These two static fields are provided regardless of configuration
	private static final String DELIVERER_NAME = "JabberDeliverer";
	private static final String DELIVERER_TITLE = "Jabber Message Delivery";

	private static final String USER_JABBER_ID_LABEL = "User Jabber Id (\"user@sample.org\")";
	private static final String USER_JABBER_ID_KEY = "user_jabber_id";

	private final String BASE_URL;
	private final String DELIVERER_DESCRIPTION;
	/**
	 * Static but assigned by every constructor call, so all instances share the value read by the
	 * most recent construction.
	 */
	private static String JABBER_SERVER_URL;
	private final String SENDER_JABBER_ID;
	private final String SENDER_JABBER_PASSWORD;
	private RecipientPreferenceService prefService;
	private final EmailFrom JABBER_EMAIL_FROM;
	private final EmailTo JABBER_EMAIL_TO;
	
	public JabberDeliverer() {
		Config ctxtConfig = ConfigContext.getCurrentContextConfig();
		
		prefService = GlobalKCBServiceLocator.getInstance().getRecipientPreferenceService();
		
		BASE_URL = ctxtConfig.getProperty("notification.basewebappurl");
		DELIVERER_DESCRIPTION = ctxtConfig.getProperty("jabberDeliverer.description");
		JABBER_SERVER_URL = ctxtConfig.getProperty("jabberDeliverer.jabberServerUrl");
		SENDER_JABBER_ID = ctxtConfig.getProperty("jabberDeliverer.senderJabberId");
		SENDER_JABBER_PASSWORD = ctxtConfig.getProperty("jabberDeliverer.senderJabberPassword");
		JABBER_EMAIL_FROM = new EmailFrom(ctxtConfig.getProperty("jabberDeliverer.email.from"));
		JABBER_EMAIL_TO = new EmailTo(ctxtConfig.getProperty("jabberDeliverer.email.to"));
	}
	
	/**
	 * With BASE_URL "B" and id 42 this gives
	 * "B/DetailView.form?messageDeliveryId=42&command=displayActionListView"; a null id is
	 * appended as the text "null".
	 */
	private String makeUrl(Long messageDeliveryId) {
		return new StringBuilder().append(BASE_URL).append("/DetailView.form?")
				.append("messageDeliveryId").append("=")
				.append(messageDeliveryId)
				.append("&command=displayActionListView").toString();
	}
	
	/**
	 * The body is a fixed heading followed by the exception's full stack trace, including its
	 * cause. Closing the PrintWriter flushes the trace into the StringWriter before toString reads
	 * it.
	 */
	private void sendErrorReport(NotificationMessageDeliveryException jabberFailDeliver) {
		StringWriter errMessage = new StringWriter();
		PrintWriter errWrite = new PrintWriter(errMessage);
		EmailSubject errSubject = new EmailSubject("JabberDeliverer Error");
		EmailBody errBody = null;
		
		// Produce the error message
		errMessage.write("The JabberDeliverer encountered an error when attempting to perform a "
			+ "delivery.\n\nStack Trace:\n");
		jabberFailDeliver.printStackTrace(errWrite);
		errWrite.close();
		errBody = new EmailBody(errMessage.toString());
		
		CoreApiServiceLocator.getMailer().sendEmail(JABBER_EMAIL_FROM, JABBER_EMAIL_TO, errSubject,
				errBody, false);
	}

	/**
	 * Each call opens a connection, logs in, sends one message to the recipient and disconnects.
	 * Only XMPPException is reported by e-mail; any other exception disconnects and propagates
	 * with no e-mail.
	 */
	@Override
	public void deliverMessage(NotificationMessageDelivery msgDelivery)
			throws NotificationMessageDeliveryException {

		// Created before the try so that both catch branches can disconnect it; an exception from
		// this constructor itself is not caught here.
		XMPPConnection connection = new XMPPConnection(JABBER_SERVER_URL);
		try {
			connection.connect();

			connection.login(SENDER_JABBER_ID, SENDER_JABBER_PASSWORD);

			// The recipient id comes from the preference service at send time. The listener only
			// logs messages that arrive on this chat.
			Chat chat = connection.getChatManager().createChat(getTargetJabberId(msgDelivery),
					new MessageListener() {
						@Override
						public void processMessage(Chat chat, Message message) {
							log.info(SENDER_JABBER_ID + " received a Jabber Deliverer message: " + message);
						}
					});

			// A null producer or notification throws a RuntimeException here, which takes the
			// branch that disconnects and rethrows with no e-mail.
			NotificationBo n = msgDelivery.getNotification();
			chat.sendMessage("\nCynergy Notification: \nAn item in your Cynergy Inbox needs your attention: \n\nFrom: "
						+ n.getProducer().getName() + "\nTitle: " + n.getTitle() + "\n\n"
						+ "Go here to view this item:\n" + makeUrl(msgDelivery.getId())
						+ "\n\nOr go to your Inbox to view all items that need your attention:\n"
						+ BASE_URL + "/HomePage.form");
			// Disconnect on the success path; the catch branches each disconnect on their own,
			// since there is no finally block.
			connection.disconnect();
		} catch (XMPPException e) {
			// Only the exception's toString is logged here; the full stack trace goes into the
			// e-mail report.
			log.error("Error delivering Jabber message: " + e);
			connection.disconnect();
			NotificationMessageDeliveryException ne = new NotificationMessageDeliveryException(
					"Error delivering Jabber message", e);
			
			// Send e-mail report
			sendErrorReport(ne);
			
			// The failure is rethrown after the e-mail so the caller sees it.
			throw ne;
		} catch (RuntimeException e) {
			// Releases the connection before the unchecked exception propagates unchanged to the
			// caller.
			connection.disconnect();
			throw e;
		}

	}
	
	/**
	 * Builds the key "JabberDeliverer.user_jabber_id" and returns the stored value as is, with no
	 * trimming or format check.
	 */
	private String getTargetJabberId(NotificationMessageDelivery msgDelivery) {
		String JABBER_ID_KEY = new StringBuilder(30).append(DELIVERER_NAME)
				.append(".").append(USER_JABBER_ID_KEY).toString();
		return prefService.getRecipientPreference(
				msgDelivery.getUserRecipientId(), JABBER_ID_KEY).getValue();
	}

	@Override
	public void autoRemoveMessageDelivery(NotificationMessageDelivery msgDelivery) throws NotificationAutoRemoveException {
		// Jabber delivery does not use auto-removal
	}

	@Override
	public void dismissMessageDelivery(NotificationMessageDelivery msgDelivery,
			String dismissalReason, String dismissalNote) throws NotificationMessageDismissalException {
		// Nothing to do on dismissal for Jabber delivery
	}

	public String getDescription() {
		return DELIVERER_DESCRIPTION;
	}

	public String getName() {
		return DELIVERER_NAME;
	}

	/**
	 * A single entry: the bare key "user_jabber_id" mapped to its display label, without the
	 * "JabberDeliverer." prefix used on lookup.
	 */
	public LinkedHashMap<String, String> getPreferenceKeys() {
		LinkedHashMap<String, String> keyMap = new LinkedHashMap<String, String>();
		keyMap.put(USER_JABBER_ID_KEY, USER_JABBER_ID_LABEL);
		return keyMap;
	}

	public String getTitle() {
		return DELIVERER_TITLE;
	}

	/**
	 * Only presence is checked: any non-empty value is accepted without a format check.
	 */
	public void validatePreferenceValues(HashMap prefVals) throws ErrorList {
		// Same prefixed key that getTargetJabberId reads, so a value that passes here is the one
		// used at delivery.
		String JABBER_ID_KEY = new StringBuilder(30).append(DELIVERER_NAME)
				.append(".").append(USER_JABBER_ID_KEY).toString();
		ErrorList errList = new ErrorList();
		// A missing key, a null value or an empty string each add the same single error. A
		// non-String value is not equal to "" and so passes.
		if (!(prefVals.containsKey(JABBER_ID_KEY)) ||
				prefVals.get(JABBER_ID_KEY) == null || "".equals(prefVals.get(JABBER_ID_KEY))) {
			errList.addError("Your Jabber Id must be specified.");
		}

		// The ErrorList itself is thrown, and only when at least one error was added.
		if (!(errList.isEmpty()))
			throw errList;

	}

}
