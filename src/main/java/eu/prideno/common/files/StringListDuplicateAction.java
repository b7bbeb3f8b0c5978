package eu.prideno.common.files;

/**
 * What {@link StringList#map} does with a name that is found again.
 */
public enum StringListDuplicateAction {
	/** The later value replaces the earlier one */
	Replace,
	/** A {@link StringListError} is thrown */
	ThrowError,
	/** The first value seen is kept */
	KeepFirst
}
