package edu.nornedor.cit.jaas;

/**
 * Similar to @see edu.nornedor.cit.jaas.AppConfiguration, but can be
 * constructed from a single-line (@see String) representation, along with
 * multiple lines for each constituent @see AppConfigurationEntry.
 * 
 */
public class AppConfigurationText extends AppConfiguration {
  public AppConfigurationText(String config) {
    // Expects the "name { entry lines };" form. The parsed entries array is shared with this
    // object, not copied.
    this(JAASConfigurationUtil.parseAppConfiguration(config));
  }

  protected AppConfigurationText(AppConfiguration config) {
    super(config.getApplicationName(), config.getAppConfigurationEntries());
  }
}
