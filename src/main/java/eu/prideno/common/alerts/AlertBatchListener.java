/*
 * Receives a group of alerts gathered by one aggregator within its timeout.
 */
package eu.prideno.common.alerts;

import java.util.List;

public interface AlertBatchListener {
  void batch (List<Alert> alerts);
}
