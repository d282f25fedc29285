/*
 * Keeps each principal's last login time as a text row in the user options table, under the option
 * id LAST_LOGIN_TIME, using plain JDBC on a data source supplied at construction. Recording tries
 * an UPDATE first and falls back to an INSERT when no row changed. Each statement runs on its own
 * connection, which is closed in a finally block. Reading fetches the stored text and parses it
 * through the Rice DateTimeService, which is looked up lazily.
 */
package edu.nornedor.cynergy.kew.dao.jdbc.impl;

import edu.nornedor.cynergy.kew.dao.LastLoginTimeDAO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Date;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.kuali.rice.core.api.CoreApiServiceLocator;
import org.kuali.rice.core.api.datetime.DateTimeService;

public class LastLoginTimeDaoJdbcImpl implements LastLoginTimeDAO {
	private static final Logger LOG = Logger.getLogger(LastLoginTimeDaoJdbcImpl.class);
	
	/**
	 * Stored in PRSN_OPTN_ID; together with the principal id it is the key that every statement
	 * filters or inserts on.
	 */
	private static final String LAST_LOGIN_TIME = "LAST_LOGIN_TIME";
	private static final String SETTER_SQL = "INSERT INTO KREW_USR_OPTN_T (PRSN_OPTN_ID, PRNCPL_ID, VAL, VER_NBR) VALUES (?, ?, TO_CHAR(?, 'MM/DD/YYYY HH24:MI:SS'), ?)";
	private static final String UPDATE_SQL = "UPDATE KREW_USR_OPTN_T SET VAL = TO_CHAR(?, 'MM/DD/YYYY HH24:MI:SS') WHERE PRSN_OPTN_ID = ? AND PRNCPL_ID = ?";
	private static final String GETTER_SQL = "SELECT VAL FROM KREW_USR_OPTN_T WHERE PRSN_OPTN_ID = ? AND PRNCPL_ID = ?";
	private static final String ERROR_RETURN_VALUE = "ERROR";	// unsuccessful updates will return this value
	
	private DateTimeService dateTimeService;
	
	/**
	 * Each method opens its own connection from this source and closes it before returning, so no
	 * connection is held between calls.
	 */
	private DataSource nonTxDataSource;

    public LastLoginTimeDaoJdbcImpl(DataSource nonTxDataSource) {
		this.nonTxDataSource = nonTxDataSource;
	}

	/**
	 * Stamps the current time and returns it formatted by DateTimeService, or ERROR when neither
	 * the update nor the insert changes a row. The update goes first because a row exists once a
	 * login has been recorded. A count of 0, including one caused by an SQL error in the update,
	 * triggers the insert.
	 */
	public String updateLastLoginTime(final String principalId){
        final Timestamp newLoginTime = getDateTimeService().getCurrentTimestamp();
        int returnValue = performUpdate(principalId, newLoginTime);
        if(returnValue > 0){
        	return getDateTimeService().toDateTimeString(newLoginTime);
        } else {
        	returnValue = performInsert(principalId, newLoginTime);
        	if(returnValue > 0){
        		return getDateTimeService().toDateTimeString(newLoginTime);
        	} else {
        		return ERROR_RETURN_VALUE;
        	}
        }
    }

	
	/**
	 * Rewrites the stored value for this principal and returns the affected row count, where 0
	 * means there is no row yet or the statement failed. The timestamp is bound first because it
	 * fills the SET clause, which comes ahead of the WHERE parameters.
	 */
	private int performUpdate(final String principalId, final Timestamp newLoginTime){
		PreparedStatement preparedStatement = null;
		Connection conn = null;
		int result = 0;
		try {
			conn = nonTxDataSource.getConnection();
			preparedStatement = conn.prepareStatement(UPDATE_SQL);
			preparedStatement.setTimestamp(1, newLoginTime);
			preparedStatement.setString(2, LAST_LOGIN_TIME);
			preparedStatement.setString(3, principalId);
			result = preparedStatement.executeUpdate();
		} catch (final SQLException e) {
			// error, just returning 0 will cause an insert to be performed
			LOG.warn("Could not update last login for user '" + principalId + "', will default to insertion due to error", e);
		} finally {
			if(preparedStatement != null){
				try {
					preparedStatement.close();
				} catch (final SQLException e) {
					LOG.warn("Could not close PreparedStatement", e);
				}
			}
			if(conn != null){
				try {
					conn.close();
				} catch (final SQLException e) {
					LOG.warn("Could not close Connection", e);
				}
			}
		}
		return result;
	}
	
	/**
	 * Creates the option row with version number 1 and returns the inserted row count, or 0 after
	 * logging an SQL error. Failures here are logged at error level because no fallback follows.
	 */
	private int performInsert(final String principalId, final Timestamp newLoginTime){
		PreparedStatement preparedStatement = null;
		Connection conn = null;
		int result = 0;
		try {
			conn = nonTxDataSource.getConnection();
			preparedStatement = conn.prepareStatement(SETTER_SQL);
			preparedStatement.setString(1, LAST_LOGIN_TIME);
			preparedStatement.setString(2, principalId);
			preparedStatement.setTimestamp(3, newLoginTime);
			preparedStatement.setInt(4, 1);
			result = preparedStatement.executeUpdate();
		} catch (final SQLException e) {
			LOG.error("Could not insert new last login for user '" + principalId + "'", e);
		} finally {
			if(preparedStatement != null){
				try {
					preparedStatement.close();
				} catch (final SQLException e) {
					LOG.warn("Could not close PreparedStatement", e);
				}
			}
			if(conn != null){
				try {
					conn.close();
				} catch (final SQLException e) {
					LOG.warn("Could not close Connection", e);
				}
			}
		}
		return result;
	}

	/**
	 * Returns the parsed last login time, or null when the query fails, no row exists, the stored
	 * text is blank or it cannot be parsed; each of these cases is logged.
	 */
	public Date getLastLoginTime(final String principalId) {
		PreparedStatement preparedStatement = null;
		Connection conn = null;
		ResultSet rs = null;
		String dateStr = null;
		try {
			conn = nonTxDataSource.getConnection();
			preparedStatement = conn.prepareStatement(GETTER_SQL);
			preparedStatement.setString(1, LAST_LOGIN_TIME);
			preparedStatement.setString(2, principalId);
			rs = preparedStatement.executeQuery();
			// Only the first matching row is read.
			if(rs.next()){
				dateStr = rs.getString(1);
			}
		} catch (final SQLException e) {
			LOG.error("Unable to search for LAST_LOGIN_TIME preference", e);
		} finally {
			if(rs != null){
				try {
					rs.close();
				} catch (final SQLException e) {
					LOG.error("Could not close ResultSet", e);
				}
			}
			if(preparedStatement != null){
				try {
					preparedStatement.close();
				} catch (final SQLException e) {
					LOG.error("Could not close PreparedStatement", e);
				}
			}
			if(conn != null){
				try {
					conn.close();
				} catch (final SQLException e) {
					LOG.error("Could not close Connection", e);
				}
			}
		}
		if(StringUtils.isNotBlank(dateStr)){
			Date lastLoginTime = null;
			try {
				lastLoginTime = getDateTimeService().convertToDateTime(dateStr);
			} catch (final ParseException e) {
				LOG.error("Last login datetime for user '" + principalId + "' has an invalid format", e);
			}
			// Still null here if parsing failed.
			return lastLoginTime;
		} else {
			LOG.warn("Could not find last login time for user '" + principalId + "'");
			return null;
		}
	}
	
	/**
	 * Fetches the DateTimeService from the Rice core service locator on first use and keeps it in
	 * the field for later calls.
	 */
	private DateTimeService getDateTimeService() {
	    if (dateTimeService == null) {
	      dateTimeService = CoreApiServiceLocator.getDateTimeService();
	    }
	    return dateTimeService;
	}
}
