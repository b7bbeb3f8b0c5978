package eu.prideno.wwwsrv;

import eu.prideno.common.net.SSLContext;
import eu.prideno.common.sdb.DatabaseConnection;
import eu.prideno.wwwsrv.annotations.Action;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A web server: subclasses define the routes, the error handler and the handler classes, and
 * create the exchanges. start serves HTTP, startSecure HTTPS (the key comes from the
 * javax.net.ssl.keyStore and javax.net.ssl.keyStorePassword properties); stop ends either.
 */
public abstract class BaseWebServer {
    /** Replaces "~/" in handler contexts. */
    protected String addrBase = "/";
    /** Put into resource addresses so that a new server start is not served from caches; removed before lookup. */
    protected String cacheCrumb = "__" + Long.toString(System.currentTimeMillis(), 36) + "__";
    protected boolean loggingRequests;
    /** Pages get "debug-values:$$count" and a warning is logged for each value they lack. */
    protected boolean designMode;
    private DatabaseConnection db;
    private ErrorHandlerIntf errorHandler;
    private HandlerClassRepository handlerClasses = new HandlerClassRepository();
    /** Page code run at "__saction/&lt;hash&gt;", by hash. */
    protected final ConcurrentHashMap<String, CachedAction> cachedActions = new ConcurrentHashMap<>();
    private Server server;
    private ExecutorService executor;

    protected abstract BaseHttpExchange createHttpExchange(Socket socket);

    /** Registers the handlers, each through ac.add; the catch-all handler comes last. */
    protected abstract void defineRoutes(AddContext ac);

    protected abstract ErrorHandlerIntf defineErrorHandler();

    /** Adds the BaseCodeHandler classes (such as @Action ones) this server runs. */
    protected abstract void listClasses(HandlerClassRepository classes) throws Exception;

    /** Serves HTTP on the address. */
    public void start(InetSocketAddress address) throws Exception {
        // At most four requests are handled at once.
        ExecutorService pool = Executors.newFixedThreadPool(4);
        start(new HttpServer(this, address, pool), pool);
    }

    /** Serves HTTPS on the address; a null context is SSLContext.getDefault(). */
    public void startSecure(InetSocketAddress address, SSLContext sslContext) throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(4);
        start(new HttpsServer(sslContext, this, address, pool), pool);
    }

    /**
     * On any failure the new server is closed and its pool shut down. server stays null, so start
     * can be tried again.
     */
    private synchronized void start(Server newServer, ExecutorService pool) throws Exception {
        try {
            if (server != null) throw new IllegalStateException("The web server is already started");
            HandlerClassRepository classes = new HandlerClassRepository();
            listClasses(classes);
            handlerClasses = classes;
            errorHandler = defineErrorHandler();
            if (errorHandler != null) errorHandler.setServer(this);
            defineRoutes(h -> {
                h.setServer(this);
                newServer.createContext(h.getHttpContext(), h);
            });
            newServer.start();
        } catch (Exception ex) {
            // Closes the new server and its pool even when newServer.start was never reached.
            newServer.close();
            pool.shutdown();
            throw ex;
        }
        server = newServer;
        executor = pool;
    }

    /** Stops accepting connections; requests in progress are finished. */
    public synchronized void stop() throws IOException {
        if (server == null) return;
        try {
            server.stop();
        } finally {
            // Cleared even when stopping throws, so start can run again.
            server = null;
            executor.shutdown();
        }
    }

    /**
     * Runs the @Action handler named by the last part of the path (~/action/&lt;name&gt;): a new
     * instance is authenticated, then run. Its own failure reaches the caller as an ActionError.
     */
    public void runActionHandler(String path, BaseHttpExchange he, BaseSession session) throws Exception {
        String prefix = getAddrBase() + "action/";
        // With address base "/", "/action/save" names "save"; a path without the prefix is used
        // whole.
        String name = path.startsWith(prefix) ? path.substring(prefix.length()) : path;
        List<Class<? extends BaseCodeHandler>> found = new ArrayList<>();
        handlerClasses.forEach((scope, c) -> {
            Action action = c.getAnnotation(Action.class);
            // If several classes share the name, the first in iteration order runs.
            if (action != null && action.value().equals(name)) found.add(c);
        });
        if (found.isEmpty()) throw new ErrorResult(404, "Action not found");
        // The handler class needs a no-argument constructor.
        BaseCodeHandler handler = found.get(0).getDeclaredConstructor().newInstance();
        handler.init(he, session);
        if (!handler.authenticate()) throw new ErrorResult(403, "Forbidden");
        // ErrorResult passes through unchanged so its code reaches the client. Other failures are
        // wrapped in ActionError, whose cause the error handler logs.
        try {
            handler.run();
        } catch (ErrorResult ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ActionError(ex);
        }
    }

    public String getAddrBase() { return addrBase; }

    public String getCacheCrumb() { return cacheCrumb; }

    public boolean isLoggingRequests() { return loggingRequests; }

    public ErrorHandlerIntf getErrorHandlerIntf() { return errorHandler; }

    public DatabaseConnection getDB() { return db; }

    /** The database the page templates are given. */
    public void setDB(DatabaseConnection db) { this.db = db; }

    /** The cached page code for "__saction/&lt;hash&gt;", or null. */
    public CachedAction getCachedAction(String hash) { return cachedActions.get(hash); }
}
