package edu.nornedor.cit.jaas;

import javax.security.auth.login.AppConfigurationEntry;

/**
 * Similar to @see javax.security.auth.login.AppConfigurationEntry, but can be
 * constructed from a single-line (@see String) representation.
 * 
 */
public class AppConfigurationEntryText extends AppConfigurationEntry {
  public AppConfigurationEntryText(String line) {
    // A blank line makes the parser return null, which then fails with NullPointerException in the
    // protected constructor.
    this(JAASConfigurationUtil.parseAppConfigurationEntry(line));
  }

  protected AppConfigurationEntryText(AppConfigurationEntry entry) {
    super(entry.getLoginModuleName(), entry.getControlFlag(), entry.getOptions());
  }
}
