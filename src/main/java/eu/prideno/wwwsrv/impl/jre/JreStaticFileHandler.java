/*
 * Static file handler that maps a request's inner path to a file under basePackagePath plus
 * packagePath and opens it with JreDebuggableStaticFile using a local "src" directory. Paths with
 * a ".." segment return null instead of a stream.
 */
package eu.prideno.wwwsrv.impl.jre;

import eu.prideno.wwwsrv.BaseStaticFileHandler;

import java.io.File;
import java.io.InputStream;

public class JreStaticFileHandler extends BaseStaticFileHandler {

    private final String basePackagePath;
    private String packagePath;
    private final File srcDebugDir = new File("src");

    public JreStaticFileHandler(String basePackagePath, String packagePath, String httpContext) {
        // Defaults to a one-day cache that is not immutable.
        this(basePackagePath, packagePath, httpContext, CACHE_ONE_DAY, false);
    }

    public JreStaticFileHandler(String basePackagePath, String packagePath, String httpContext, int maxAgeSeconds, boolean immutable) {
        super(httpContext, maxAgeSeconds, immutable);
        this.basePackagePath = basePackagePath;
        this.packagePath = packagePath;
    }

    @Override
    protected InputStream getStream(String innerPath) {
        if (hasParentSegment(innerPath)) {
            return null;
        }
        // Plain concatenation with no separator added: "/a/www/" + "gfx/" + "logo.png" gives
        // "/a/www/gfx/logo.png".
        var path = basePackagePath + packagePath + innerPath;
        return JreDebuggableStaticFile.openFileStream(srcDebugDir, path);
    }

    /**
     * Slash and backslash both split segments. Only an exact ".." segment counts, and null is
     * allowed.
     */
    static boolean hasParentSegment(String innerPath) {
        if (innerPath == null) {
            return false;
        }
        for (String segment : innerPath.split("[/\\\\]")) {
            if (segment.equals("..")) {
                return true;
            }
        }
        return false;
    }

}
