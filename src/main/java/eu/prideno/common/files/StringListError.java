/*
 * Unchecked, so callers of StringList#map need not declare it.
 */
package eu.prideno.common.files;

public class StringListError extends RuntimeException {
	public StringListError(String message) {
		super(message);
	}
}
