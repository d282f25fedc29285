/*
 * Checks the caller authorization of the REST and SOAP service bases through two small subclasses
 * that expose their protected checkAuthorization. With header use on, the user comes from a
 * remote_user header and an optional delegator from cuwa_remote_user_1. With header use off, the
 * user comes from the KRAD UserSession stored in the HTTP session. The SOAP path reaches that
 * request through a WebServiceContext, and the REST path through the message of the running CXF
 * interceptor chain. A passing call returns CynergyWebAuthData with user, delegator and
 * application id, and a refusal throws RiceRuntimeException.
 */
package edu.nornedor.cynergy.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import javax.ws.rs.core.HttpHeaders;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

import org.apache.cxf.message.Message;
import org.apache.cxf.message.MessageImpl;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;
import org.apache.cxf.phase.PhaseInterceptorChain;
import org.junit.BeforeClass;
import org.junit.Test;
import org.kuali.rice.core.api.exception.RiceRuntimeException;
import org.kuali.rice.krad.UserSession;
import org.kuali.rice.krad.util.KRADConstants;
import org.springframework.mock.web.MockHttpServletRequest;

import edu.nornedor.cynergy.core.rest.service.CynergyRESTServiceBase;
import edu.nornedor.cynergy.core.soap.service.CynergySOAPServiceBase;
import edu.nornedor.cynergy.core.web.service.CynergyWebServiceBase.CynergyWebAuthData;
import standin.RiceHost;

public class WebServiceAuthorizationTest {

	/** A service of the library's caller, as a JAX-RS resource would be written. */
	static class RestService extends CynergyRESTServiceBase {
		/**
		 * The tests pass true to read the caller from headers and false to read the session user,
		 * so this flag picks the source.
		 */
		RestService(boolean useHttpHeaders) {
			super(null, "ws-users", useHttpHeaders);
		}

		/**
		 * Widens access to checkAuthorization so the tests can call it; a document id or a
		 * document type, or neither, may be given.
		 */
		CynergyWebAuthData open(HttpHeaders headers, String docId, String docType) {
			return checkAuthorization(headers, docId, docType);
		}
	}

	/** A service of the library's caller, as a JAX-WS endpoint would be written. */
	static class SoapService extends CynergySOAPServiceBase {
		SoapService(boolean useHttpHeaders) {
			super("KUALI", "ws-users", useHttpHeaders);
		}

		/**
		 * Same widening for the SOAP base, which takes the container context instead of the JAX-RS
		 * headers.
		 */
		CynergyWebAuthData open(WebServiceContext context, String docId, String docType) {
			return checkAuthorization(context, docId, docType);
		}
	}

	@BeforeClass
	public static void startHost() throws Exception {
		// Started once with empty properties before the first test; every service below is built
		// after it.
		RiceHost.start(new Properties());
	}

	@Test
	public void usersAndDelegatorsInTheGroupWithOpenDocumentPass() {
		// Lower-case header name, a document id and no delegator header: the user is set, the
		// delegator stays null and the document id yields GRADSCHOOL.
		CynergyWebAuthData data = new RestService(true).open(headers("remote_user", "jdoe"), "5001", null);
		assertEquals("jdoe", data.userPrincipal.getPrincipalName());
		assertNull(data.delegatorPrincipal);
		assertEquals("GRADSCHOOL", data.applicationId);

		// Upper-case names and a document type instead of an id. The headers proxy matches names
		// case-sensitively, so both spellings passing means the base asks for each spelling it
		// accepts.
		data = new RestService(true).open(headers("REMOTE_USER", "asmith", "CUWA_REMOTE_USER_1", "svcapp"), null, "GSCRequest");
		assertEquals("asmith", data.userPrincipal.getPrincipalName());
		assertEquals("svcapp", data.delegatorPrincipal.getPrincipalName());
		assertEquals("GRADSCHOOL", data.applicationId);

		// The SOAP path reads headers from MockHttpServletRequest, whose header lookup ignores
		// case.
		data = new SoapService(true).open(soap(request("remote_user", "asmith", "cuwa_remote_user_1", "svcapp")), "5001", null);
		assertEquals("svcapp", data.delegatorPrincipal.getPrincipalName());
		// With neither a document id nor a type the call still passes, but no application id is
		// found.
		data = new SoapService(true).open(soap(request("REMOTE_USER", "jdoe")), null, null);
		assertEquals("jdoe", data.userPrincipal.getPrincipalName());
		assertNull(data.applicationId);
	}

	@Test
	public void unknownOrUnauthorizedCallersFail() {
		// Each row holds user, delegator, document id and document type. The rows cover an unknown
		// user, an unknown delegator, known callers refused for the given document, an unknown
		// type and an unknown id.
		String[][] refused = { { "ghost", null, "5001", null }, { "jdoe", "ghost", "5001", null }, { "asmith", null, "5001", null },
				{ "asmith", "bwong", null, "GSCRequest" }, { "jdoe", null, null, "NoSuchType" }, { "jdoe", null, "9999", null },
				{ "gfa1", null, null, "GSCRequest" } };
		for (String[] call : refused) {
			Map<String, String> values = new HashMap<String, String>();
			values.put("remote_user", call[0]);
			// A null delegator leaves the header out instead of sending an empty value.
			if (call[1] != null) {
				values.put("cuwa_remote_user_1", call[1]);
			}
			// Only RiceRuntimeException counts as a refusal; any other exception escapes and
			// errors the test, and a normal return reaches fail.
			try {
				new SoapService(true).open(soap(request(values)), call[2], call[3]);
				fail("authorized " + java.util.Arrays.toString(call));
			} catch (RiceRuntimeException expected) {
			}
		}
	}

	@Test
	public void withoutHeadersTheUserComesFromTheKradSession() throws Exception {
		// With no arguments the request has no headers; getSession creates the session that holds
		// the UserSession.
		final MockHttpServletRequest request = request();
		request.getSession().setAttribute(KRADConstants.USER_SESSION_KEY, new UserSession("jdoe"));
		// Header use is off, so the user must come from the session attribute set above.
		assertEquals("jdoe", new SoapService(false).open(soap(request), "5001", null).userPrincipal.getPrincipalName());

		// A one-element array lets the anonymous interceptor hand its result back, since it can
		// capture only final locals.
		final CynergyWebAuthData[] found = new CynergyWebAuthData[1];
		// A chain with just the INVOKE phase. The REST base gets no context argument, so it must
		// find the request on the message of the chain currently running.
		PhaseInterceptorChain chain = new PhaseInterceptorChain(new TreeSet<Phase>(Collections.singleton(new Phase(Phase.INVOKE, 1))));
		// The check runs inside handleMessage because the chain is current for the thread only
		// while doIntercept runs.
		chain.add(new AbstractPhaseInterceptor<Message>(Phase.INVOKE) {
			public void handleMessage(Message message) {
				// Headers are null here; with header use off the call passes without reading them.
				found[0] = new RestService(false).open(null, null, "GSCRequest");
			}
		});
		Message message = new MessageImpl();
		// The request is stored under HTTP.REQUEST, the same key the SOAP context proxy answers.
		message.put("HTTP.REQUEST", request);
		chain.doIntercept(message);
		assertEquals("jdoe", found[0].userPrincipal.getPrincipalName());

		try {
			// A fresh request carries neither headers nor a session user, so the check is refused.
			new SoapService(false).open(soap(request()), null, null);
			fail("authorized a request without a session user");
		} catch (RiceRuntimeException expected) {
		}
	}

	/**
	 * Every HttpHeaders method goes to the one handler. Names and values alternate, and a first
	 * argument equal to a name gets a one-element list of its value, else null. For example,
	 * headers("a", "b") answers getRequestHeader("a") with ["b"].
	 */
	private static HttpHeaders headers(final String... namesAndValues) {
		return (HttpHeaders) Proxy.newProxyInstance(HttpHeaders.class.getClassLoader(), new Class<?>[] { HttpHeaders.class }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				for (int i = 0; i < namesAndValues.length; i += 2) {
					if (namesAndValues[i].equals(args[0])) {
						return Collections.singletonList(namesAndValues[i + 1]);
					}
				}
				return null;
			}
		});
	}

	/**
	 * Arguments alternate as name and value, so an odd count throws on the last name; a repeated
	 * name keeps its last value because the pairs go through a map.
	 */
	private static MockHttpServletRequest request(String... namesAndValues) {
		Map<String, String> values = new HashMap<String, String>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			values.put(namesAndValues[i], namesAndValues[i + 1]);
		}
		return request(values);
	}

	/**
	 * POST to a fixed path; header order follows the HashMap and is not kept.
	 */
	private static MockHttpServletRequest request(Map<String, String> headers) {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/services/documents");
		for (Map.Entry<String, String> header : headers.entrySet()) {
			request.addHeader(header.getKey(), header.getValue());
		}
		return request;
	}

	/** The context a JAX-WS container hands a SOAP endpoint. */
	private static WebServiceContext soap(MockHttpServletRequest request) {
		// The MessageContext proxy answers get with the HTTP.REQUEST key by returning the mock
		// request; every other call gets null.
		final MessageContext messageContext = (MessageContext) Proxy.newProxyInstance(MessageContext.class.getClassLoader(),
				new Class<?>[] { MessageContext.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						return "get".equals(method.getName()) && "HTTP.REQUEST".equals(args[0]) ? request : null;
					}
				});
		// The outer proxy returns that message context from getMessageContext and null from every
		// other method.
		return (WebServiceContext) Proxy.newProxyInstance(WebServiceContext.class.getClassLoader(), new Class<?>[] { WebServiceContext.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						return "getMessageContext".equals(method.getName()) ? messageContext : null;
					}
				});
	}
}
