package eu.prideno.wwwsrv.impl.json;

/**
 * A JSON POST endpoint: the request body is mapped to T; the result is serialized by the handler.
 */
public interface BasicJsonApiPostRunner<T> {

    /**
     * An ErrorResult keeps its code and status; any other exception becomes a 500 reply.
     */
    Object run(T request) throws Exception;
}
