package eu.prideno.wwwsrv;

import eu.prideno.common.logging.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Plain HTTP server: one thread accepts connections and hands each socket to the executor, which
 * defaults to a fixed pool of 4 threads.
 */
public class HttpServer implements Server{
    private final InetSocketAddress address;
    private final ServerSocket serverSocket;
    private final RequestFilter requestFilter;
    private final ExecutorService executor;
    /** The executor was created here, so stop shuts it down. */
    private boolean ownExecutor;
    private final BaseWebServer server;
    PathMap handlerPathMap=new PathMap();

    public HttpServer(BaseWebServer server, InetSocketAddress inetAddress) throws IOException {
        this(server,inetAddress, Executors.newFixedThreadPool(4));
        ownExecutor=true;
    }
    public HttpServer(BaseWebServer server, RequestFilter requestFilter, InetSocketAddress inetAddress) throws IOException {
        this(server,inetAddress,requestFilter,Executors.newFixedThreadPool(4));
        ownExecutor=true;
    }

    public HttpServer(BaseWebServer server, InetSocketAddress inetAddress, ExecutorService executor) throws IOException {
        this(server,inetAddress,null,executor);
    }
    public HttpServer(BaseWebServer server, InetSocketAddress inetAddress, RequestFilter requestFilter, ExecutorService executor) throws IOException {
        address=inetAddress;
        this.executor=executor;
        this.server=server;
        this.requestFilter=requestFilter;

        // A backlog of 0 makes ServerSocket use its default queue length. A null address binds to
        // all local interfaces.
        serverSocket=new ServerSocket(inetAddress.getPort(),0,inetAddress.getAddress());
    }
    @Override
    public void createContext(String httpContext, GenericHandler handler) {
        handler.setCompatibleContexts(handlerPathMap);
        handlerPathMap.put(
                httpContext.replace("~/",server.getAddrBase()),
                handler);

    }
    /**
     * Runs until accept throws, which happens when stop closes the server socket.
     */
    final Thread serverThread=new Thread() {
        @Override
        public void run() {
            try {
                for(;;) {
                    Socket socket=serverSocket.accept();
                    executor.submit( new Runnable() {
                        @Override
                        public void run() {
                            try {
                                process(socket);
                            } catch (IOException ex) {
                                // The cause is not logged; only this fixed message reaches the
                                // log.
                                Log.error("Top level processing exception");
                            }
                        }
                    });
                }
            } catch (IOException e) {
                // the server socket was closed: stop accepting connections
            }
        }
    };
    @Override
    public void start() {
        serverThread.start();
    }
    @Override
    public void stop()
            throws IOException {
        serverSocket.close();
        if (ownExecutor) executor.shutdown();
    }
    /**
     * Any failure while creating or running the exchange is wrapped as an IOException, so the
     * worker reports it through the log.
     */
    private void process(Socket socket) throws IOException {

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
