package eu.prideno.common.intf;

/** Simplified {@code Consumer<Exception>}. */
@FunctionalInterface
public interface ErrorHandler {
    /**
     * Receives the exception to report; its single method lets callers pass a lambda.
     */
    void error(Exception ex);
}
