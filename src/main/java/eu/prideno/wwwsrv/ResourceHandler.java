/*
 * Base for handlers that serve resources, storing the server, the context path and the shared path
 * map, and measuring resource sizes with a per-path cache. setServer replaces ~/ in the context
 * with the server's address base, and handle does nothing here.
 */
package eu.prideno.wwwsrv;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.function.Function;

public abstract class ResourceHandler implements GenericHandler {
    protected BaseWebServer webServer;
    protected String httpContext;
    protected PathMap compatiblePathMap;
    @Override
    public String getHttpContext() { return httpContext; }
    public ResourceHandler(String httpContext) {
        this.httpContext=httpContext;
    }

    @Override
    public void setServer(BaseWebServer server) {
        webServer=server;
        this.httpContext=httpContext.replace("~/",webServer.getAddrBase());
    }
    @Override
    public void handle(BaseHttpExchange he) throws IOException {

    }

    @Override
    public void setCompatibleContexts(PathMap handlerPathMap) {
        compatiblePathMap=handlerPathMap;
    }
    final HashMap<String,Long> sizes=new HashMap<>();
    /**
     * A ReadyInputStream reports its own length; otherwise the size comes from a fresh stream
     * opened by getFileAction, and the passed stream is left unread.
     */
    protected long getResourceSize(InputStream stream, String path, Function<String,InputStream> getFileAction ) throws IOException {
        if (stream instanceof ReadyInputStream) return ((ReadyInputStream) stream).getLength();
        Long l;
        synchronized (sizes) {
            l=sizes.get(path);
        }
        if (l==null) {
            // size is unknown: read the whole resource once and cache the byte count
            try (var is=getFileAction.apply(path)) {
                byte[] dummyArray=new byte[1024];
                long s=0;
                int r=1;
                // Counts bytes until read returns 0 or -1; a 2500-byte resource read in full
                // chunks adds 1024, 1024 and 452.
                do {
                    r=is.read(dummyArray,0,1024);
                    if (r>0) s+=r;
                } while (r>0);
                synchronized (sizes) {
                    sizes.put(path,l=s);
                }
            }
        }
        return l;
    }


}
