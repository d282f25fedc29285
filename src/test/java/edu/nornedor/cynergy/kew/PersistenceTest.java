/*
 * Seeds KEW and KRNS tables by JDBC through riceDataSource, then checks the Cynergy persistence
 * beans against those rows. The route node and action taken services from KEWServiceLocator are
 * cast to the Cynergy bulk interfaces, so the loaded beans must supply implementations of both.
 * Their DAOs are called inside a Spring transaction via inTransaction. Named searches, last login
 * time and attachment lookups go through their own service or DAO. The seeded rows are inserted
 * once and shared by all tests, and two tests add user option rows of their own.
 */
package edu.nornedor.cynergy.kew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.junit.BeforeClass;
import org.junit.Test;
import org.kuali.rice.core.api.resourceloader.GlobalResourceLoader;
import org.kuali.rice.kew.api.action.ActionType;
import org.kuali.rice.kew.api.document.search.DocumentSearchCriteria;
import org.kuali.rice.kew.docsearch.DocumentSearchInternalUtils;
import org.kuali.rice.kew.service.KEWServiceLocator;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

import edu.nornedor.cynergy.kew.actiontaken.dao.BulkActionDateActionTakenDAO;
import edu.nornedor.cynergy.kew.actiontaken.service.BulkActionDateActionTakenService;
import edu.nornedor.cynergy.kew.dao.LastLoginTimeDAO;
import edu.nornedor.cynergy.kew.engine.node.dao.BulkCurrentNodeNameRouteNodeDAO;
import edu.nornedor.cynergy.kew.engine.node.service.BulkCurrentNodeNameRouteNodeService;
import edu.nornedor.cynergy.krad.dao.CynergyAttachmentDao;
import standin.RiceHost;

public class PersistenceTest {

	/**
	 * Plain JDBC on the same data source the services use, for seeding and for counting rows.
	 */
	private static JdbcTemplate db;

	@BeforeClass
	public static void startHost() throws Exception {
		RiceHost.start(new Properties(), "classpath:standin/persistence-host-beans.xml",
				"classpath:edu/nornedor/cynergy/config/CynergySpringBeans.xml");
		db = new JdbcTemplate(GlobalResourceLoader.<DataSource> getService("riceDataSource"));
		// Node ids 1 to 4 give the names the route node assertions expect, all of one node type.
		for (String[] node : new String[][] { { "1", "Start" }, { "2", "Review" }, { "3", "Approve" }, { "4", "Finish" } }) {
			db.update("INSERT INTO KREW_RTE_NODE_T (RTE_NODE_ID, NM, TYP) VALUES (?, ?, ?)", node[0], node[1], "org.kuali.rice.kew.engine.node.RequestsNode");
		}
		// instance, document, node, active, complete; doc 100 moved on to Review, doc 200 is split
		// between Review and Approve, doc 300 ended at Finish
		Object[][] instances = { { "11", "100", "1", 0, 1 }, { "12", "100", "2", 1, 0 }, { "21", "200", "2", 1, 0 },
				{ "22", "200", "3", 1, 0 }, { "31", "300", "1", 0, 1 }, { "32", "300", "4", 0, 1 } };
		// Document 300 has no active instance, so its current name has to come from a terminal
		// instance.
		for (Object[] instance : instances) {
			db.update("INSERT INTO KREW_RTE_NODE_INSTN_T (RTE_NODE_INSTN_ID, DOC_HDR_ID, RTE_NODE_ID, ACTV_IND, CMPLT_IND) VALUES (?, ?, ?, ?, ?)", instance);
		}
		// The links give 11 and 31 a successor. That leaves 12, 21, 22 and 32 without one, and of
		// those only 32 is inactive.
		db.update("INSERT INTO KREW_RTE_NODE_INSTN_LNK_T (FROM_RTE_NODE_INSTN_ID, TO_RTE_NODE_INSTN_ID) VALUES (?, ?)", "11", "12");
		db.update("INSERT INTO KREW_RTE_NODE_INSTN_LNK_T (FROM_RTE_NODE_INSTN_ID, TO_RTE_NODE_INSTN_ID) VALUES (?, ?)", "31", "32");
		// action taken id, document, action, date, current
		Object[][] actions = { { "1", "100", "A", "2026-01-05 10:00:00", 1 }, { "2", "100", "A", "2026-01-07 09:30:00", 1 },
				{ "3", "100", "A", "2026-01-09 08:00:00", 0 }, { "4", "100", "K", "2026-01-10 08:00:00", 1 },
				{ "5", "200", "A", "2026-02-01 12:00:00", 1 }, { "6", "300", "F", "2026-02-02 12:00:00", 1 } };
		// One principal and version 1 for every action. Action 3 is the newest approval on
		// document 100 but is not current, and action 4 is an acknowledgement.
		for (Object[] action : actions) {
			db.update("INSERT INTO KREW_ACTN_TKN_T (ACTN_TKN_ID, DOC_HDR_ID, PRNCPL_ID, ACTN_CD, ACTN_DT, DOC_VER_NBR, CUR_IND) VALUES (?, ?, ?, ?, ?, ?, ?)",
					action[0], action[1], "1001", action[2], Timestamp.valueOf((String) action[3]), 1, action[4]);
		}
		// The note type is inserted before the note that uses its code.
		db.update("INSERT INTO KRNS_NTE_TYP_T (NTE_TYP_CD, OBJ_ID, TYP_DESC_TXT) VALUES (?, ?, ?)", "BO", "nt-1", "Business object");
		db.update("INSERT INTO KRNS_NTE_T (NTE_ID, OBJ_ID, RMT_OBJ_ID, AUTH_PRNCPL_ID, POST_TS, NTE_TYP_CD, TXT) VALUES (?, ?, ?, ?, ?, ?, ?)",
				501, "n-501", "doc-100", "1001", Timestamp.valueOf("2026-01-05 10:00:00"), "BO", "see attached");
		// The attachment shares note id 501, which is how getAttachmentByNoteId finds it.
		db.update("INSERT INTO KRNS_ATT_T (NTE_ID, OBJ_ID, FILE_NM, ATT_ID, FILE_SZ, MIME_TYP) VALUES (?, ?, ?, ?, ?, ?)",
				501, "a-501", "thesis.pdf", "att-501", 2048, "application/pdf");
	}

	@Test
	public void currentRouteNodeNamesAreLookedUpInBulk() {
		BulkCurrentNodeNameRouteNodeService service = (BulkCurrentNodeNameRouteNodeService) KEWServiceLocator.getRouteNodeService();
		// Document 999 has no instances and is left out, hence three entries.
		Map<String, String> names = service.getCurrentNodeNamesForDocuments(Arrays.asList("100", "200", "300", "999"));
		assertEquals(3, names.size());
		assertEquals("Review", names.get("100"));
		// Document 200 has two active instances, and their names come back joined by commas in no
		// fixed order, hence the sort.
		assertEquals(Arrays.asList("Approve", "Review"), sorted(names.get("200").split(",")));
		assertEquals("Finish", names.get("300"));

		final BulkCurrentNodeNameRouteNodeDAO dao = KEWServiceLocator.getBean("enRouteNodeDAO");
		inTransaction(new Runnable() {
			public void run() {
				// For 100, instance 12 is active, so current and active both give Review. Terminal
				// is empty because the one instance without a successor is still active.
				assertEquals(Arrays.asList("Review"), dao.getCurrentRouteNodeNames("100"));
				assertEquals(Arrays.asList("Review"), dao.getActiveRouteNodeNames("100"));
				assertEquals(Collections.emptyList(), dao.getTerminalRouteNodeNames("100"));
				// For 300 nothing is active, so the current name falls back to the terminal
				// instance 32, Finish. Start is excluded because it links on to 32.
				assertEquals(Arrays.asList("Finish"), dao.getCurrentRouteNodeNames("300"));
				assertEquals(Collections.emptyList(), dao.getActiveRouteNodeNames("300"));
				assertEquals(Arrays.asList("Finish"), dao.getTerminalRouteNodeNames("300"));
			}
		});
	}

	@Test
	public void lastApprovalDateIsTheNewestCurrentApproval() {
		BulkActionDateActionTakenService service = (BulkActionDateActionTakenService) KEWServiceLocator.getActionTakenService();
		// Document 300 has no approval and is absent.
		Map<String, Timestamp> dates = service.getLastApprovedDates(Arrays.asList("100", "200", "300"));
		assertEquals(2, dates.size());
		// This is action 2's time, not action 3's, because action 3 is not current; the later
		// acknowledgement doesn't count as an approval.
		assertEquals(Timestamp.valueOf("2026-01-07 09:30:00"), dates.get("100"));
		assertEquals(Timestamp.valueOf("2026-02-01 12:00:00"), dates.get("200"));
		// An empty id list gives an empty map.
		assertTrue(service.getLastApprovedDates(Collections.<String> emptyList()).isEmpty());

		final BulkActionDateActionTakenDAO dao = KEWServiceLocator.getBean("enActionTakenDAO");
		inTransaction(new Runnable() {
			public void run() {
				assertEquals(Timestamp.valueOf("2026-01-07 09:30:00"), dao.getLastActionTakenDate("100", ActionType.APPROVE));
				// The DAO filters by action type, so the acknowledgement, action 4, is the newest
				// of its type.
				assertEquals(Timestamp.valueOf("2026-01-10 08:00:00"), dao.getLastActionTakenDate("100", ActionType.ACKNOWLEDGE));
			}
		});
	}

	@Test
	public void namedAndLastSearchesAreFoundByTheirNames() throws Exception {
		DocumentSearchCriteria.Builder criteria = DocumentSearchCriteria.Builder.create();
		criteria.setDocumentTypeName("GSCRequest");
		criteria.setTitle("thesis*");
		// Saved under the full DocSearch.NamedSearch. key as marshalled criteria.
		KEWServiceLocator.getUserOptionsService().save("1001", "DocSearch.NamedSearch.Mine",
				DocumentSearchInternalUtils.marshalDocumentSearchCriteria(criteria.build()));

		// A lookup by the bare name finds the prefixed key, and the next assertion shows the full
		// key works too.
		DocumentSearchCriteria found = KEWServiceLocator.getDocumentSearchService().getNamedSearchCriteria("1001", "Mine");
		assertEquals("GSCRequest", found.getDocumentTypeName());
		assertEquals("thesis*", found.getTitle());
		assertEquals("GSCRequest", KEWServiceLocator.getDocumentSearchService()
				.getNamedSearchCriteria("1001", "DocSearch.NamedSearch.Mine").getDocumentTypeName());
		// No option saved under that name, so null.
		assertNull(KEWServiceLocator.getDocumentSearchService().getNamedSearchCriteria("1001", "Theirs"));

		criteria.setTitle("defense*");
		// Last searches are stored under their own prefix and are looked up here by the full key.
		KEWServiceLocator.getUserOptionsService().save("1001", "DocSearch.LastSearch.Holding0",
				DocumentSearchInternalUtils.marshalDocumentSearchCriteria(criteria.build()));
		assertEquals("defense*", KEWServiceLocator.getDocumentSearchService().getNamedSearchCriteria("1001", "DocSearch.LastSearch.Holding0").getTitle());
	}

	@Test
	public void lastLoginTimeIsInsertedThenUpdated() throws Exception {
		LastLoginTimeDAO dao = GlobalResourceLoader.getService("lastLoginTimeDao");
		// The first call inserts the option; a return of ERROR fails the test.
		String first = dao.updateLastLoginTime("1002");
		assertNotEquals("ERROR", first);
		Date stored = dao.getLastLoginTime("1002");
		// The returned string equals the stored date formatted by DateTimeService.
		assertEquals(first, org.kuali.rice.core.api.CoreApiServiceLocator.getDateTimeService().toDateTimeString(stored));
		// Over a second passes, so the new time is later even if it is stored at whole-second
		// precision.
		Thread.sleep(1100);
		dao.updateLastLoginTime("1002");
		assertTrue(dao.getLastLoginTime("1002").after(stored));
		// Still one row for the principal and option, so the second call updated the row and did
		// not insert another.
		assertEquals(Integer.valueOf(1), db.queryForObject("SELECT COUNT(*) FROM KREW_USR_OPTN_T WHERE PRNCPL_ID = ? AND PRSN_OPTN_ID = ?",
				Integer.class, "1002", "LAST_LOGIN_TIME"));
		// A principal with no stored option gives null.
		assertNull(dao.getLastLoginTime("9999"));
	}

	@Test
	public void attachmentsAreFoundByNoteAndByAttachmentId() {
		CynergyAttachmentDao dao = GlobalResourceLoader.getService("attachmentDao");
		// Note 501 and attachment att-501 name the same seeded row, and ids that were not seeded
		// give null.
		assertEquals("thesis.pdf", dao.getAttachmentByNoteId(501L).getAttachmentFileName());
		assertEquals(Long.valueOf(501), dao.getAttachmentByAttachmentId("att-501").getNoteIdentifier());
		assertNull(dao.getAttachmentByNoteId(502L));
		assertNull(dao.getAttachmentByAttachmentId("att-502"));
	}

	/** DAO calls run inside a transaction, as Rice's transactional services make them. */
	private static void inTransaction(final Runnable work) {
		// Runs the work in a transaction from the transactionTemplate bean; an assertion error
		// thrown inside rolls it back and still propagates.
		GlobalResourceLoader.<TransactionTemplate> getService("transactionTemplate").execute(new TransactionCallbackWithoutResult() {
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				work.run();
			}
		});
	}

	/**
	 * Sorts the array in place and wraps it, so a comparison doesn't depend on the order the names
	 * came back in.
	 */
	private static java.util.List<String> sorted(String[] values) {
		Arrays.sort(values);
		return Arrays.asList(values);
	}
}
