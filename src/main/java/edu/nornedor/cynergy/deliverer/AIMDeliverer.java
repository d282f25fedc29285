/*
 * Sends a notification to one recipient as an AIM instant message, and e-mails a stack-trace
 * report to a configured address when sending fails. The constructor reads the sender account, the
 * base web URL and the report addresses from the current Rice config once. deliverMessage signs on
 * as the sender, looks up the recipient's screen name through the recipient preference service,
 * sends a text with two links built from the base URL, and disconnects. Stored preferences are
 * looked up under the deliverer name plus a dot plus the key, for example
 * "AIMDeliverer.user_aim_id". getTargetAimId and validatePreferenceValues build that key the same
 * way.
 */
package edu.nornedor.cynergy.deliverer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.LinkedHashMap;

import net.kano.joustsim.Screenname;
import net.kano.joustsim.oscar.AimConnection;
import net.kano.joustsim.oscar.AimConnectionProperties;
import net.kano.joustsim.oscar.AimSession;
import net.kano.joustsim.oscar.AppSession;
import net.kano.joustsim.oscar.DefaultAppSession;
import net.kano.joustsim.oscar.oscar.service.icbm.ConversationException;
import net.kano.joustsim.oscar.oscar.service.icbm.IcbmService;
import net.kano.joustsim.oscar.oscar.service.icbm.ImConversation;
import net.kano.joustsim.oscar.oscar.service.icbm.SimpleMessage;

import org.apache.log4j.Logger;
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
 * <p>
 * This provides a simple deliverer implementation for AIM
 * </p>
 * 
 */
public class AIMDeliverer implements NotificationMessageDeliverer {

	private static final Logger log = Logger.getLogger(AIMDeliverer.class);

	private static final String DELIVERER_NAME = "AIMDeliverer";

	private static final String DELIVERER_TITLE = "AIM Message Delivery";

	private static final String USER_AIM_ID_LABEL = "User AIM Id";

	private static final String USER_AIM_ID_KEY = "user_aim_id";

	/**
	 * Thirty seconds, the upper bound on the sign-on polling loop in deliverMessage.
	 */
	private static final long SIGN_ON_TIMEOUT_MILLIS = 30000;

	private final String BASE_URL;

	private final String DELIVERER_DESCRIPTION;

	private final String SENDER_AIM_ID;

	private final String SENDER_AIM_PASSWORD;

	private RecipientPreferenceService prefService;
	
	private final EmailFrom AIM_EMAIL_FROM;
	
	private final EmailTo AIM_EMAIL_TO;

	/**
	 * All configuration is read here, once per instance, so changed properties only take effect
	 * for a newly constructed deliverer.
	 */
	public AIMDeliverer() {
		Config ctxtConfig = ConfigContext.getCurrentContextConfig();
		this.prefService = GlobalKCBServiceLocator.getInstance()
				.getRecipientPreferenceService();

		BASE_URL = ctxtConfig.getProperty("notification.basewebappurl");
		DELIVERER_DESCRIPTION = ctxtConfig
				.getProperty("Deliverer.description");
		SENDER_AIM_ID = ctxtConfig.getProperty("AIMDeliverer.senderAIMId");
		SENDER_AIM_PASSWORD = ctxtConfig
				.getProperty("AIMDeliverer.senderAIMPassword");
		AIM_EMAIL_FROM = new EmailFrom(ctxtConfig.getProperty("AIMDeliverer.email.from"));
		AIM_EMAIL_TO = new EmailTo(ctxtConfig.getProperty("AIMDeliverer.email.to"));
	}

	private String makeUrl(Long messageDeliveryId) {
		StringBuilder builtUrl = new StringBuilder(BASE_URL);
		String messageDeliveryIdParam = "messageDeliveryId";

		builtUrl.append("/DetailView.form?");
		builtUrl.append(messageDeliveryIdParam).append("=").append(
				messageDeliveryId);
		builtUrl.append("&command=displayActionListView");

		return builtUrl.toString();
	}

	/**
	 * E-mails a report of a delivery exception, with its stack trace, to the
	 * configured error address rather than to the user
	 * 
	 */
	private void sendErrorReport(NotificationMessageDeliveryException FailDeliver) {
		// The stack trace is printed into the StringWriter, and closing the PrintWriter flushes it
		// so that toString returns the full text.
		StringWriter errMessage = new StringWriter();
		PrintWriter errWrite = new PrintWriter(errMessage);
		EmailSubject errSubject = new EmailSubject("AIMDeliverer Error");
		EmailBody errBody = null;

		errMessage
				.write("The AIMDeliverer encountered an error when attempting to perform a delivery.\n\nStack Trace:\n");
		FailDeliver.printStackTrace(errWrite);
		errWrite.close();

		errBody = new EmailBody(errMessage.toString());

		CoreApiServiceLocator
				.getMailer().sendEmail(AIM_EMAIL_FROM, AIM_EMAIL_TO, errSubject, errBody, false);

	}

	/**
	 * Sends AIM to specified recipient message item
	 * 
	 * @see org.kuali.rice.ken.deliverer.NotificationMessageDeliverer#deliverMessage(NotificationMessageDelivery)
	 */
	public void deliverMessage(NotificationMessageDelivery msgDelivery)
			throws NotificationMessageDeliveryException {
		final Screenname screenName = new Screenname(SENDER_AIM_ID);
		AppSession appSession = new DefaultAppSession();
		AimSession session = appSession.openAimSession(screenName);
		AimConnection connection = session.openConnection(new AimConnectionProperties(
				screenName, SENDER_AIM_PASSWORD));
		// The loop below waits for the online state, so sending is never attempted before sign-on
		// completes.
		connection.connect();

		try {
			// Checks every 100 ms until the connection reports it is online. When sign-on takes
			// longer than SIGN_ON_TIMEOUT_MILLIS, or the thread is interrupted, the delivery fails.
			long signOnDeadline = System.currentTimeMillis() + SIGN_ON_TIMEOUT_MILLIS;
			while (!connection.isOnline() && System.currentTimeMillis() < signOnDeadline) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
					// The interrupt flag is restored so callers can still see it. The break ends
					// the wait early, and the online check below then fails the delivery if
					// sign-on had not finished.
					Thread.currentThread().interrupt();
					break;
				}
			}
			// Offline after the wait means a timeout or an interrupt. The connection is closed, a
			// report is mailed and the exception is thrown; it is not a ConversationException, so
			// the catch below does not report it a second time.
			if (!connection.isOnline()) {
				connection.disconnect(true);
				NotificationMessageDeliveryException ne = new NotificationMessageDeliveryException("Could not sign on to AIM as " + SENDER_AIM_ID);
				sendErrorReport(ne);
				throw ne;
			}

			IcbmService icbmService = connection.getIcbmService();
			// The recipient's screen name is their stored preference value under the prefixed key.
			ImConversation conversation = icbmService.getImConversation(new Screenname(getTargetAimId(msgDelivery)));
			NotificationBo n = msgDelivery.getNotification();
			// The message names the producer and title, links to this delivery's detail view, and
			// links to the inbox home page.
			conversation.sendMessage(new SimpleMessage("\nCynergy Notification: " +
					"\nAn item in your Cynergy Inbox needs your attention: " +
					"\n\n" +
					"From: " + n.getProducer().getName() + "\n" +
					"Title: " + n.getTitle() + "\n\n" +
					"Go here to view this item:\n" +
					makeUrl(msgDelivery.getId()) + "\n\n" +
					"Or go to your Inbox to view all items that need your attention:\n" +
					BASE_URL + "/HomePage.form"));

			try {
				// The connection is held open for ten seconds after sending. An interrupt cuts the
				// wait short but the disconnect still runs.
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}
			connection.disconnect(true);
			
		} catch (ConversationException e) {
			// A conversation failure is logged, the connection closed, a report e-mailed, and the
			// cause wrapped and rethrown to the caller.
			log.error("Error delivering AIM message: " + e);
			connection.disconnect(true);
			NotificationMessageDeliveryException ne = new NotificationMessageDeliveryException("Error delivering AIM message", e); 		
			sendErrorReport(ne);
			
			throw ne;
		}


	}

	private String getTargetAimId(NotificationMessageDelivery msgDelivery) {
		// Builds "AIMDeliverer.user_aim_id", the same key validatePreferenceValues checks.
		StringBuilder AIM_ID_KEY = new StringBuilder(30);
		AIM_ID_KEY.append(DELIVERER_NAME).append(".").append(USER_AIM_ID_KEY);
		return prefService.getRecipientPreference(
				msgDelivery.getUserRecipientId(), AIM_ID_KEY.toString())
				.getValue();
	}

	/**
	 * Both removal hooks are no-ops; messages already sent are left as they are.
	 */
	public void autoRemoveMessageDelivery(NotificationMessageDelivery msgDelivery) throws NotificationAutoRemoveException {
		// do nothing
	}

	public void dismissMessageDelivery(NotificationMessageDelivery msgDelivery, String dismissalReason, String dismissalNote) throws NotificationMessageDismissalException {
		// do nothing
	}

	public String getDescription() {
		return DELIVERER_DESCRIPTION;
	}

	public String getName() {
		return DELIVERER_NAME;
	}

	/**
	 * The key returned here is also checked in validatePreferenceValues; if
	 * you modify this method, that method must be modified to match
	 * 
	 * @see org.kuali.rice.ken.deliverer.NotificationMessageDeliverer#getPreferenceKeys()
	 */
	public LinkedHashMap<String, String> getPreferenceKeys() {
		// The returned key "user_aim_id" has no deliverer-name prefix, unlike the key looked up in
		// getTargetAimId and validatePreferenceValues.
		LinkedHashMap<String, String> keyMap = new LinkedHashMap<String, String>();

		keyMap.put(USER_AIM_ID_KEY, USER_AIM_ID_LABEL);
		return keyMap;
	}

	public String getTitle() {
		return DELIVERER_TITLE;
	}

	/**
	 * the user aim id is verified for existence
	 * 
	 * @see org.kuali.rice.ken.deliverer.NotificationMessageDeliverer#validatePreferenceValues(java.util.HashMap)
	 */
	public void validatePreferenceValues(HashMap prefVals)
			throws ErrorList {
		// Must stay identical to the key built in getTargetAimId, or a validated id would not be
		// found at delivery time.
		StringBuilder AIM_ID_KEY = new StringBuilder(30);
		AIM_ID_KEY.append(DELIVERER_NAME).append(".").append(USER_AIM_ID_KEY);
		ErrorList errList = new ErrorList();

		// Rejects a missing key, a null value and an empty string alike.
		if (!prefVals.containsKey(AIM_ID_KEY.toString())
				|| (prefVals.get(AIM_ID_KEY.toString()) == null) || "".equals(prefVals.get(AIM_ID_KEY.toString()))) {
			errList.addError("Your AIM Id must be specified.");
		}

		// ErrorList is thrown only when an error was added, so a present, non-empty id returns
		// normally.
		if (!errList.isEmpty()) {
			throw errList;
		}

	}
}
