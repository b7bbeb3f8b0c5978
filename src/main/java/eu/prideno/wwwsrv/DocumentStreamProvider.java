package eu.prideno.wwwsrv;

import java.io.InputStream;
import java.util.List;

/**
 * Opens the documents of a site: public files, sources (such as fragments) and compiled files.
 * The streams are null when the document does not exist.
 */
public interface DocumentStreamProvider {

    InputStream getPubStream(String path);

    /**
     * GxProcessor reads fragments through this, with paths of the form "fragment/<name>".
     */
    InputStream getSrcStream(String path);

    /** The provider registered for the given path, or null. */
    DocumentStreamProvider getCompatibleStreamProvider(String path);

    /** The names of the compiled files under the given resource folder. */
    List<String> compileList(String resource);
}
