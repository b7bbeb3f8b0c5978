package eu.prideno.wwwsrv;

/**
 * Creates the session objects.
 * If the application requires extra session data, it can return objects derived from BaseSession.
 */
public interface SessionFactory {
    /**
     * Called to build each new session. Subclasses of BaseSession can carry application data.
     */
    BaseSession createSession();
}
