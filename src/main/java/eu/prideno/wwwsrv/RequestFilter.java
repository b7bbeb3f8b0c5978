package eu.prideno.wwwsrv;

/**
 * Decides, after the request has been read and before any handler runs, whether it is served.
 */
public interface RequestFilter {

    /** @return false to refuse the request with 403 */
    boolean accept(BaseHttpExchange he);
}
