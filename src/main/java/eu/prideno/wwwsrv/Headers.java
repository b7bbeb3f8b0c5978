/*
 * Holds HTTP headers with case-insensitive names, and lazily caches a parsed MimeHeader for each
 * name.
 */
package eu.prideno.wwwsrv;

import java.util.TreeMap;

public class Headers extends TreeMap<String,String>{
    public Headers() {
        super(String.CASE_INSENSITIVE_ORDER);
    }
    TreeMap<String,MimeHeader> mimeHeaders=null;
    public MimeHeader getMimeHeader(String name){
        if (mimeHeaders==null) {
            mimeHeaders=new TreeMap<>();
        }
        // The cache keys are exact-case, so differing spellings each build their own MimeHeader,
        // and a header changed after the first call keeps its cached parse.
        MimeHeader mh=mimeHeaders.get(name);
        if (mh==null) {
            mh=new MimeHeader(get(name));
            mimeHeaders.put(name,mh);
        }
        return mh;
    }

    public String getLocation() {
        return get("Location");
    }
    public String getCookie() {
        return get("Cookie");
    }
    public String getHost() {
        return get("Host");
    }
    public String getUserAgent() {
        return get("User-Agent");
    }

}
