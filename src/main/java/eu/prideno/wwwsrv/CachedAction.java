package eu.prideno.wwwsrv;

import eu.prideno.common.files.StringList;

/**
 * Page code kept by the web server and run again at "__saction/&lt;hash&gt;".
 */
public class CachedAction {
    private final StringList code;

    public CachedAction(StringList code) {
        // The list is kept as given, so later changes to it show through getCode.
        this.code = code;
    }

    public StringList getCode() { return code; }
}
