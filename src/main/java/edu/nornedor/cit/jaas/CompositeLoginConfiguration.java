package edu.nornedor.cit.jaas;

import java.util.ArrayList;
import java.util.List;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

/**
 * This merely delegates lookup of the AppConfigurationEntry arrays by looking
 * through its @see List<Configuration> in order, though it guarantees that all
 * Configurations will have their @see refresh() method called when its own
 * @see refresh() is called.
 * 
 */

public class CompositeLoginConfiguration extends Configuration {
  private List<Configuration> configs;

  public CompositeLoginConfiguration() {
    configs = new ArrayList<Configuration>(0);
  }

  public CompositeLoginConfiguration(Configuration first, Configuration second) {
    configs = new ArrayList<Configuration>(2);
    configs.add(first);
    configs.add(second);
  }

  public CompositeLoginConfiguration(List<Configuration> configs) {
    // The list is kept by reference, so later changes made by the caller affect lookups.
    this.configs = configs;
  }

  public List<Configuration> getConfigurations() {
    return configs;
  }

  public void setConfigurations(List<Configuration> configs) {
    this.configs = configs;
  }

  /**
   * Delegates are asked in list order, and the first non-null result wins, so earlier entries take
   * precedence. Returns null if nothing matches or configs is null.
   */
  public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
    if (configs != null) {
      for (Configuration config : configs) {
        AppConfigurationEntry[] entries = config.getAppConfigurationEntry(name);
        if (entries != null) {
          return entries;
        }
      }
    }
    return null;
  }

  public void refresh() {
    // refresh every delegate
    if (configs != null) {
      for (Configuration config : configs) {
        config.refresh();
      }
    }
  }
}
