/*
 * Tracks whether an operation has been cancelled, either by an explicit cancel call or by an
 * optional timeout that a shared daemon scheduler fires. Registered actions run once, on the first
 * cancel, while the object's lock is held.
 */
package eu.prideno.common.intf;

import eu.prideno.common.logging.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CancellationSemaphore {
	private boolean cancelled = false;
	private boolean alreadyCancelled = false;
	private final long deadlineMillis;
	private List<Runnable> onCancel;
	private static final ScheduledExecutorService EXECUTOR_SERVICE = Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r, "cancel-sem"); t.setDaemon(true); return t; }); // daemon: a pending timeout must not keep the JVM alive
	public CancellationSemaphore() {
		this(0);
	}
	public CancellationSemaphore(long timeoutMillis) {
		if(timeoutMillis > 0) {
			// When the timeout elapses the scheduler calls cancel, so registered actions run then;
			// a zero or negative timeout schedules nothing and leaves deadlineMillis at 0.
			EXECUTOR_SERVICE.schedule(this::cancel, timeoutMillis,  TimeUnit.MILLISECONDS);
			this.deadlineMillis = System.currentTimeMillis() + timeoutMillis;
		} else
			this.deadlineMillis = 0;
	}
	public synchronized boolean isCanceled() {
		if(deadlineMillis > 0) {
			long now = System.currentTimeMillis();
			// Cancellation is reported as soon as the wall-clock deadline passes, even before the
			// scheduled cancel has run.
			if(now > deadlineMillis)
				return true;
		}
		return cancelled;
	}
	public synchronized void cancel() {
		cancelled = true;
		if(alreadyCancelled) // performs actions only first time it is called
			return;
		// Later calls keep cancelled true but skip the actions. An action added after the first
		// cancel is never run.
		alreadyCancelled = true;
		if(onCancel != null)
			for(Runnable runnable : onCancel)
				try {
					runnable.run();
				} catch (Exception ex) {
					// A failing action is logged and does not stop the remaining actions.
					Log.error("Error on cancellation trigger", ex);
				}
	}
	/** Registers an action that is run once when this semaphore gets cancelled. */
	public synchronized void addAction(Runnable action) {
		if(onCancel == null)
			onCancel = new ArrayList<>();
		onCancel.add(action);
	}
	public synchronized void removeAction(Runnable cancelAction) {
		if(onCancel != null)
			onCancel.remove(cancelAction);
	}
}
