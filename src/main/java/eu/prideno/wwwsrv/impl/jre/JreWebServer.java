/*
 * Abstract server base that creates a JreHttpExchange for each socket and leaves routes and errors
 * to subclasses.
 */
package eu.prideno.wwwsrv.impl.jre;

import eu.prideno.wwwsrv.BaseHttpExchange;
import eu.prideno.wwwsrv.BaseWebServer;

import java.net.Socket;

public abstract class JreWebServer extends BaseWebServer {

    @Override
    protected BaseHttpExchange createHttpExchange(Socket socket) {
        return new JreHttpExchange(this, socket);
    }

}
