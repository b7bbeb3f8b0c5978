/*
 * Renders error pages. handle logs the exception, fills DataValues with the code, status group,
 * exception class, message and an HTML-escaped stack trace, and runs the "error.html" template
 * from the error stream through GxProcessor, using this handler as the stream provider. If
 * building the page fails, a plain 500 text is sent instead. setServer must run first because
 * rendering needs the server's database.
 */
package eu.prideno.wwwsrv;

import eu.prideno.common.files.StringList;
import eu.prideno.common.files.StringOutputStream;
import eu.prideno.common.logging.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;

/**
 * Provides the error handling functionality.
 * Renders error messages on the client using a template.
 * 
 *
 */
public abstract class BaseErrorHandler implements ErrorHandlerIntf, DocumentStreamProvider{

	final Charset utf8=Charset.forName("utf-8");
	String errorPath="errors/";
	String sourcePath="src/";
	protected PathMap compatiblePathMap;
	
	public void setCompatibleContexts(PathMap handlerPathMap){
		this.compatiblePathMap=handlerPathMap;
	}
	
	protected abstract InputStream getErrStream(String path);
	@Override
	public abstract InputStream getSrcStream(String path);
	
	/**
	 * Returns the handler matched by compatiblePathMap only if it also supplies document streams;
	 * null when no map is set or nothing suitable matches.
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


	/**
	 * Code and status are joined into one string such as "404 Not found", which intError splits
	 * again to obtain the status text for the template.
	 */
	@Override
	public void handle(BaseHttpExchange he,Exception ex,int code, String status) throws IOException {
		intError(ex,"error.html",he,""+code+" "+status,code,status);
	}
	

	private void intRenderFragment(GxProcessor gxp, String path,StringList output,DataValues data,boolean useSrcLocation) throws IOException {
		if(path.contains("__")){
			path=path.replaceFirst("__.*__", "");
		}
		StringList fragment=new StringList();
		try(InputStream is=useSrcLocation?getSrcStream("fragment/"+path):getErrStream(path)){
			if(is==null){
				throw new IOException("Fragment \""+(useSrcLocation?"fragment/"+path:path)+"\" does not exist"); //Mimic an InputStream exception
			}
			fragment.loadFromStream(is);
		}
		int lineIndex=0;
		for(String line:fragment){
			if(line.contains("@{")&&line.contains("}")){
				line=gxp.renderData(line,data,path,lineIndex++);
			}
			if(line.contains("@fragment:")){
				intRenderLineFragment(gxp,line,output,data);
			}
			output.add(line);
		}
		
	}

	private void intError(Exception ex, String errorhtml, BaseHttpExchange he,String errCode, int httpCode, String httpStatus) throws IOException{
		byte[] respData=null;
		try{
			Throwable cause=ex.getCause();
			// For an ActionError, the wrapped cause is logged instead when that cause is an
			// Exception.
			if(ex instanceof ActionError&&cause instanceof Exception){
				Log.error("Can't provide "+he.getDocument()+"(ActionError)",(Exception)cause);
			}else{
				Log.error("Can't provide "+he.getDocument(),ex);
			}
			StringList output=new StringList();
			DataValues data=new DataValues(null,he);
			String[] codes=errCode.split(" ",2);
			String code=codes[0];
			String status="";
			if(codes.length>1){
				status=codes[1];
			}
			// Codes starting with 403 or 404 keep their own group, other codes starting with 40
			// become "400", and everything else, such as 503, becomes "500".
			String group="500";
			if(code.startsWith("403")){
				group="403";
			}else if(code.startsWith("404")){
				group="404";
			}else if(code.startsWith("40")){
				group="400";
			}
			data.put("error:code",code);
			data.put("error:group",group);
			// Status and message go into HTML, so they are escaped; a null message gets a fixed
			// text.
			data.put("error:status",escapeHtml(status));
			
			data.put("error:class",ex.getClass().getName());
			String msg=ex.getMessage();
			data.put("error:msg",msg==null?"No detailed exception message":escapeHtml(msg));
			StringList sl=new StringList();
			sl.setBreakLine("\n");
			try(StringOutputStream sos=new StringOutputStream()){
				try(PrintStream ps=new PrintStream(sos)){
					ex.printStackTrace(ps);
					ps.flush();
					sl.setText(sos.getString());
				}
			}
			// Each stack trace line is escaped, lines starting with the listed package prefixes
			// are wrapped in strong, and lines are joined with <br/> afterwards.
			for(int i=0;i<sl.count();i++){
				String ln=escapeHtml(sl.get(i));
				String trimmed=ln.trim();
				if(trimmed.startsWith("eu.prideno")||trimmed.startsWith("bluem.")||trimmed.startsWith("dgs.")){
					ln="<strong>"+ln+"</strong>";//Bold our stack trace lines.
				}
				ln=ln.replace("\t","&nbsp;&nbsp;&nbsp;");//Three non-breaking spaces.
				sl.set(i,ln);
			}
			data.put("error:text",sl.getText().replace("\n","<br/>"));
			StringList source=new StringList();
			try(InputStream is=getErrStream(errorhtml)){
				source.loadFromStream(is);
			}
			new GxProcessor(data, he, null, errorhtml,false)
					.setDatabase(webServer.getDB())
					.setStreamProvider(this)
					.setDocumentNameForLogging("error-message")
					.process(source,output);
			respData=(output.getText().getBytes(utf8));
			he.getResponseHeaders().put("content-type", "text/html");
		}catch(Exception renderError){
			Log.error(renderError);
			he.sendResponse(500, "Internal server error experienced while delivering a formatted error message. See server logs for details");
			return;
		}
		// Headers go out only after the body bytes exist, so the content length is exact.
		he.sendResponseHeaders(httpCode, httpStatus ,respData.length);
		try(OutputStream os=he.getResponseBody()){
			os.write(respData);
		}
	}
	
	
	/**
	 * Escapes the five HTML-special characters, e.g. "<a href='x'>" becomes "&lt;a
	 * href=&#39;x&#39;&gt;"; null is returned as null.
	 */
	private static String escapeHtml(String text){
		if(text==null){
			return null;
		}
		StringBuilder sb=new StringBuilder(text.length());
		for(int i=0;i<text.length();i++){
			char c=text.charAt(i);
			switch(c){
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	private void intRenderLineFragment(GxProcessor gxp, String line, StringList output, DataValues data) throws IOException{
		int ih=line.indexOf("@fragment:");
		int ie=line.indexOf(";",ih);
		String text=line.substring(ih,ie);
		String[] parts=text.split(":");
		String file=parts[1];
		intRenderFragment(gxp,file,output,data,true);
	}
	

	BaseWebServer webServer;
	@Override
	public void setServer(BaseWebServer server) {
		this.webServer=server;
	}


}
