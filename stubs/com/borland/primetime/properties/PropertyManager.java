/*
 * Stand-in for the host IDE's com.borland.primetime.properties.PropertyManager: where the product
 * is installed and where its settings live. Standalone, both come from system properties
 * (com.borland.primetime.installRoot, com.borland.primetime.settingsRoot); an unset one gives an
 * empty path, never null.
 */
package com.borland.primetime.properties;

import com.borland.primetime.vfs.Url;

public class PropertyManager {

  public static Url getInstallRootUrl() {
    return new Url("file", System.getProperty("com.borland.primetime.installRoot", ""));
  }

  public static Url getSettingsRootUrl() {
    return new Url("file", System.getProperty("com.borland.primetime.settingsRoot", ""));
  }
}
