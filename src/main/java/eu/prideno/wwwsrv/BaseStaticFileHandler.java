/*
 * Serves static assets under a context, with a Cache-Control max-age that is optionally marked
 * immutable. The sanitised path, relative to the context, is read through the subclass's
 * getStream. Found files are streamed with their MIME type and measured size; missing ones get a
 * 404 and a log line. Other exceptions go to the server's error handler with 502.
 */
package eu.prideno.wwwsrv;

import eu.prideno.common.logging.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class BaseStaticFileHandler extends ResourceHandler{
	
	int maxAgeSeconds;
	boolean immutable;
	public static final int CACHE_ONE_YEAR = 31536000;
	public static final int CACHE_ONE_DAY = 86400;
	public static final int CACHE_ONE_HOUR = 3600;

	protected abstract InputStream getStream(String path);
	
	@Override
	public String getHttpContext(){
		return httpContext;
	}
	
	public BaseStaticFileHandler(String httpContext,int maxAgeSeconds,boolean immutable){
		super(httpContext);
		this.maxAgeSeconds=maxAgeSeconds;
		this.immutable=immutable;
	}

	@Override
	public void handle(BaseHttpExchange he) throws IOException {
		try{
			String path=he.getRequestURI().getPath();

			if(path.contains("__")){//Strip the "__...__" segment from the requested name
				// The greedy pattern removes everything from the first "__" to the last, e.g.
				// "/s/app__v12__.js" becomes "/s/app.js".
				path=path.replaceFirst("__.*__", ""); 
			}
			// Unlike the dynamic handler, this pattern keeps "@".
			path=path.replaceAll("[^\\w\\.\\-\\/@]","_");
			path=path.startsWith(httpContext)?path.substring(httpContext.length()):path;
			try (InputStream is=getStream(path)){
				if(is!=null){
					he.getResponseHeaders().put("content-type", MimeTab.getMime(path));
					// For example, CACHE_ONE_DAY with immutable gives "public, max-age=86400,
					// immutable".
					String maxAge="public, max-age="+String.valueOf(maxAgeSeconds);
					if(immutable){
						maxAge+=", immutable";
					}
					he.getResponseHeaders().put("Cache-Control",maxAge);
					long size=this.getResourceSize(is, path, this::getStream);
					he.sendResponseHeaders(200,size);
					try (OutputStream os=he.getResponseBody()){//Send data to client
						byte[] data=new byte[1024];
						long transferred=0;
						int count;
						// Copies until the measured size is reached or the stream ends.
						while(transferred<size){
							count=is.read(data,0,data.length);
							if(count<0) break;
							os.write(data,0,count);
							transferred+=count;
						}
					}
				}else{
					he.sendResponse(404,"Not found");
					Log.error("Asset not found: "+path);
				}
			}
		}catch(Exception ex){
			webServer.getErrorHandlerIntf().handle(he, ex, 502 ,"Internal server error");
		}
	}
	
}
