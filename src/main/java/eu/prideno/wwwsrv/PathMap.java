package eu.prideno.wwwsrv;

import eu.prideno.common.utils.StringUtils;

import java.util.TreeMap;

/** this is a specialized map with a string key
 * for querying the map with a string we find the handler that has registered his path AND is the root path segment of the search string
 * exact matching is different, because then both strings must match exactly
 */
public class PathMap {
    /**
     * A key whose comparison covers only the first limit characters of string; lookups shorten
     * limit to test path prefixes.
     */
    class LimitedString {
        String string;
        int limit;
    }
    TreeMap<LimitedString,GenericHandler> map=new TreeMap<>((a, b)-> compare(a,b));

    int compare(LimitedString a, LimitedString b) {
        // Keys of different effective lengths never compare equal, so a match always has exactly
        // the prefix length.
        if (a.limit!=b.limit) return a.limit-b.limit;
        String as=a.string, bs=b.string;
        for (int i=0;i<a.limit;i++) {
            char ca=as.charAt(i);
            char cb=bs.charAt(i);
            if (ca!=cb) return ca-cb;
        }
        return 0;
    }


    /**
     * Stored keys always end with "/", so "/api" and "/api/" register the same entry.
     */
    public GenericHandler put(String key,GenericHandler value){
        LimitedString ls=new LimitedString();
        ls.string= StringUtils.ensureEndsWith(key,"/");
        ls.limit=ls.string.length();
        return map.put(ls,value);
    }
    /**
     * Tries the exact string first, then each prefix ending at a "/" from longest to shortest. For
     * "/a/b/c" that is "/a/b/c", "/a/b/", "/a/", "/".
     */
    public GenericHandler get(Object key) {
        if (key==null) return null;
        String keyStr=key.toString();
        LimitedString ls=new LimitedString();
        ls.string=keyStr;
        ls.limit=ls.string.length();
        GenericHandler obj=map.get(ls);
        if (obj!=null) return obj;
        for (int li=keyStr.lastIndexOf("/");li>=0;li=keyStr.lastIndexOf("/",li-1)) {
            ls.limit=li+1;
            obj=map.get(ls);
            if (obj!=null) return obj;
        }
        return null;
    }

    GenericHandler findStarting(String document) {
        return get(document);
    }
}
