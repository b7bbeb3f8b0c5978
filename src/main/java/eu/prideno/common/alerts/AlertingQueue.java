/*
 * Distributes alerts process-wide through static registries. Each single listener gets every sent
 * alert as a separate task on one daemon scheduler thread, and each batch listener's aggregator
 * gathers alerts and flushes them on that same thread. Because there is one thread, listener calls
 * never overlap and a slow listener delays all the others. The main method shows both paths with
 * one alert per second and a five-second batch window.
 */
package eu.prideno.common.alerts;

import eu.prideno.common.logging.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class AlertingQueue {
  private static final List<AlertListener> LISTENERS = new CopyOnWriteArrayList<>();
  private static final List<AlertBatchAggregator> AGGREGATORS = new CopyOnWriteArrayList<>();
  private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(r -> {
    final Thread t = new Thread(r, "aletring-queue");
    t.setDaemon(true);
    return t;
  });

  public static void registerBatchListener (final AlertBatchListener listener, final long timeoutMs) {
    AGGREGATORS.add(new AlertBatchAggregator(listener, timeoutMs));
  }

  public static void unregisterBatchListener (final AlertBatchListener listener) {
    // Matched by identity, so every aggregator registered with this listener is removed.
    AGGREGATORS.removeIf(aggregator -> aggregator.getListener() == listener);
  }

  public static void registerListener (final AlertListener listener) {
    LISTENERS.add(listener);
  }

  public static void unregisterListener (final AlertListener listener) {
    LISTENERS.remove(listener);
  }

  public static void send (final Alert alert) {
    // Copy-on-write lists let registration change while sending iterates a snapshot; each
    // exception is logged here because a submitted task's exception would otherwise stay unseen in
    // its discarded Future.
    LISTENERS.forEach(listener -> EXECUTOR.submit(() -> {
      try {
        listener.alertReceived(alert);
      } catch (Exception ex) {
        Log.error("Alert listener failed", ex);
      }
    }));
    AGGREGATORS.forEach(aggregator -> aggregator.submit(alert, EXECUTOR));
  }


  public static void main (String[] args) throws InterruptedException {
    registerListener((alert) -> {
      System.out.println(Thread.currentThread().getName() + " \u001B[36;1;2m" + alert.getKey() + "\u001B[0m");
    });

    registerBatchListener((list) -> {
      try {
        list.forEach(alert -> {
          System.out.println(Thread.currentThread().getName() + " \u001B[31;1m" + alert.getKey() + "\u001B[0m");

        });
        Thread.sleep(3300);
      } catch (InterruptedException ex) {
        Log.error(ex);
      }
    }, 5000);


    for (int i = 0; i < 1000; i++) {
      final Alert alert = Alert.create().key("aaa-" + i).build();
      send(alert);
      Thread.sleep(1000);
      System.out.println("Scheduled " + alert.getKey());
    }
  }
}
