package edu.nornedor.cit.jaas;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;

import org.apache.commons.lang.StringUtils;

/**
 * Instances of this class can be used to represent the elements in s JAAS
 * configuration file. These are indexed by name by the @see
 * javax.security.auth.login.Configuration class.
 * 
 */
public class AppConfiguration {
  /**
   * The key under which Configuration lookups find these entries.
   */
  private String name;
  /**
   * Null until entries are set or added. The array is stored and returned as-is, not copied.
   */
  private AppConfigurationEntry[] entries;

  public AppConfiguration(String name) {
    this.name = name;
  }

  public AppConfiguration(String name, AppConfigurationEntry[] entries) {
    this.name = name;
    this.entries = entries;
  }

  public AppConfiguration(String name, List<AppConfigurationEntry> entries) {
    this.name = name;
    // Copies the list into a new array, so later changes to the list are not reflected here.
    this.entries = entries.toArray(new AppConfigurationEntry[entries.size()]);
  }

  /**
   * Adds an @see AppConfigurationEntry to the configuration.
   * 
   * @param entry
   * @return this
   */
  public AppConfiguration add(AppConfigurationEntry entry) {
    // Builds a new array on every add, so an array returned earlier by getAppConfigurationEntries
    // keeps its old contents.
    List<AppConfigurationEntry> l;
    if (entries == null) {
      l = new ArrayList<AppConfigurationEntry>(1);
    } else {
      l = new ArrayList<AppConfigurationEntry>(Arrays.asList(entries));
    }
    l.add(entry);
    entries = l.toArray(new AppConfigurationEntry[0]);
    return this;
  }

  public AppConfigurationEntry[] getAppConfigurationEntries() {
    return entries;
  }

  public void setAppConfigurationEntries(AppConfigurationEntry[] entries) {
    this.entries = entries;
  }

  public String getApplicationName() {
    return name;
  }

  /**
   * Outputs this configuration as a string, which also represents how it might
   * be represented in a JAAS config file
   */
  public String toString() {
    // Produces the JAAS file layout, for example "app {\r\nMod required a=b;\r\n};". Entries must
    // be non-null here. The flag's toString is "LoginModuleControlFlag: required", so only its
    // last word is written.
    StringBuilder builder = new StringBuilder(name);
    builder.append(" {\r\n");
    for (AppConfigurationEntry entry : entries) {
      builder.append(entry.getLoginModuleName());
      builder.append(" ").append(StringUtils.substringAfterLast(entry.getControlFlag().toString(), " "));
      for (Map.Entry<String, ?> option : entry.getOptions().entrySet()) {
        builder.append(" ").append(option.getKey());
        builder.append("=").append(option.getValue());
      }
      builder.append(";\r\n");
    }
    builder.append("};");
    return builder.toString();
  }
}
