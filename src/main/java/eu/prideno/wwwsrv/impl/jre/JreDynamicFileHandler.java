package eu.prideno.wwwsrv.impl.jre;

import eu.prideno.common.utils.StringUtils;
import eu.prideno.wwwsrv.BaseDynamicFileHandler;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves the pages of a package's "www" folder: public files from the folder itself, sources
 * (such as fragments) from its "src/" folder and compiled files from "compile/". The local copy
 * under srcDebugDir comes first, else the classpath. A path with a ".." segment is not found.
 */
public class JreDynamicFileHandler extends BaseDynamicFileHandler {

    private final File srcDebugDir;
    private final String basePackagePath;
    String srcPath = "src/";
    String compiledPath = "compile/";

    public JreDynamicFileHandler(File srcDebugDir, String basePackagePath, String httpContext) {
        super(httpContext);
        this.srcDebugDir = srcDebugDir;
        // The trailing "/" lets folder names be appended directly.
        this.basePackagePath = StringUtils.ensureEndsWith(basePackagePath, "/");
    }

    private InputStream open(String folder, String innerPath) {
        // A ".." segment could leave the package folder, so it is treated as not found.
        if (JreStaticFileHandler.hasParentSegment(innerPath)) {
            return null;
        }
        // One leading "/" is dropped because basePackagePath already ends in "/", e.g. "/a.html"
        // under "/p/www/" gives "/p/www/a.html".
        innerPath = innerPath.startsWith("/") ? innerPath.substring(1) : innerPath;
        return JreDebuggableStaticFile.openFileStream(srcDebugDir, basePackagePath + folder + innerPath);
    }

    @Override
    public InputStream getPubStream(String path) {
        return open("", path);
    }

    @Override
    public InputStream getSrcStream(String path) {
        return open(srcPath, path);
    }

    @Override
    public InputStream getCompiledStream(String path) {
        return open(compiledPath, path);
    }

    @Override
    public List<String> compileList(String resource) {
        var list = new ArrayList<String>();
        // Same rule as open(): a ".." path yields an empty list, never an error.
        if (JreStaticFileHandler.hasParentSegment(resource)) {
            return list;
        }
        resource = resource.startsWith("/") ? resource.substring(1) : resource;
        JreDebuggableStaticFile.listFiles(srcDebugDir, list, basePackagePath + compiledPath + resource);
        return list;
    }
}
