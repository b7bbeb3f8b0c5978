/*
 * Single-method interface that accepts one GenericHandler per call.
 */
package eu.prideno.wwwsrv;

public interface AddContext{

	void add(GenericHandler handler);
	
}
