package eu.prideno.wwwsrv;

import eu.prideno.common.logging.Log;
import eu.prideno.common.net.SSLContext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

/**
 * HTTPS version of HttpServer. Each connection completes its TLS handshake on a pool thread, so a
 * slow client does not hold up the accepting thread.
 */
public class HttpsServer implements  Server{
    private static final boolean SHOW_SSL_REJECTIONS=true;
    private final InetSocketAddress address;
    private final RequestFilter requestFilter;
    private final ExecutorService executor;
    /** The executor was created here, so stop shuts it down. */
    private boolean ownExecutor;
    private final BaseWebServer server;
    private final SSLServerSocket sslServerSocket;
    private final SSLContext sslContext;
    /**
     * Handlers are placed in the map according to the key value.
     * When querying the map, we search for an exact hit,
     * otherwise, we remove consecutive path components until the remaining path fits
     */
    private final PathMap handlerPathMap =new PathMap();


    public HttpsServer(SSLContext sslContext, BaseWebServer server, InetSocketAddress inetAddress)
            throws IOException{
        this(sslContext,server,inetAddress, Executors.newFixedThreadPool(4));
        ownExecutor=true;
    }

    public HttpsServer(SSLContext sslContext, BaseWebServer server, InetSocketAddress inetAddress, RequestFilter requestFilter)
            throws IOException {
        this(sslContext,server,inetAddress,requestFilter,Executors.newFixedThreadPool(4));
        ownExecutor=true;
    }
    public HttpsServer(SSLContext sslContext, BaseWebServer server, InetSocketAddress inetAddress, ExecutorService executor)
            throws IOException {
        this(sslContext,server,inetAddress,null,executor);
    }
    public HttpsServer(SSLContext sslContext, BaseWebServer server, InetSocketAddress inetAddress, RequestFilter requestFilter, ExecutorService executor)
            throws IOException {
        address=inetAddress;
        this.executor = executor;
        this.requestFilter=requestFilter;
        // A null context falls back to SSLContext.getDefault().
        this.sslContext=(sslContext==null) ? SSLContext.getDefault() : sslContext;
        this.server=server;

        // The socket comes from the default JSSE factory, and the chosen context is applied
        // afterwards through configure.
        SSLServerSocketFactory factory =
                (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
        sslServerSocket = (SSLServerSocket) factory.createServerSocket(
                inetAddress.getPort(),0,inetAddress.getAddress());
        SSLContext.configure(sslServerSocket, this.sslContext);
    }
    @Override
    public void createContext(String httpContext, GenericHandler handler) {
        handler.setCompatibleContexts(handlerPathMap);
        handlerPathMap.put(
                httpContext.replace("~/",server.getAddrBase()),
                handler);
    }
    final Thread serverThread=new Thread() {
        @Override
        public void run() {
            try {
                for(;;) {
                    var socket = (SSLSocket)sslServerSocket.accept();
                    executor.submit( () -> {
                        try {
                            // The handshake is forced before any request bytes are read, so TLS
                            // failures are handled here and never reach process.
                            socket.startHandshake();
                        } catch (IOException ex) {
                            if (SHOW_SSL_REJECTIONS)  Log.warning("Connection rejected due to SSL error. Socket info: "+socket.toString());
                            // Rejected connections get no HTTP response; their socket is closed.
                            try {
                                socket.close();
                            } catch (IOException closeEx) {
                                // the connection is gone already
                            }
                            return;
                        }
                        try {
                            process(socket);
                        } catch (IOException ex) {
                            Log.error(ex);
                        }
                    });
                }
            } catch (Exception e) {
               Log.error("Top level socket error",e);
            }
        }
    };
    @Override
    public void start() { serverThread.start(); }

    @Override
    public void stop() throws IOException {
        sslServerSocket.close();
        if (ownExecutor) executor.shutdown();
    }
    private void process(SSLSocket socket) throws IOException {
        try {
            BaseHttpExchange exchange = server.createHttpExchange(socket);
            exchange.processRequest(handlerPathMap,requestFilter);
        } catch (Exception ex) {
            throw  new IOException("Exchange processing error",ex);
        }
    }
    /**
     * Closes this object and releases any system resources associated
     * with it. If the object is already closed then invoking this
     * method has no effect.
     *
     * <p> As noted in {@link AutoCloseable#close()}, cases where the
     * close may fail require careful attention. It is strongly advised
     * to relinquish the underlying resources and to internally
     * <em>mark</em> the {@code Closeable} as closed, prior to throwing
     * the {@code IOException}.
     *
     * @throws IOException if an I/O error occurs
     */
    @Override
    public void close() throws Exception {
        stop();
    }
}
