package eu.prideno.common.utils.os;

import java.util.Locale;

public enum OSFamily {
	Windows,
	MacOS,
	Linux,
	Other;

	/**
	 * Returns the family of the running operating system, read from the {@code os.name} property.
	 */
	public static OSFamily getCurrent() {
		// Locale.ROOT keeps lower-casing independent of the default locale; a missing property
		// yields Other.
		String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		if(name.startsWith("windows"))
			return Windows;
		if(name.startsWith("mac"))
			return MacOS;
		if(name.contains("linux"))
			return Linux;
		return Other;
	}
}
