/*
 * Receives each sent alert singly, as its own task on the alerting executor.
 */
package eu.prideno.common.alerts;

public interface AlertListener {
  void alertReceived (Alert alert);
}
