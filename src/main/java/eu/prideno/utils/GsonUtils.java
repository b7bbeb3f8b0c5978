package eu.prideno.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GsonUtils {
	/**
	 * Creates a Gson instance; {@code prettyPrinting} indents the JSON it writes.
	 */
	public static Gson newGson(boolean prettyPrinting) {
		GsonBuilder builder = new GsonBuilder();
		if(prettyPrinting)
			builder.setPrettyPrinting();
		// A new instance is built on every call, with no settings beyond optional pretty printing.
		return builder.create();
	}
}
