package eu.prideno.common.files;

/**
 * What {@link StringList#map} does with a line that has no name=value separator.
 */
public enum StringListEmptyValueAction {
	/** The line becomes a key with an empty value */
	AddEmpty,
	/** The line becomes a key with an empty value, as AddEmpty */
	AddNull,
	/** A {@link StringListError} is thrown */
	ThrowError,
	/** The line is skipped */
	Skip
}
