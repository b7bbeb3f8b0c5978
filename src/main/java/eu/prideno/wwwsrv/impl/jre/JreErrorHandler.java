/*
 * Serves error pages, source files and compiled-file lists from classpath resources under one base
 * package path, each kind in its own subfolder. Every lookup first rejects paths with a ".."
 * segment, then forces a leading "/" and appends the path to basePackagePath plus the subfolder.
 * Public resources are read from the same errors folder as error pages. Compiled lists are
 * gathered by JreDebuggableStaticFile using a local "src" directory.
 */
package eu.prideno.wwwsrv.impl.jre;

import eu.prideno.common.utils.StringUtils;
import eu.prideno.wwwsrv.BaseErrorHandler;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class JreErrorHandler extends BaseErrorHandler {

    String basePackagePath;
    /**
     * Subfolder names are appended directly to basePackagePath, so that path should end with "/".
     */
    String srcPath = "src";
    String compiledPath = "compile";
    String errPath = "errors";
    /**
     * Relative path, resolved against the process working directory.
     */
    private final File srcDebugDir = new File("src");

    public JreErrorHandler(String basePackagePath) {
        this.basePackagePath = basePackagePath;
    }

    @Override
    protected InputStream getErrStream(String innerPath) {
        if (hasParentSegment(innerPath)) {
            return null;
        }
        innerPath = StringUtils.ensureStartsWith(innerPath, "/");
        return getClass().getResourceAsStream(basePackagePath + errPath + innerPath);
    }

    @Override
    public InputStream getSrcStream(String innerPath) {
        if (hasParentSegment(innerPath)) {
            return null;
        }
        innerPath = StringUtils.ensureStartsWith(innerPath, "/");
        return getClass().getResourceAsStream(basePackagePath + srcPath + innerPath);
    }

    @Override
    public InputStream getPubStream(String innerPath) {
        return getErrStream(innerPath);
    }

    @Override
    public List<String> compileList(String resource) {
        var list = new ArrayList<String>();
        if (hasParentSegment(resource)) {
            return list;
        }
        resource = StringUtils.ensureStartsWith(resource, "/");
        var path = basePackagePath + compiledPath + resource;
        // Results are added to list in place, so a rejected path yields an empty list rather than
        // null.
        JreDebuggableStaticFile.listFiles(srcDebugDir, list, path);
        return list;
    }

    private static boolean hasParentSegment(String innerPath) {
        if (innerPath == null) {
            return false;
        }
        // Splits on both slash and backslash: "a/../b" and "a\\..\\b" are rejected, while "a..b"
        // is allowed because ".." is not a whole segment.
        for (String segment : innerPath.split("[/\\\\]")) {
            if (segment.equals("..")) {
                return true;
            }
        }
        return false;
    }

}
