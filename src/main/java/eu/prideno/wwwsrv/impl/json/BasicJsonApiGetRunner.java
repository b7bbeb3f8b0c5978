/*
 * Callback for a named GET method that takes no input; its return value becomes the response.
 */
package eu.prideno.wwwsrv.impl.json;

public interface BasicJsonApiGetRunner<T> {

    Object run() throws Exception;
}
