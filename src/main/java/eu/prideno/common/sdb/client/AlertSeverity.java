package eu.prideno.common.sdb.client;

/**
 * Severity of an alert written by SdbClientConnection.addAlert; stored by name.
 */
public enum AlertSeverity {
    /**
     * addAlert stores the constant's name, so renaming a constant changes the stored values.
     */
    Info,
    Warning,
    Error,
    Critical
}
