/*
 * Lets a value combine with another by sum, minimum or maximum.
 */
package eu.prideno.common.sdb;

public interface Aggregable<T>{
	T add(T value);
	T min(T value);
	T max(T value);
}
