/*
 * Holds one alert: its creation time in epoch milliseconds, a key, a component and custom
 * properties. The constructor is package-private, so alerts come from create(), and the properties
 * map is null when the builder set none.
 */
package eu.prideno.common.alerts;

import java.util.Map;

public class Alert {
  public static AlertBuilder create () {
    return new AlertBuilder();
  }

  private final long created;
  private final String key;
  private final String component;
  private final Map<String,Object> customProperties;

  Alert (final long created, final String key, final String component, final Map<String,Object> customProperties) {
    this.created = created;
    this.key = key;
    this.component = component;
    this.customProperties = customProperties;
  }

  public long getCreated () {
    return created;
  }

  public String getKey () {
    return key;
  }

  public String getComponent () {
    return component;
  }

  public Map<String, Object> getCustomProperties () {
    return customProperties;
  }
}
