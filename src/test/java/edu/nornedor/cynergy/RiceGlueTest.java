/*
 * Starts one Rice host for the whole class with the module's Spring bean files, then checks each
 * piece of glue against the services it registered. The glue covers the XStream converters for
 * action-taken events, the KualiInteger formatter and editor, maintenance form population, and
 * duplicate removal in routing qualifiers. It also covers the OJB field conversions, the data
 * dictionary override and parameter setter beans, the sentinel's start-up log, the compatibility
 * lookup and CompositeClassLoader order. Tests share the host's global services, so documents and
 * parameters one test adds stay for the others. Beans that must fail are started in their own
 * small Spring context.
 */
package edu.nornedor.cynergy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.tools.ToolProvider;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.bidimap.DualHashBidiMap;
import org.apache.ojb.broker.accesslayer.conversions.FieldConversion;
import org.joda.time.DateTime;
import org.junit.BeforeClass;
import org.junit.Test;
import org.kuali.rice.core.api.resourceloader.GlobalResourceLoader;
import org.kuali.rice.core.api.security.credentials.CredentialsType;
import org.kuali.rice.core.api.util.type.KualiInteger;
import org.kuali.rice.core.web.format.FormatException;
import org.kuali.rice.coreservice.api.parameter.EvaluationOperator;
import org.kuali.rice.coreservice.api.parameter.Parameter;
import org.kuali.rice.coreservice.api.parameter.ParameterType;
import org.kuali.rice.coreservice.framework.parameter.ParameterService;
import org.kuali.rice.kew.api.action.ActionTaken;
import org.kuali.rice.kew.api.action.ActionType;
import org.kuali.rice.kew.api.document.Document;
import org.kuali.rice.kew.framework.postprocessor.ActionTakenEvent;
import org.kuali.rice.kns.document.MaintenanceDocumentBase;
import org.kuali.rice.kns.document.authorization.MaintenanceDocumentRestrictionsBase;
import org.kuali.rice.kns.service.KNSServiceLocator;
import org.kuali.rice.kns.web.EditablePropertiesHistoryHolder;
import org.kuali.rice.krad.UserSession;
import org.kuali.rice.krad.bo.PersistableBusinessObjectBase;
import org.kuali.rice.krad.datadictionary.DocumentCollectionPath;
import org.kuali.rice.krad.datadictionary.DocumentValuePathGroup;
import org.kuali.rice.krad.datadictionary.RoutingAttribute;
import org.kuali.rice.krad.datadictionary.RoutingTypeDefinition;
import org.kuali.rice.krad.service.impl.DataDictionaryServiceImpl;
import org.kuali.rice.krad.util.GlobalVariables;
import org.kuali.rice.krad.util.KRADConstants;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;

import com.thoughtworks.xstream.XStream;

import edu.nornedor.cynergy.converter.ActionTakenEventConverter;
import edu.nornedor.cynergy.converter.ActionTakenValueConverter;
import edu.nornedor.cynergy.ksb.messaging.CynergyOjbCharBidiMapConversion;
import edu.nornedor.cynergy.ksb.messaging.CynergyOjbCharCredentialsTypeConversion;
import edu.nornedor.cynergy.ksb.messaging.CynergyOjbCharUrlConversion;
import edu.nornedor.cynergy.utils.CompositeClassLoader;
import edu.nornedor.cynergy.utils.CynergyCompatibilityUtils;
import edu.nornedor.cynergy.utils.CynergyDDOverrideUtil;
import edu.nornedor.cynergy.utils.CynergyParameterSetterUtil;
import edu.nornedor.cynergy.web.format.CynergyKualiIntegerEditor;
import edu.nornedor.cynergy.web.format.CynergyKualiIntegerFormatter;
import edu.nornedor.cynergy.web.struts.form.CynergyKualiMaintenanceForm;
import standin.KewStandIn;
import standin.ParameterStandIn;
import standin.RiceHost;

public class RiceGlueTest {
	/**
	 * Messages logged to the "sentinel" logger, gathered by the handler that startHost attaches.
	 */
	private static final List<String> sentinelLog = new ArrayList<String>();
	/**
	 * Kept in a static field because java.util.logging holds loggers only weakly; without it, the
	 * logger and its handler could be collected before anything is logged.
	 */
	private static final java.util.logging.Logger sentinelLogger = java.util.logging.Logger.getLogger("sentinel");

	@BeforeClass
	public static void startHost() throws Exception {
		// The handler must be attached before RiceHost.start, so that anything logged during
		// start-up is recorded.
		sentinelLogger.addHandler(new Handler() {
			public void publish(LogRecord record) {
				sentinelLog.add(record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		});
		Properties config = new Properties();
		config.setProperty("rice.struts.message.resources", "org.kuali.rice.kew.ApplicationResources");
		// The host starts once per class, so every test sees the same global resource loader and
		// services.
		RiceHost.start(config, "classpath:standin/persistence-host-beans.xml", "classpath:edu/nornedor/cynergy/config/CynergySpringBeans.xml",
				"classpath:edu/nornedor/cynergy/glue-beans.xml");
		// the host parses the data dictionary once the modules have added their files
		GlobalResourceLoader.<DataDictionaryServiceImpl> getService("dataDictionaryService").getDataDictionary().parseDataDictionaryConfigurationFiles(false);
	}

	@Test
	public void actionTakenEventsAreExportedWithTheirDocument() {
		// Registers document 5001. In the expected XML below, workflowId is 1001, the second value
		// given here, while document 9999 is never registered and gets an empty workflowId.
		Document.Builder document = Document.Builder.create("5001", "1001", "GSCRequest", "3001");
		document.setDateCreated(new DateTime(2026, 3, 14, 9, 30, 0, 0));
		GlobalResourceLoader.<KewStandIn> getService("kewStandIn").add(document.build());
		XStream xstream = new XStream();
		xstream.registerConverter(new ActionTakenEventConverter());
		xstream.registerConverter(new ActionTakenValueConverter());
		// The alias names the root element, and the two registered converters shape what goes
		// inside it.
		xstream.alias("actionTakenEvent", ActionTakenEvent.class);

		// Action 77 by principal 1002 on document 5001. The expected XML carries the APPROVE code
		// A and the date as month/day/year with no time, but not the acting principal.
		ActionTaken.Builder approval = ActionTaken.Builder.create("77", "5001", "1002", ActionType.APPROVE);
		approval.setActionDate(new DateTime(2026, 4, 2, 11, 0, 0, 0));
		assertEquals("<actionTakenEvent>\n  <routeHeaderId>5001</routeHeaderId>\n  <appDocId>thesis-9</appDocId>\n  <actionTakenValue>\n"
				+ "    <actionTakenId>77</actionTakenId>\n    <actionTaken>A</actionTaken>\n    <actionDate>04/02/2026</actionDate>\n"
				+ "    <workflowId>1001</workflowId>\n  </actionTakenValue>\n</actionTakenEvent>",
				xstream.toXML(new ActionTakenEvent("5001", "thesis-9", approval.build())));
		// A null application document id still writes an empty appDocId element, while a null
		// action taken drops the whole actionTakenValue element.
		assertEquals("<actionTakenEvent>\n  <routeHeaderId>5001</routeHeaderId>\n  <appDocId/>\n</actionTakenEvent>",
				xstream.toXML(new ActionTakenEvent("5001", null, null)));
		approval = ActionTaken.Builder.create("78", "9999", "1002", ActionType.FYI);
		approval.setActionDate(new DateTime(2026, 4, 3, 11, 0, 0, 0));
		// The FYI action is written with code F.
		assertEquals("<actionTakenEvent>\n  <routeHeaderId>9999</routeHeaderId>\n  <appDocId>x</appDocId>\n  <actionTakenValue>\n"
				+ "    <actionTakenId>78</actionTakenId>\n    <actionTaken>F</actionTaken>\n    <actionDate>04/03/2026</actionDate>\n"
				+ "    <workflowId/>\n  </actionTakenValue>\n</actionTakenEvent>", xstream.toXML(new ActionTakenEvent("9999", "x", approval.build())));
	}

	@Test
	public void kualiIntegersAreShownWithoutGrouping() {
		// Both must print without grouping, so 1234567 comes out as "1234567" and -42 as "-42".
		CynergyKualiIntegerFormatter formatter = new CynergyKualiIntegerFormatter();
		CynergyKualiIntegerEditor editor = new CynergyKualiIntegerEditor();
		for (long value : new long[] { 1234567, -42 }) {
			assertEquals(String.valueOf(value), formatter.format(new KualiInteger(value)));
			editor.setValue(new KualiInteger(value));
			assertEquals(String.valueOf(value), editor.getAsText());
		}
		// Null passes through as null for both the formatter and the editor.
		assertNull(formatter.format(null));
		editor.setValue(null);
		assertNull(editor.getAsText());
		try {
			// A Long is not a KualiInteger and must fail with FormatException.
			formatter.format(1234567L);
			fail("formatted a Long");
		} catch (FormatException expected) {
		}
		// The editor takes the Long in setValue, and the FormatException comes only from
		// getAsText.
		editor.setValue(1234567L);
		try {
			editor.getAsText();
			fail("formatted a Long");
		} catch (FormatException expected) {
		}
	}

	@Test
	public void maintenanceFormPopulatesTheNewMaintainableObject() throws Exception {
		CynergyKualiMaintenanceForm form = new CynergyKualiMaintenanceForm();
		form.setDocTypeName("CynergyThesisMaintenanceDocument");
		MaintenanceDocumentBase document = new MaintenanceDocumentBase("CynergyThesisMaintenanceDocument");
		form.setDocument(document);
		// a session document, for which KNS populates only the properties the last page registered as editable
		GlobalVariables.setUserSession(new UserSession("jdoe"));
		EditablePropertiesHistoryHolder history = new EditablePropertiesHistoryHolder();
		// Only document.documentDescription is registered as editable, yet the new maintainable's
		// title and advisor are expected to be populated, so the form must let that path through
		// by itself.
		form.setPopulateEditablePropertiesGuid(history.addEditablePropertiesToHistory(java.util.Collections.singleton("document.documentDescription")));
		// populate looks for the editable-property history in the user session under this
		// attribute, using the guid the form holds.
		GlobalVariables.getUserSession().addObject(KRADConstants.EDITABLE_PROPERTIES_HISTORY_HOLDER_ATTR_NAME, history);
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/kr/maintenance.do");
		request.addParameter("document.newMaintainableObject.title", "Rice paddies of the Finger Lakes");
		request.addParameter("document.newMaintainableObject.advisor", "asmith");
		request.addParameter("document.oldMaintainableObject.title", "not editable");
		form.populate(request);
		Thesis thesis = (Thesis) document.getNewMaintainableObject().getDataObject();
		assertEquals("Rice paddies of the Finger Lakes", thesis.getTitle());
		assertEquals("asmith", thesis.getAdvisor());
		// The old maintainable's title parameter must be ignored.
		assertNull(((Thesis) document.getOldMaintainableObject().getDataObject()).getTitle());
		// Any property under one of the form's listed prefixes is populated, whatever follows the
		// prefix.
		for (String prefix : CynergyKualiMaintenanceForm.CYNERGY_PARAMETER_PREFIXES) {
			assertTrue(prefix, form.shouldPropertyBePopulatedInForm(prefix + "x", request));
		}
		// a field the document's restrictions make read-only is left to KNS's editable-property check
		MaintenanceDocumentRestrictionsBase restrictions = new MaintenanceDocumentRestrictionsBase();
		restrictions.addReadOnlyField("advisor");
		form.setAuthorizations(restrictions);
		// The read-only advisor is refused while title is still accepted.
		assertFalse(form.shouldPropertyBePopulatedInForm("document.newMaintainableObject.advisor", request));
		assertTrue(form.shouldPropertyBePopulatedInForm("document.newMaintainableObject.title", request));
		// Struts creates the plug-in's actions by class name
		org.apache.struts.util.RequestUtils.applicationInstance("edu.nornedor.cynergy.web.struts.action.CynergyKualiMaintenanceDocumentAction");
		// applicationInstance loads and instantiates each class, so each must be on the class path
		// with a public no-argument constructor or the test fails.
		org.apache.struts.util.RequestUtils.applicationInstance("edu.nornedor.cynergy.web.struts.action.CynergyKualiTransactionalDocumentActionBase");
	}

	/** The business object of the thesis maintenance document. */
	public static class Thesis extends PersistableBusinessObjectBase {
		/**
		 * Filled from the request parameters document.newMaintainableObject.title and
		 * document.newMaintainableObject.advisor through the bean accessors below.
		 */
		private String title;
		private String advisor;

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getAdvisor() {
			return advisor;
		}

		public void setAdvisor(String advisor) {
			this.advisor = advisor;
		}
	}

	@Test
	public void qualifierAdviceRemovesDuplicateQualifiers() {
		// There are three members with one duplicate, so the advice must reduce the resolved
		// qualifiers to two distinct maps.
		final List<Map<String, String>> members = Arrays.asList(qualifier("IT", "MATH"), qualifier("IT", "PHYS"), qualifier("IT", "MATH"));
		// A dynamic proxy answers getCommitteeMembers with the list and every other method with
		// null.
		ThesisDocument document = (ThesisDocument) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ThesisDocument.class }, new java.lang.reflect.InvocationHandler() {
					public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) {
						return method.getName().equals("getCommitteeMembers") ? members : null;
					}
				});
		RoutingTypeDefinition routing = new RoutingTypeDefinition();
		// Each member's campusCode and departmentCode form one qualifier, read through the
		// collection path committeeMembers.
		routing.setRoutingAttributes(Arrays.asList(attribute("campusCode"), attribute("departmentCode")));
		DocumentCollectionPath committee = new DocumentCollectionPath();
		committee.setCollectionPath("committeeMembers");
		committee.setDocumentValues(Arrays.asList("campusCode", "departmentCode"));
		DocumentValuePathGroup group = new DocumentValuePathGroup();
		group.setDocumentCollectionPath(committee);
		routing.setDocumentValuePathGroups(Arrays.asList(group));
		List<Map<String, String>> qualifiers = KNSServiceLocator.getWorkflowAttributePropertyResolutionService().resolveRoutingTypeQualifiers(document, routing);
		assertEquals(2, qualifiers.size());
		// Compared as sets because the order of the result is not asserted.
		assertEquals(new HashSet<Map<String, String>>(members), new HashSet<Map<String, String>>(qualifiers));
		// other methods' results pass through untouched, duplicates and all
		assertEquals(members, KNSServiceLocator.getWorkflowAttributePropertyResolutionService().getPropertyByPath(document, "committeeMembers"));
	}

	/** A document with a committee, whose members' campus and department qualify its routing. */
	public interface ThesisDocument extends org.kuali.rice.krad.document.Document {
		/**
		 * The path committeeMembers is resolved through this getter by bean naming.
		 */
		List<Map<String, String>> getCommitteeMembers();
	}

	@Test
	public void ojbConversionsReadBackWhatTheyWrite() throws Exception {
		BidiMap map = new DualHashBidiMap();
		map.put("inbox", "q1");
		map.put("outbox", "q2");
		map.put("errors", "q3");
		FieldConversion bidi = new CynergyOjbCharBidiMapConversion();
		// The three-entry BidiMap must read back equal to itself, and an empty map is written as
		// the empty string.
		assertEquals(map, bidi.sqlToJava(bidi.javaToSql(map)));
		assertEquals("", bidi.javaToSql(new DualHashBidiMap()));
		FieldConversion credentials = new CynergyOjbCharCredentialsTypeConversion();
		// Every CredentialsType constant must survive a write and a read.
		for (CredentialsType type : CredentialsType.values()) {
			assertEquals(type, credentials.sqlToJava(credentials.javaToSql(type)));
		}
		FieldConversion url = new CynergyOjbCharUrlConversion();
		URL endpoint = new URL("https://127.0.0.1:8443/kr/remoting/serviceBus?wsdl");
		assertEquals(endpoint, url.sqlToJava(url.javaToSql(endpoint)));
		for (FieldConversion conversion : new FieldConversion[] { bidi, credentials, url }) {
			// A blank column value reads back as null for each conversion.
			assertNull(conversion.sqlToJava(" "));
		}
		// Text that matches no value must throw a RuntimeException rather than read as null.
		for (Object[] unreadable : new Object[][] { { credentials, "PASSWORD" }, { url, "no scheme" } }) {
			try {
				((FieldConversion) unreadable[0]).sqlToJava(unreadable[1]);
				fail("read " + unreadable[1]);
			} catch (RuntimeException expected) {
			}
		}
	}

	@Test
	public void dataDictionaryOverrideAddsTheNamespacePackages() throws Exception {
		DataDictionaryServiceImpl dataDictionary = GlobalResourceLoader.getService("dataDictionaryService");
		List<String> files = dataDictionary.getDataDictionary().getModuleDictionaryFiles().get("CYNERGY");
		// The override registers exactly one dictionary file for the namespace, and it lies under
		// the configured package.
		assertEquals(1, files.size());
		assertTrue(files.get(0), files.get(0).endsWith("edu/nornedor/cynergy/dd/CynergyThesis.xml"));

		List<String> packages = Arrays.asList("classpath:edu/nornedor/cynergy/dd");
		// Each row leaves out one required property: no dictionary service (start leaves a null
		// unset), a blank namespace code, or an empty package list. Each must stop the bean's
		// start-up with IllegalStateException.
		Object[][] incomplete = { { null, "CYNERGY", packages }, { new DataDictionaryServiceImpl(), " ", packages },
				{ new DataDictionaryServiceImpl(), "CYNERGY", new ArrayList<String>() } };
		for (Object[] properties : incomplete) {
			expectStartFailure(IllegalStateException.class, CynergyDDOverrideUtil.class, "dataDictionaryService", properties[0], "namespaceCode",
					properties[1], "dataDictionaryPackages", properties[2], "performOverride", true);
		}
	}

	@Test
	public void parameterSetterCreatesAndUpdatesOnlyWhatDiffers() throws Exception {
		ParameterService parameters = GlobalResourceLoader.getService("parameterService");
		// Seeds four parameters, three under the module's application and OTHERAPP under another.
		parameters.createParameter(parameter("CYNERGY", "SAME", "Y", "CONFG", "kept"));
		parameters.createParameter(parameter("CYNERGY", "CHANGED", "N", "CONFG", "old"));
		parameters.createParameter(parameter("CYNERGY", "RETYPED", "Y", "CONFG", "old"));
		parameters.createParameter(parameter("KUALI", "OTHERAPP", "X", "CONFG", "theirs"));
		Map<String, String> values = new LinkedHashMap<String, String>();
		Map<String, String> descriptions = new HashMap<String, String>();
		// Each setting is a name, a type and a value. SAME matches exactly, CHANGED differs in
		// value, RETYPED differs in type, OTHERAPP exists only under the other application, and
		// NEW is absent.
		for (String[] setting : new String[][] { { "SAME", "CONFG", "Y" }, { "CHANGED", "CONFG", "Y" }, { "RETYPED", "AUTH", "Y" },
				{ "OTHERAPP", "CONFG", "Z" }, { "NEW", "CONFG", "W" } }) {
			// Setter keys take the form namespace;component;type;name.
			String key = "KR-NS;All;" + setting[1] + ";" + setting[0];
			values.put(key, setting[2]);
			descriptions.put(key, "set by Cynergy");
		}
		start(CynergyParameterSetterUtil.class, "parameterService", parameters, "parametersToUpdate", values, "parameterDescriptions", descriptions);

		Map<String, Parameter> all = GlobalResourceLoader.<ParameterStandIn> getService("parameterStandIn").all();
		// The four seeded parameters plus the created OTHERAPP and NEW make six. SAME keeps its
		// old description because nothing differed, while CHANGED takes both the new value and the
		// new description.
		assertEquals(6, all.size());
		assertEquals("kept", all.get("CYNERGY|KR-NS|All|SAME").getDescription());
		assertEquals("Y", all.get("CYNERGY|KR-NS|All|CHANGED").getValue());
		assertEquals("set by Cynergy", all.get("CYNERGY|KR-NS|All|CHANGED").getDescription());
		assertEquals("AUTH", all.get("CYNERGY|KR-NS|All|RETYPED").getParameterType().getCode());
		// The other application's OTHERAPP is left as it was, and a separate one with value Z is
		// created for this module.
		assertEquals("X", all.get("KUALI|KR-NS|All|OTHERAPP").getValue());
		assertEquals("Z", all.get("CYNERGY|KR-NS|All|OTHERAPP").getValue());
		// A created parameter is expected to use the ALLOW evaluation operator.
		assertEquals(EvaluationOperator.ALLOW, all.get("CYNERGY|KR-NS|All|NEW").getEvaluationOperator());

		// A key with three parts instead of four must fail start-up.
		expectStartFailure(RuntimeException.class, CynergyParameterSetterUtil.class, "parameterService", parameters, "parametersToUpdate",
				java.util.Collections.singletonMap("KR-NS;All;NEW", "W"), "parameterDescriptions", descriptions);
		// A key that has no entry in the description map must fail start-up too.
		expectStartFailure(RuntimeException.class, CynergyParameterSetterUtil.class, "parameterService", parameters, "parametersToUpdate",
				java.util.Collections.singletonMap("KR-NS;All;CONFG;NEW", "W"), "parameterDescriptions",
				java.util.Collections.singletonMap("KR-NS;All;CONFG;OTHER", "set by Cynergy"));
	}

	@Test
	public void sentinelLogsItsFactoryAndClassLoaderOnce() {
		// Exactly one message, from host start-up. The static list makes this hold in any test
		// order, as long as nothing else logs to the sentinel logger.
		assertEquals(1, sentinelLog.size());
		assertTrue(sentinelLog.get(0), sentinelLog.get(0).startsWith("loaded in factory:\n") && sentinelLog.get(0).contains("classloader:\n"));
	}

	@Test
	public void compatibilityUtilsFindTheRegisteredConfigurationService() {
		// Must be the very instance the resource loader holds.
		assertSame(GlobalResourceLoader.getService("kualiConfigurationService"), CynergyCompatibilityUtils.getKualiConfigurationService());
		assertEquals("CYNERGY", CynergyCompatibilityUtils.getKualiConfigurationService().getPropertyValueAsString("application.id"));
	}

	@Test
	public void compositeClassLoaderAsksTheNewestAddedLoaderFirst() throws Exception {
		ClassLoader first = loaderWith("one");
		ClassLoader second = loaderWith("two");
		CompositeClassLoader composite = new CompositeClassLoader(null);
		// Each loader defines its own extra.Only, so the loader of the returned class shows which
		// one answered.
		composite.add(first);
		assertSame(first, composite.loadClass("extra.Only").getClassLoader());
		composite.add(second);
		// After second is added it wins over first, so the newest loader is asked first.
		assertSame(second, composite.loadClass("extra.Only").getClassLoader());
		// Platform classes still resolve through the composite.
		assertSame(String.class, composite.loadClass("java.lang.String"));
		try {
			composite.loadClass("extra.Nobody");
			fail("found a class no loader has");
		} catch (ClassNotFoundException expected) {
		}
	}

	/**
	 * Compiles a one-class source into a new temporary directory and returns a loader over it with
	 * a null parent, so extra.Only comes from that directory and not from the test's own class
	 * path.
	 */
	private static ClassLoader loaderWith(String name) throws Exception {
		File dir = Files.createTempDirectory(name).toFile();
		File source = new File(dir, "extra/Only.java");
		source.getParentFile().mkdirs();
		Files.write(source.toPath(), "package extra; public class Only { }".getBytes("ASCII"));
		// The system compiler exists only on a JDK, and run returns 0 on success.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, source.getPath()));
		return new URLClassLoader(new URL[] { dir.toURI().toURL() }, null);
	}

	private static Parameter parameter(String application, String name, String value, String type, String description) {
		// Namespace KR-NS and component All match the keys the setter test uses.
		Parameter.Builder builder = Parameter.Builder.create(application, "KR-NS", "All", name, ParameterType.Builder.create(type));
		builder.setValue(value);
		builder.setDescription(description);
		return builder.build();
	}

	private static RoutingAttribute attribute(String name) {
		RoutingAttribute attribute = new RoutingAttribute();
		attribute.setQualificationAttributeName(name);
		return attribute;
	}

	private static Map<String, String> qualifier(String campus, String department) {
		Map<String, String> qualifier = new HashMap<String, String>();
		qualifier.put("campusCode", campus);
		qualifier.put("departmentCode", department);
		return qualifier;
	}

	/** A real Spring context with one bean of the class and the given properties. */
	private static void start(Class<?> beanClass, Object... namesAndValues) {
		GenericApplicationContext context = new GenericApplicationContext();
		BeanDefinitionBuilder bean = BeanDefinitionBuilder.genericBeanDefinition(beanClass);
		// namesAndValues alternate property name and value, so its length must be even. A null
		// value leaves the property unset rather than setting it to null.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			if (namesAndValues[i + 1] != null) {
				bean.addPropertyValue((String) namesAndValues[i], namesAndValues[i + 1]);
			}
		}
		context.registerBeanDefinition("helper", bean.getBeanDefinition());
		// refresh creates and initialises the bean, which is where the helper classes do their
		// work or throw; close then destroys it.
		context.refresh();
		context.close();
	}

	private static void expectStartFailure(Class<? extends Exception> type, Class<?> beanClass, Object... namesAndValues) {
		try {
			start(beanClass, namesAndValues);
			fail("the context started");
		} catch (org.springframework.beans.factory.BeanCreationException e) {
			// Spring wraps the failure in BeanCreationException. The root cause's class must equal
			// the expected type exactly, so a subclass does not pass.
			assertEquals(type, e.getMostSpecificCause().getClass());
		}
	}
}
