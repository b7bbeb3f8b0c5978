package eu.prideno.wwwsrv;

/**
 * Base of the handler classes that a web server lists in its HandlerClassRepository. An instance
 * is created for each request (public no-argument constructor), authenticated, then run.
 */
public abstract class BaseCodeHandler {
    private BaseHttpExchange exchange;
    private BaseSession session;

    /**
     * The server sets exchange and session before authenticate and run, so both getters return
     * null until this runs.
     */
    void init(BaseHttpExchange exchange, BaseSession session) {
        this.exchange = exchange;
        this.session = session;
    }

    /**
     * @return false to refuse the request (403); an ErrorResult may be thrown for another answer
     */
    protected boolean authenticate() throws Exception {
        return true;
    }

    /**
     * Does the work. The response may be sent through getExchange(); when nothing is sent, the
     * caller answers 200 "OK".
     */
    protected abstract void run() throws Exception;

    protected BaseHttpExchange getExchange() { return exchange; }

    /** The client's session; may be null. */
    protected BaseSession getSession() { return session; }

    /**
     * Before init the exchange is null, so this throws NullPointerException.
     */
    protected Headers getRequestHeaders() { return exchange.getRequestHeaders(); }
}
