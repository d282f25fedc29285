/*
 * Declares storage of a principal's last login time: record the current time and read it back.
 */
package edu.nornedor.cynergy.kew.dao;

import java.util.Date;

public interface LastLoginTimeDAO {

	public abstract String updateLastLoginTime(final String principalId);

	public abstract Date getLastLoginTime(final String principalId);

}
