package edu.nornedor.cit.jaas;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

/**
 * A Configuration implementation backed by a map of application name ->
 * AppConfiguration, looked up by name. Users can add to this map at runtime.
 * 
 */
public class DirectLoginConfiguration extends Configuration {
  private Map<String, AppConfiguration> configs = new HashMap<String, AppConfiguration>();

  public DirectLoginConfiguration() {
  }

  public  DirectLoginConfiguration(AppConfiguration config) {
    configs.put(config.getApplicationName(), config);
  }

  public DirectLoginConfiguration(Collection<AppConfiguration> configs) {
    for (AppConfiguration config : configs) {
      this.configs.put(config.getApplicationName(), config);
    }
  }

  public Collection<AppConfiguration> getAppConfigurations() {
    // A live view of the map. Later adds and replacements show through it.
    return configs.values();
  }

  /**
   * Adds an AppConfiguration to the map. This replaces any prior AppConfiguration
   * with the same name.
   * @param config
   * @return this (good for chaining)
   */
  public DirectLoginConfiguration addAppConfiguration(AppConfiguration config) {
    configs.put(config.getApplicationName(), config);
    return this;
  }

  @Override
  public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
      // Names are matched exactly. An unknown name returns null, which LoginContext treats as
      // having no entry for that application.
      AppConfiguration config = configs.get(name);
      if (config == null) {
          return null;
      }
      return config.getAppConfigurationEntries();
  }

  /**
   * Nothing to reload, since entries exist only in the in-memory map.
   */
  public void refresh() {
  }
}
