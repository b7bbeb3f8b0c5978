package eu.prideno.common.intf;

/** Simplified {@code Consumer<String>}. */
@FunctionalInterface
public interface StatusHandler {
    /**
     * Receives a status message; its single method lets callers pass a lambda.
     */
    void status(String msg);
}
