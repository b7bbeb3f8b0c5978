/*
 * Gathers alerts for one batch listener and hands them over in groups. The first alert submitted
 * while no flush is pending schedules flush on the given executor timeoutMs later, and alerts
 * arriving before then join that same batch. The alert list and the scheduled flag are guarded by
 * locking on the list.
 */
package eu.prideno.common.alerts;

import eu.prideno.common.logging.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AlertBatchAggregator {
  private final AlertBatchListener listener;
  private final long timeoutMs;
  private final List<Alert> uncommittedAlerts = new ArrayList<>();
  private boolean scheduled = false;

  public AlertBatchListener getListener () {
    return listener;
  }

  AlertBatchAggregator (final AlertBatchListener listener, final long timeoutMs) {
    this.listener = listener;
    this.timeoutMs = timeoutMs;
  }

  void submit (final Alert alert, final ScheduledExecutorService queue) {
    synchronized (uncommittedAlerts) {
      uncommittedAlerts.add(alert);
      if (!scheduled) {
        queue.schedule(this :: flush, timeoutMs, TimeUnit.MILLISECONDS);
        scheduled = true;
      }
    }
  }

  private void flush () {
    List<Alert> toSend = null;

    synchronized (uncommittedAlerts) {
      // Clearing the flag before copying means an alert submitted while the listener runs
      // schedules a flush of its own.
      scheduled = false;
      if (uncommittedAlerts.size() > 0) {
        toSend = new ArrayList<>(uncommittedAlerts);
      }
    }

    try {
      listener.batch(toSend);

      // The listener runs outside the lock; sent alerts are removed only after it succeeds.
      synchronized (uncommittedAlerts) {
        uncommittedAlerts.removeAll(toSend);
      }
    } catch (Exception ex) {
      Log.error("Alert batch committing failed", ex);
    }
  }
}
