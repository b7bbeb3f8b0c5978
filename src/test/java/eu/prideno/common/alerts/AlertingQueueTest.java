/*
 * Registers a per-alert listener and a batch listener with a window of 200, sends three alerts,
 * waits up to five seconds on a latch for each kind of delivery, and checks order and batching.
 * Both listeners are static registrations, so they are removed in finally.
 */
package eu.prideno.common.alerts;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class AlertingQueueTest {
    @Test
    void deliversToListenersAndInOneBatch() throws Exception {
        List<String> single = new CopyOnWriteArrayList<>();
        List<List<Alert>> batches = new CopyOnWriteArrayList<>();
        CountDownLatch singles = new CountDownLatch(3);
        CountDownLatch batched = new CountDownLatch(1);
        // Builds entries such as k0@c{n=0} from key, component and the custom property map.
        AlertListener listener = a -> {
            single.add(a.getKey() + "@" + a.getComponent() + a.getCustomProperties());
            singles.countDown();
        };
        AlertBatchListener batchListener = list -> {
            batches.add(list);
            batched.countDown();
        };
        AlertingQueue.registerListener(listener);
        AlertingQueue.registerBatchListener(batchListener, 200);
        try {
            for (int i = 0; i < 3; i++)
                AlertingQueue.send(Alert.create().key("k" + i).component("c").customProperty("n", i).build());
            assertTrue(singles.await(5, TimeUnit.SECONDS));
            assertTrue(batched.await(5, TimeUnit.SECONDS));
            // Single deliveries must keep send order.
            assertEquals(List.of("k0@c{n=0}", "k1@c{n=1}", "k2@c{n=2}"), single);
            assertEquals(1, batches.size());
            // All three alerts must arrive in one batch, not spread over several.
            assertEquals(3, batches.get(0).size());
        } finally {
            // Registration is static and would outlive the test otherwise.
            AlertingQueue.unregisterListener(listener);
            AlertingQueue.unregisterBatchListener(batchListener);
        }
    }
}
