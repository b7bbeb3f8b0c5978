/*
 * Request-side view of an exchange: method, protocol, both socket addresses, headers and URI.
 */
package eu.prideno.wwwsrv;

import java.net.InetSocketAddress;
import java.net.URI;

public interface HttpExchangeBasis {

    String getMethod();

    String getProtocol();

    InetSocketAddress getRemoteAddress();

    InetSocketAddress getLocalAddress();

    Headers getRequestHeaders();

    URI getRequestURI();
}
