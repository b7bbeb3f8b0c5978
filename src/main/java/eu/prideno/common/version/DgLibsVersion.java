/*
 * Holds the library build's name and number as compile-time constants.
 */
package eu.prideno.common.version;

public class DgLibsVersion {
    public static final String LIBS_BUILD_NAME = "dg-java-libs 0000.0.r0";
    public static final int LIBS_BUILD_NUMBER = 0;
}
