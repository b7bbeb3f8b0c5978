/*
 * Serves a context's dynamic pages and their assets. The request path is normalised and then tried
 * in order: as a compiled resource, as a cached SQL action, as a .gx template rendered through
 * GxProcessor, and finally as a plain file streamed from the subclass's public stream. Subclasses
 * supply the public, source and compiled streams, and setServer must be called first because every
 * step reads webServer. Templates see request headers, query parameters and server values through
 * a DataValues filled by provideStarterData. Measured file lengths are cached in sizes, which is
 * shared across requests and locked on itself.
 */
package eu.prideno.wwwsrv;

import eu.prideno.common.files.StringList;
import eu.prideno.common.logging.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

public abstract class BaseDynamicFileHandler extends ResourceHandler implements DocumentStreamProvider{

	public static final String DYNAMIC_FILE_EXTENSION = ".gx";
	public static final boolean LOG_FAVICON = false;
	public static final String DEFAULT_DOCUMENT = "index.gx";
	private static final String COMPILED_RESOURCES_PATH = "compile/";
	private static final String FAVICON_ICO_PATH = "favicon.ico";

	HashMap<String, HashMap<String, String>> sqlFilePositions;
	BaseWebServer webServer;

	public BaseDynamicFileHandler(String httpContext) {
		super(httpContext);
	}
	
	@Override
	public abstract InputStream getPubStream(String path);

	@Override
	public abstract InputStream getSrcStream(String path);
	
	/**
	 * Looks up the handler that compatiblePathMap.findStarting returns for the path and returns it
	 * only if it can also supply document streams; null when no map was set, nothing matches, or
	 * the match is another kind of handler.
	 */
	@Override
	public DocumentStreamProvider getCompatibleStreamProvider(String path){
		if(compatiblePathMap==null){
			return null;
		}
		GenericHandler handler=compatiblePathMap.findStarting(path);
		if(handler==null) return null;
		if(handler instanceof DocumentStreamProvider){
			return (DocumentStreamProvider)handler;
		}
		return null;
	}
	
	public abstract InputStream getCompiledStream(String path);

	@Override
	public void handle(final BaseHttpExchange he) throws IOException {
		try{
			String path=he.getRequestURI().getPath();
			// Removes the address base to make the path relative, e.g. "/app/x.gx" with base
			// "/app/" becomes "x.gx"; replaceFirst treats the base as a regular expression.
			path=path.replaceFirst(webServer.getAddrBase(),"");
			// The cache crumb is removed wherever it occurs, so URLs carrying it resolve to the
			// same file as URLs without it.
			if(path.contains(webServer.getCacheCrumb())){
				path=path.replace(webServer.getCacheCrumb(),"");
			}
			// Every character other than word characters, dot, hyphen and slash becomes an
			// underscore, e.g. "a b%20.gx" becomes "a_b_20.gx".
			path=path.replaceAll("[^\\w\\.\\-\\/]","_");
			if(path.isEmpty()){
				path=DEFAULT_DOCUMENT;
			}
			if(LOG_FAVICON||(path.equalsIgnoreCase(FAVICON_ICO_PATH)==false)){
				if(webServer.isLoggingRequests()){
					Log.debug("Dynamic content request "+he.getMethod()+" "+he.getDocument()+" "+he.getRemoteAddress().toString().split(":")[0]);
				}
			}
			// A .gx request is read from the matching .html file but still rendered as a template,
			// e.g. "shop/cart.gx" loads "shop/cart.html".
			boolean isGx=path.endsWith(DYNAMIC_FILE_EXTENSION);
			if(isGx){
				path=path.substring(0,path.length()-DYNAMIC_FILE_EXTENSION.length())+".html";
			}
			// Compiled resources and SQL actions are claimed before any file lookup; each returns
			// true once it has answered, which ends handling.
			if(compiledResponse(path,he)) return;
			if(sqlActionProcess(path,he)) return;
			InputStream is=getPubStream(path);
			try {
				// Only a .gx file that was found is rendered; a missing one falls through to the
				// plain-file branch and ends as FileNotFoundException, which gives a 404.
				if(isGx&&is!=null){ //Gx content delivery
					StringList source=new StringList();
					source.loadFromStream(is);
					processGxContent(he, source, path);
					return;
				}
				else{ //serving other files
					String contentType=MimeTab.getMime(path);
					if(knownResponse(path,he)){//Returns if known response was delivered (e.g. Favicon)
						return;
					}
					if(is==null){
						throw new FileNotFoundException("File not found: "+path);
					}
					he.getResponseHeaders().put("content-type", contentType);
					long size;
					// A ReadyInputStream reports its own length; other files are measured by
					// getStreamLength, and the copy loop stops at that size or at end of stream,
					// whichever comes first.
					if(is instanceof ReadyInputStream){
						size=((ReadyInputStream)is).getLength();
					}else{
						size=getStreamLength(path,false);
					}
					he.sendResponseHeaders(200,size);
					try (OutputStream os = he.getResponseBody()){//Send data to client
						byte[] data=new byte[1024];
						long transferred=0;
						int count;
						while(transferred<size){
							count=is.read(data,0,data.length);
							if(count<0) break;
							os.write(data,0,count);
							transferred+=count;
						}
						
					}
				}
			}finally {
				// Closes the public stream on every exit, including the early returns above.
				if(is!=null){
					is.close();
					is=null;
				}
			}
		}catch(ErrorResult ex){
			if(ex.isShowError()){
				webServer.getErrorHandlerIntf().handle(he, ex , ex.getCode(),ex.getStatus());
			}else{
				he.sendResponseHeaders(ex.getCode(), ex.getStatus() ,0);
				he.getResponseBody().close();
				
			}
		}catch(FileNotFoundException ex){
			webServer.getErrorHandlerIntf().handle(he, ex, 404 ,"Not found");
		}catch(Exception ex){
			webServer.getErrorHandlerIntf().handle(he, ex, 503 ,"Internal server error");
		}
	}

	/**
	 * Renders the template with a fresh DataValues for the current session, then resets the
	 * session's message dialog. The buffered output is sent as a 200 response only when the
	 * template itself sent nothing; its length comes from the encoded bytes.
	 */
	private void processGxContent(BaseHttpExchange he, StringList source, String path) throws IOException,
			Exception {
		he.getResponseHeaders().put("content-type","text/html");
		StringList output=new StringList();
		BaseSession session=BaseSession.getSession(he);
		DataValues data=new DataValues(session,he);
		provideStarterData(session,he,data);
		new GxProcessor(
				data,
				he,
				session,
				path,
				webServer.designMode
				)
			.setDocumentNameForLogging(he.getDocument())
			.setDatabase(webServer.getDB())
			.setStreamProvider(this)
			.process(source,output);
		if(session!=null) session.resetMessageDialog();
		if(he.isSent()==false){//if gx-handling text hasn't sent anything
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			try{
				output.saveToStream(baos);
				he.sendResponseHeaders(200, baos.size());
				try (OutputStream os=he.getResponseBody()){//Send data to client
					os.write(baos.toByteArray());
				}
			}finally{
				if(baos!=null){
					baos.close();
					baos=null;
				}
			}
		}
	}

	/**
	 * The favicon gets a one-year public cache header and the icon MIME type; any other path
	 * returns false so the caller streams it normally.
	 */
	private boolean knownResponse(String path, BaseHttpExchange he) throws IOException {
		if(path.equalsIgnoreCase(FAVICON_ICO_PATH)){
			he.getResponseHeaders().put("Cache-Control", "public, max-age="+BaseStaticFileHandler.CACHE_ONE_YEAR);
			try(InputStream is=getPubStream(path)){
				if(is==null) throw new FileNotFoundException("File not found: "+path);
				he.sendResponse(200,"OK","image/vnd.microsoft.icon",
						getResourceSize(is,path,this::getPubStream), 
						is,false
						);
			}
			return true;
		}
		return false;
	}

	/**
	 * Compiled resources live under the context plus "compile/". The path is rebuilt with the
	 * address base before comparing: with context and base both "/app/", the request
	 * "compile/site.css" gives "/app/compile/site.css", and "site.css" is read from the compiled
	 * streams. Octet-stream types are sent as text/plain with a one-year cache. A ReadyInputStream
	 * also passes on its Content-Encoding.
	 */
	private boolean compiledResponse(String path, BaseHttpExchange he) throws IOException {
		String compiledResourcePath=getHttpContext()+COMPILED_RESOURCES_PATH;
		String fullPath=webServer.getAddrBase()+path;
		if(fullPath.startsWith(compiledResourcePath)){
			path=fullPath.substring(compiledResourcePath.length());
			String contentType=MimeTab.getMime(path);
			if(contentType.equals("application/x-octet-stream")){
				contentType="text/plain";
			}
			he.getResponseHeaders().put("Cache-Control", "public, max-age="+BaseStaticFileHandler.CACHE_ONE_YEAR);
			try(InputStream is=getCompiledStream(path)){
				if(is==null) throw new FileNotFoundException("File not found: "+path);
				if(is instanceof ReadyInputStream){//Send compressed content directly to client
					String contentEncoding = ((ReadyInputStream)is).getContentEncoding();
					he.getResponseHeaders().put("Content-Encoding", contentEncoding);
				}
				he.sendResponse(200,"OK",contentType,
						getResourceSize(is,path,this::getCompiledStream), 
						is,false
						);
			}
			return true;
		}
		return false;
	}

	/**
	 * In design mode the debug counter starts at "0". Header names that are null or empty are
	 * skipped. The raw query is split on "&", and each part is stored under "http:url:" plus its
	 * still-encoded key, with the value decoded as UTF-8. For example, "q=a%20b&flag" gives q = "a
	 * b" and flag = "".
	 */
	private void provideStarterData(BaseSession session, BaseHttpExchange he,DataValues data) {

		if(webServer.designMode){
			data.put("debug-values:$$count","0");
		}
		data.put("http:server:cachecrumb", he.getWebServer().getCacheCrumb());
		data.put("http:document",he.getDocument());
		data.put("http:method", he.getMethod());
		data.put("http:protocol",he.getProtocol());
		if(session != null){
			data.put("http:session:class", session.getClass().getSimpleName());
		}

		he.requestHeaders.forEach((k,v)->{
			if(k==null||k.isEmpty()){
				return;
			}
			data.put("http:request:"+k, v);
		});

		String query=he.getRequestURI().getRawQuery(); // get query string, (note, slight difference from getQuery())
		if(query!=null){
			data.put("http:query", query);
			String[] params=query.split("&");
			for(String param:params){
				int eq=param.indexOf("=");
				if(eq==-1){
					data.put("http:url:"+param,"");
				}else{
					String key=param.substring(0,eq);
					String value=param.substring(eq+1,param.length());
					try{
						value=URLDecoder.decode(value,"UTF-8"); //Decode using utf-8 regardless of http-request encoding
					}catch(UnsupportedEncodingException ex){}
					data.put("http:url:"+key,value);
				}
			}
		}
	}
	

	@Override
	public void setServer(BaseWebServer server) {
		this.webServer=server;
		this.httpContext=httpContext.replaceFirst("~/", webServer.getAddrBase());
	}
	
	/**
	 * Byte lengths keyed by path, filled by getStreamLength and guarded by locking on the map
	 * itself.
	 */
	final HashMap<String,Long> sizes=new HashMap<String,Long>();
	

	/**
	 * Returns the cached length, or reads the whole source or public stream, counts its bytes and
	 * caches the total. The lock covers only the map access, not the read, so concurrent misses
	 * can each measure the same path.
	 */
	private long getStreamLength(String path, boolean src) throws IOException{
		
		Long cached;
		synchronized(sizes){
			cached=sizes.get(path); 
		}
		if(cached==null){
			InputStream is=src?getSrcStream(path):getPubStream(path);
			try(is){
				byte[] buffer=new byte[1024];
				long size=0;
				int length;
				do{
					length=is.read(buffer,0,buffer.length);
					if(length>0){
						size+=length;
					}
				}while(length>0);
				cached=size;
				synchronized(sizes){
					sizes.put(path, cached);
				}
			}
		}
		return cached;
	}

	/**
	 * A path beginning "__saction/" names a cached action by the hash that follows. A miss answers
	 * 404, and a hit renders the action's code as a template. Both cases return true so handle
	 * stops.
	 */
	private boolean sqlActionProcess(String path, BaseHttpExchange he) throws Exception {
		if(path.startsWith("__saction/")==false){
			return false;
		}
		String actionHash=path.substring("__saction/".length());
		CachedAction cachedAction=webServer.getCachedAction(actionHash);
		if(cachedAction==null){
			he.sendResponse(404,"Action not found");
			return true;
		}
		processGxContent(he, cachedAction.getCode(), path);
		return true;
	}

}
