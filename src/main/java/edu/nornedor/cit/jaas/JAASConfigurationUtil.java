package edu.nornedor.cit.jaas;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;

import org.apache.commons.lang.StringUtils;

/**
 * JAASConfigurationUtil offers utility methods for parsing AppConfigurationEntry
 * from a single line of a config file, skipping blank lines. It also can parse
 * multiple lines into an (application-named) AppConfiguration 
 */
public class JAASConfigurationUtil {
  /**
   * Parses an @see AppConfigurationEntry from a single line of a JAAS config
   * file. Returns null if it is a blank line.
   * 
   * @param line
   * @return the parsed entry, or null for a blank line
   */
  public static AppConfigurationEntry parseAppConfigurationEntry(String line) {
    // A whitespace-only line gives null, and callers skip it. A null line throws.
    if (line.trim().length() == 0) {
      return null;
    }
    // Tokens are separated by whitespace outside double quotes: module class, control flag, then
    // name=value options, after the statement's terminating semicolon is stripped. For example,
    // "Mod required a=\"b c\";" gives [Mod, required, a="b c"].
    String[] parts = StringUtils.removeEnd(line.trim(), ";").split("\\s+(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
    String className = parts[0];
    String flag = parts[1];
    // LinkedHashMap keeps options in written order, which toString reproduces. A repeated name
    // keeps its last value.
    Map<String, String> options = new LinkedHashMap<String, String>();
    for (int i = 2; i < parts.length; i++) {
      String option = parts[i];
      // The limit of 2 keeps any later '=' inside the value. An option with no '=' throws
      // ArrayIndexOutOfBoundsException.
      String[] optparts = option.split("=", 2);
      String optName = optparts[0];
      String optVal = optparts[1];
      // Removes surrounding double quotes and collapses doubled quotes, so "a""b" in quotes
      // becomes a"b.
      if (optVal.length() > 1 && optVal.startsWith("\"") && optVal.endsWith("\"")) {
        optVal = StringUtils.replace(optVal.substring(1, optVal.length() - 1), "\"\"", "\"");
      }
      options.put(optName, optVal);
    }
    return new AppConfigurationEntry(className, parseFlag(flag), options);
  }

  private static AppConfigurationEntry.LoginModuleControlFlag parseFlag(String flag) {
    // Matching is case-insensitive, so REQUIRED and Required both work.
    flag = flag.toLowerCase();
    if ("optional".equals(flag)) {
      return AppConfigurationEntry.LoginModuleControlFlag.OPTIONAL;
    } else if ("required".equals(flag)) {
      return AppConfigurationEntry.LoginModuleControlFlag.REQUIRED;
    } else if ("requisite".equals(flag)) {
      return AppConfigurationEntry.LoginModuleControlFlag.REQUISITE;
    } else if ("sufficient".equals(flag)) {
      return AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT;
    }
    throw new RuntimeException("Unknown login module control flag: '" + flag + "'");
  }

  public static AppConfiguration parseAppConfiguration(String cfgString) {
    // Splits on braces, so "app { ... };" gives "app ", the body, and ";". A missing brace makes
    // parts[1] throw, and braces inside option values would break the split.
    String[] parts = cfgString.split("[{}]");
    String name = parts[0].trim();
    // Runs of CR and LF act as a single separator. Lines that are left blank are dropped as null
    // entries.
    String[] lines = parts[1].split("[\\r\\n]+");
    ArrayList<AppConfigurationEntry> modules = new ArrayList<AppConfigurationEntry>();
    for (String line : lines) {
      AppConfigurationEntry entry = JAASConfigurationUtil.parseAppConfigurationEntry(line);
      if (entry != null) {
        modules.add(entry);
      }
    }
    return new AppConfiguration(name, modules);
  }
}
