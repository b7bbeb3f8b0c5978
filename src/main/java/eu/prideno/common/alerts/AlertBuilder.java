/*
 * Collects alert fields through chained setters and builds an Alert; the creation time is fixed
 * when the builder is made, not at build. Custom properties go into a TreeMap made on first use,
 * so they stay sorted by key.
 */
package eu.prideno.common.alerts;

import java.util.Map;
import java.util.TreeMap;

public class AlertBuilder {
  private final long created = System.currentTimeMillis();
  private String key;
  private String component;
  private Map<String,Object> customProperties;

  AlertBuilder () {

  }

  public AlertBuilder key (final String value) {
    this.key = value;
    return this;
  }

  public AlertBuilder component (final String value) {
    this.component = value;
    return this;
  }

  public AlertBuilder customProperty (final String key, final Object value) {
    if (this.customProperties == null) {
      this.customProperties = new TreeMap<>();
    }
    this.customProperties.put(key, value);
    return this;
  }

  public Alert build () {
    return new Alert(created, key, component, customProperties);
  }


}
