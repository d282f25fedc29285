/*
 * Drives the notification deliverers against local servers started once for the class: a GreenMail
 * SMTP server for error mails, an SMS provider, an XMPP server and an AIM network. Settings go
 * into the Properties given to RiceHost, and recipient ids and phone numbers are saved as
 * recipient preferences for the deliverers to read. Every delivery comes from delivery() with
 * notification id 7, so Jabber and AIM links carry the delivery id while SMS links carry 7.
 * Failure tests change one setting through deliverWith, expect
 * NotificationMessageDeliveryException, then check and purge the newest error mail. The servers
 * are shared, so SMS counts are compared before and after.
 */
package edu.nornedor.cynergy.deliverer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.internet.MimeMessage;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.kuali.rice.core.api.config.property.ConfigContext;
import org.kuali.rice.core.api.resourceloader.GlobalResourceLoader;
import org.kuali.rice.kcb.bo.RecipientPreference;
import org.kuali.rice.kcb.exception.ErrorList;
import org.kuali.rice.kcb.service.GlobalKCBServiceLocator;
import org.kuali.rice.ken.bo.NotificationBo;
import org.kuali.rice.ken.bo.NotificationMessageDelivery;
import org.kuali.rice.ken.bo.NotificationProducerBo;
import org.kuali.rice.ken.exception.NotificationMessageDeliveryException;
import org.kuali.rice.ken.util.NotificationConstants.XML_MESSAGE_CONSTANTS;
import org.kuali.rice.ken.util.Util;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import standin.AimNetwork;
import standin.KewStandIn;
import standin.RiceHost;
import standin.SmsProvider;
import standin.XmppServer;

public class NotificationTest {
	/**
	 * Long enough that it must be cut to fit a 150-character text; the SMS test traces the
	 * numbers.
	 */
	private static final String LONG_BODY = "Your thesis approval request has been reviewed by the committee and is now waiting for the "
			+ "final signature of the Dean of the Graduate School before it can be filed.";
	private static GreenMail smtp;
	private static SmsProvider sms;

	@BeforeClass
	public static void startServers() throws Exception {
		// Port 0 asks for any free port, and the port actually bound is then published under
		// rice.host.smtp.port.
		smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		System.setProperty("rice.host.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
		// The same id and password go into the config below; changing the password there makes the
		// provider answer with error code 02.
		sms = new SmsProvider("cynergy", "sms-secret");
		Map<String, String> xmppAccounts = new HashMap<String, String>();
		xmppAccounts.put("cynergybot", "bot-secret");
		xmppAccounts.put("jdoe", "jdoe-secret");
		// Both the sending bot and the receiving user need accounts, because the Jabber test logs
		// in as the recipient.
		XmppServer.start(xmppAccounts);
		// No account is added for the screen name saved for the other recipient, so the AIM test's
		// delivery to it fails.
		AimNetwork.addAccount("CynergyBot", "aim-secret");
		AimNetwork.addAccount("jdoeAIM", "x");

		Properties config = new Properties();
		config.setProperty("notification.basewebappurl", "http://127.0.0.1/ken");
		config.setProperty("jabberDeliverer.jabberServerUrl", XmppServer.DOMAIN);
		config.setProperty("jabberDeliverer.senderJabberId", "cynergybot");
		config.setProperty("jabberDeliverer.senderJabberPassword", "bot-secret");
		config.setProperty("AIMDeliverer.senderAIMId", "CynergyBot");
		config.setProperty("AIMDeliverer.senderAIMPassword", "aim-secret");
		config.setProperty("cynergySmsDeliverer.url", sms.url());
		config.setProperty("cynergySmsDeliverer.id", "cynergy");
		config.setProperty("cynergySmsDeliverer.password", "sms-secret");
		// The failure tests expect an error mail from each of these three deliverers, so each gets
		// its own from and to settings.
		for (String deliverer : new String[] { "jabberDeliverer", "AIMDeliverer", "cynergySmsDeliverer" }) {
			config.setProperty(deliverer + ".email.from", "ken@127.0.0.1");
			config.setProperty(deliverer + ".email.to", "admin@127.0.0.1");
		}
		// Preferences are saved after the host starts because they go through
		// GlobalKCBServiceLocator.
		RiceHost.start(config, "classpath:standin/notification-host-beans.xml");
		// Preference keys are deliverer-prefixed property names. The phone is saved in dashed
		// form, which validation accepts, and the provider stores texts under the digits alone.
		preference("jdoe", "JabberDeliverer.user_jabber_id", "jdoe@" + XmppServer.DOMAIN);
		preference("jdoe", "AIMDeliverer.user_aim_id", "jdoeAIM");
		// A screen name that has no account on the AIM network.
		preference("asmith", "AIMDeliverer.user_aim_id", "ghostAIM");
		preference("jdoe", "CynergySMS.mobile_phone", "607-555-0123");
		// The first recipient has both SMS keys; the second has only the CynergySMS2 key.
		preference("jdoe", "CynergySMS2.mobile_phone", "607-555-0123");
		preference("asmith", "CynergySMS2.mobile_phone", "607-555-0199");
	}

	@AfterClass
	public static void stopServers() {
		smtp.stop();
		sms.stop();
	}

	@Test
	public void jabberDelivererSendsToTheRecipientsJabberId() throws Exception {
		// The recipient logs in and opens its collector before delivery; a message that arrives
		// before the collector exists is not collected.
		XMPPConnection recipient = new XMPPConnection(XmppServer.DOMAIN);
		recipient.connect();
		recipient.login("jdoe", "jdoe-secret");
		PacketCollector inbox = recipient.createPacketCollector(new PacketTypeFilter(Message.class));
		new JabberDeliverer().deliverMessage(delivery(42L, "jdoe", "Thesis approval", "Please review"));
		// Waits up to ten seconds; on timeout nextResult returns null and the assertions below
		// throw a NullPointerException.
		Message message = (Message) inbox.nextResult(10000);
		recipient.disconnect();
		// The producer name set in delivery() and the title appear on consecutive lines.
		assertTrue(message.getBody(), message.getBody().contains("From: Graduate School\nTitle: Thesis approval"));
		// The detail link carries the delivery id, 42, not the notification id.
		assertTrue(message.getBody().contains("http://127.0.0.1/ken/DetailView.form?messageDeliveryId=42&command=displayActionListView"));
		assertTrue(message.getBody().contains("http://127.0.0.1/ken/HomePage.form"));

		// A wrong bot password makes the login fail; both the exception and the JabberDeliverer
		// error mail are expected.
		assertDeliveryFails("jabberDeliverer.senderJabberPassword", "wrong",
				() -> new JabberDeliverer().deliverMessage(delivery(43L, "jdoe", "Thesis approval", "Please review")), "JabberDeliverer Error",
				"Error delivering Jabber message");
	}

	@Test
	public void aimDelivererSendsToTheRecipientsScreenName() throws Exception {
		new AIMDeliverer().deliverMessage(delivery(44L, "jdoe", "Thesis approval", "Please review"));
		List<String> inbox = AimNetwork.inbox("jdoeAIM");
		// Exactly one message, so this must be the first AIM delivery to that screen name in the
		// run.
		assertEquals(1, inbox.size());
		// Each inbox entry starts with the sender screen name and a colon.
		assertTrue(inbox.get(0), inbox.get(0).startsWith("CynergyBot: \nCynergy Notification: "));
		assertTrue(inbox.get(0).contains("Title: Thesis approval\n\nGo here to view this item:\nhttp://127.0.0.1/ken/DetailView.form?messageDeliveryId=44"));

		try {
			// This failure comes from the unknown screen name, not from a changed setting, so its
			// error mail is checked directly.
			new AIMDeliverer().deliverMessage(delivery(45L, "asmith", "Thesis approval", "Please review"));
			fail("sent to a screen name the network does not know");
		} catch (NotificationMessageDeliveryException expected) {
		}
		assertErrorMail("AIMDeliverer Error");

		assertDeliveryFails("AIMDeliverer.senderAIMPassword", "wrong",
				() -> new AIMDeliverer().deliverMessage(delivery(52L, "jdoe", "Thesis approval", "Please review")), "AIMDeliverer Error",
				"Could not sign on to AIM as CynergyBot");
	}

	@Test
	public void smsDelivererPostsTheShortenedTextToTheRecipientsPhone() throws Exception {
		// Worked example of the 150-character limit. The title is cut to 20 characters, so the
		// header is 22 + 20 + 2 = 44 characters and the link is 61. With 3 for the ellipsis, 150 -
		// 44 - 61 - 3 = 42 characters of body remain.
		new CynergySMSDeliverer().deliverMessage(delivery(46L, "jdoe", "Graduate thesis approval request", LONG_BODY));
		// The provider keys texts by the digits of the saved phone number.
		String text = lastSms("6075550123");
		String link = "\n\nView: http://127.0.0.1/ken/DetailView.form?notificationId=7";
		String header = "Cynergy Notification: Graduate thesis appr\n\n";
		assertEquals(150, text.length());
		assertEquals(header + LONG_BODY.substring(0, 150 - header.length() - link.length() - 3) + "..." + link, text);

		// The base URL is so long that header and link leave no room. The body is dropped
		// entirely, with no ellipsis, and the 156-character result is not cut back to 150.
		deliverWith("notification.basewebappurl", "http://127.0.0.1/ken/a/very/long/path/that/leaves/no/room/for/the/body/of/the/message",
				() -> new CynergySMSDeliverer().deliverMessage(delivery(47L, "jdoe", "R\u00e9sum\u00e9", "Short body")));
		assertEquals("Cynergy Notification: R\u00e9sum\u00e9\n\n\n\nView: http://127.0.0.1/ken/a/very/long/path/that/leaves/no/room/for/the/body/of/the/message"
				+ "/DetailView.form?notificationId=7", lastSms("6075550123"));
	}

	@Test
	public void smsProviderErrorsAreMailedAndThrown() throws Exception {
		// Counts are taken first because other tests send through the same provider.
		int before = sms.requests();
		int texts = sms.messages().containsKey("6075550123") ? sms.messages().get("6075550123").size() : 0;
		// The provider receives the request and rejects the wrong password with error code 02,
		// which must appear in the error mail.
		assertDeliveryFails("cynergySmsDeliverer.password", "wrong", () -> new CynergySMSDeliverer().deliverMessage(delivery(48L, "jdoe", "Title", "Body")),
				"CynergySMSDeliverer Error", "Error Code: 02");
		// The bulk deliverer reports the same provider error under its own subject.
		assertDeliveryFails("cynergySmsDeliverer.password", "wrong",
				() -> new CynergySMSBulkDeliverer().deliverMessage(Arrays.asList(delivery(53L, "jdoe", "Title", "Body"))), "CynergySMSBulkDeliverer Error",
				"Error Code: 02");
		// An unreachable URL fails before any request reaches the provider, so the mail carries
		// the generic SMS delivery message.
		assertDeliveryFails("cynergySmsDeliverer.url", "http://127.0.0.1:1/sms",
				() -> new CynergySMSDeliverer().deliverMessage(delivery(49L, "jdoe", "Title", "Body")), "CynergySMSDeliverer Error", "Error with SMS delivery");
		// Two of the three attempts reached the provider: the two with the wrong password.
		assertEquals(before + 2, sms.requests());
		// None of the three stored a text for the recipient.
		assertEquals(texts, sms.messages().containsKey("6075550123") ? sms.messages().get("6075550123").size() : 0);
	}

	@Test
	public void smsBulkDelivererPostsOnceForAllRecipients() throws Exception {
		int before = sms.requests();
		// Two deliveries for two recipients in one call; the accented body checks the encoding on
		// the way to the provider.
		new CynergySMSBulkDeliverer().deliverMessage(Arrays.asList(delivery(50L, "jdoe", "First", "First body, re\u00e7u"),
				delivery(51L, "asmith", "Second", "Second body")));
		// Exactly one provider request for both recipients.
		assertEquals(before + 1, sms.requests());
		String first = "Cynergy Notification: First\n\nFirst body, re\u00e7u\n\nView: http://127.0.0.1/ken/DetailView.form?notificationId=7";
		assertEquals(first, lastSms("6075550123"));
		// The second recipient is expected to receive the same text, built from the first
		// delivery, and not its own title and body.
		assertEquals(Arrays.asList(first), sms.messages().get("6075550199"));
	}

	@Test
	public void preferenceValuesAreValidated() throws Exception {
		// Both SMS deliverers must reject both maps: one has no phone at all, the other has an
		// undashed number and a number with a short last group.
		HashMap<String, String> none = new HashMap<String, String>();
		HashMap<String, String> badPhones = new HashMap<String, String>();
		badPhones.put("CynergySMS.mobile_phone", "6075550123");
		badPhones.put("CynergySMS2.mobile_phone", "607-555-012");
		for (HashMap<String, String> values : Arrays.asList(none, badPhones)) {
			try {
				new CynergySMSDeliverer().validatePreferenceValues(values);
				fail("accepted " + values);
			} catch (ErrorList expected) {
			}
			try {
				new CynergySMSBulkDeliverer().validatePreferenceValues(values);
				fail("accepted " + values);
			} catch (ErrorList expected) {
			}
		}
		HashMap<String, String> emptyIds = new HashMap<String, String>();
		emptyIds.put("JabberDeliverer.user_jabber_id", "");
		emptyIds.put("AIMDeliverer.user_aim_id", "");
		// A missing id and an empty id give the same single error for Jabber and for AIM.
		for (HashMap<String, String> values : Arrays.asList(none, emptyIds)) {
			try {
				new JabberDeliverer().validatePreferenceValues(values);
				fail("accepted no Jabber id in " + values);
			} catch (ErrorList expected) {
				assertEquals("[Your Jabber Id must be specified.]", expected.getErrors().toString());
			}
			try {
				new AIMDeliverer().validatePreferenceValues(values);
				fail("accepted no AIM id in " + values);
			} catch (ErrorList expected) {
				assertEquals("[Your AIM Id must be specified.]", expected.getErrors().toString());
			}
		}
		// With the CynergySMS number fixed, the single deliverer accepts the map even though the
		// CynergySMS2 value is still short, so it does not check that key.
		badPhones.put("CynergySMS.mobile_phone", "607-555-0123");
		new CynergySMSDeliverer().validatePreferenceValues(badPhones);
	}

	@Test
	public void sendNotificationControllersSplitTheRecipients() throws Exception {
		// After each submit the test reads the routed application content from this service and
		// takes the newest entry.
		KewStandIn kew = GlobalResourceLoader.getService("kewStandIn");
		// Each pair is a controller bean name and the form path part. The advised controller posts
		// to the Simple path and is expected to route a Simple notification.
		String[][] controllersAndPaths = { { "sendSimpleNotificationController", "Simple" }, { "sendEventNotificationController", "Event" },
				{ "advisedSendNotificationController", "Simple" } };
		for (String[] controller : controllersAndPaths) {
			ModelAndView result = submit(controller[0], "/ken/Submit" + controller[1] + "NotificationMessage.form", "Thesis approval");
			assertEquals("[Notification(s) sent.]", ((org.kuali.rice.ken.exception.ErrorList) result.getModel().get("errors")).getErrors().toString());
			List<String> routed = kew.routedApplicationContent();
			String notification = routed.get(routed.size() - 1);
			// Recipients were sent as an encoded comma list plus a single name, and each user must
			// appear exactly once. Split with limit -1 keeps trailing empty pieces, so pieces
			// minus one counts the occurrences even at the end.
			for (String user : new String[] { "jdoe", "asmith", "bwong" }) {
				assertEquals(controller[0] + ": " + notification, 1, notification.split("<recipientId>" + user + "</recipientId>", -1).length - 1);
			}
			assertTrue(notification, notification.contains("<name>" + controller[1] + "</name>"));
			// Only the Event controller routes the location, and it appears XML-escaped inside the
			// content.
			assertEquals(notification, controller[1].equals("Event"), notification.contains("&lt;location&gt;Statler Hall&lt;/location&gt;"));
		}
		int routedBefore = kew.routedApplicationContent().size();
		// A null title leaves the parameter out, which the controller must reject.
		ModelAndView result = submit("sendSimpleNotificationController", "/ken/SubmitSimpleNotificationMessage.form", null);
		assertEquals("[You must fill in a title]", ((org.kuali.rice.ken.exception.ErrorList) result.getModel().get("errors")).getErrors().toString());
		// A rejected form routes nothing.
		assertEquals(routedBefore, kew.routedApplicationContent().size());
	}

	/**
	 * Every form gets the same fields, event ones included; the Simple routes above are expected
	 * to leave the location out.
	 */
	private static ModelAndView submit(String controller, String path, String title) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", path);
		request.setRemoteUser("jdoe");
		request.addParameter("channelName", "Cynergy Alerts");
		request.addParameter("priorityName", "Normal");
		request.addParameter("senderNames", "jdoe");
		request.addParameter("deliveryType", "FYI");
		request.addParameter("originalDateTime", Util.getCurrentDateTime());
		// Two values for one parameter, the first an encoded comma-separated pair.
		request.addParameter("userRecipients", new String[] { "jdoe%2Casmith", "bwong" });
		if (title != null) {
			request.addParameter("title", title);
		}
		request.addParameter("message", "Please review");
		request.addParameter("summary", "Thesis defense");
		request.addParameter("description", "Defense of the thesis");
		request.addParameter("location", "Statler Hall");
		request.addParameter("startDateTime", "01/11/2027 10:00 AM");
		request.addParameter("stopDateTime", "01/11/2027 11:00 AM");
		// The controller is looked up by bean name and called directly, without a dispatcher
		// servlet.
		return GlobalResourceLoader.<Controller> getService(controller).handleRequest(request, new MockHttpServletResponse());
	}

	/**
	 * Returns the newest text sent to that number; throws if the number has never received one.
	 */
	private static String lastSms(String number) {
		List<String> texts = sms.messages().get(number);
		return texts.get(texts.size() - 1);
	}

	/**
	 * The lambdas here throw the checked NotificationMessageDeliveryException, which Runnable
	 * cannot declare.
	 */
	private interface Delivery {
		void deliver() throws NotificationMessageDeliveryException;
	}

	/** Delivers with one setting changed, and puts the setting back. */
	private static void deliverWith(String property, String value, Delivery delivery) throws NotificationMessageDeliveryException {
		// The original is read first so the finally block can restore it even when the delivery
		// throws.
		String original = ConfigContext.getCurrentContextConfig().getProperty(property);
		ConfigContext.getCurrentContextConfig().putProperty(property, value);
		try {
			delivery.deliver();
		} finally {
			ConfigContext.getCurrentContextConfig().putProperty(property, original);
		}
	}

	/** Delivers with one setting changed, expects the failure and its error mail, and puts the setting back. */
	private static void assertDeliveryFails(String property, String value, Delivery delivery, String subject, String bodyPart) throws Exception {
		try {
			deliverWith(property, value, delivery);
			// Reached only if the delivery did not throw.
			fail("delivered with " + property + "=" + value);
		} catch (NotificationMessageDeliveryException expected) {
		}
		// By the time this runs, deliverWith has already put the setting back.
		assertErrorMail(subject, bodyPart);
	}

	private static void assertErrorMail(String subject, String... bodyParts) throws Exception {
		// Waits up to 5 seconds for at least one mail; the purge at the end resets the count, so
		// each call waits for a new mail.
		assertTrue(smtp.waitForIncomingEmail(5000, 1));
		MimeMessage[] mails = smtp.getReceivedMessages();
		// The newest mail is the one checked.
		MimeMessage mail = mails[mails.length - 1];
		assertEquals(subject, mail.getSubject());
		String body = GreenMailUtil.getBody(mail);
		// Every error mail must carry a stack trace that names the delivery exception.
		assertTrue(body, body.contains("Stack Trace:") && body.contains("NotificationMessageDeliveryException"));
		for (String part : bodyParts) {
			assertTrue(body, body.contains(part));
		}
		// Purged so that a later wait can't pass on this mail.
		smtp.purgeEmailFromAllMailboxes();
	}

	/**
	 * Saved through the KCB preference service, where the deliverers look up the recipient's ids
	 * and phones.
	 */
	private static void preference(String recipient, String key, String value) {
		RecipientPreference preference = new RecipientPreference();
		preference.setRecipientId(recipient);
		preference.setProperty(key);
		preference.setValue(value);
		GlobalKCBServiceLocator.getInstance().getRecipientPreferenceService().saveRecipientPreference(preference);
	}

	/**
	 * The notification id is always 7, while the delivery id varies per call so the links can be
	 * told apart.
	 */
	private static NotificationMessageDelivery delivery(long id, String recipient, String title, String body) {
		NotificationProducerBo producer = new NotificationProducerBo();
		producer.setName("Graduate School");
		NotificationBo notification = new NotificationBo();
		notification.setId(7L);
		notification.setTitle(title);
		notification.setProducer(producer);
		// The body is wrapped in the simple-content and message elements, the XML from which the
		// deliverers take the text.
		notification.setContent(XML_MESSAGE_CONSTANTS.CONTENT_SIMPLE_OPEN + XML_MESSAGE_CONSTANTS.MESSAGE_OPEN + body
				+ XML_MESSAGE_CONSTANTS.MESSAGE_CLOSE + XML_MESSAGE_CONSTANTS.CONTENT_CLOSE);
		NotificationMessageDelivery delivery = new NotificationMessageDelivery();
		delivery.setId(id);
		delivery.setUserRecipientId(recipient);
		delivery.setNotification(notification);
		return delivery;
	}
}
