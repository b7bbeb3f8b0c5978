/*
 * Dispatches each request to the server's action for its path, then replies 200 "OK" if the action
 * sent nothing itself. An ErrorResult becomes either a rendered error page or a bare status with
 * an empty body, depending on isShowError, and any other exception becomes a 500 page. setServer
 * must run before handle because it supplies webServer.
 */
package eu.prideno.wwwsrv;

import eu.prideno.common.logging.Log;

import java.io.IOException;
import java.nio.charset.Charset;

public class ActionHandler implements GenericHandler{
	String httpContext;
	Charset utf8=Charset.forName("utf-8");
	private PathMap compatiblePathMap;
	
	@Override
	public String getHttpContext() {
		return httpContext;
	}
	
	public ActionHandler(String httpContext) {
		this.httpContext=httpContext;
	}
	
	@Override
	public void setCompatibleContexts(PathMap handlerPathMap) {

		this.compatiblePathMap=handlerPathMap;
	}

	@Override
	public void handle(BaseHttpExchange he) throws IOException{
		String path=he.getRequestURI().getPath();
		Log.debug("Action request " + he.getMethod()+" /"+path+" "+he.getRemoteAddress().toString().split(":")[0]);
		try{
			webServer.runActionHandler(path,he,BaseSession.getSession(he));
			if(he.isSent()==false){
				he.sendResponse(200, "OK");
			}
		}catch(ErrorResult ex){
			if(ex.isShowError()){
				webServer.getErrorHandlerIntf().handle(he, ex , ex.getCode(),ex.getStatus());
			}else{
				he.sendResponseHeaders(ex.getCode(), ex.getStatus() ,0);
				he.getResponseBody().close();
				
			}
		}catch(Exception ex){
			webServer.getErrorHandlerIntf().handle(he, ex, 500,"Internal server error");
		}
		
	}

	BaseWebServer webServer;

	@Override
	public void setServer(BaseWebServer server) {
		this.webServer=server;
		// The first "~/" in the context is replaced by the server's address base, so "~/act/" with
		// base "/app/" becomes "/app/act/".
		this.httpContext=httpContext.replaceFirst("~/", webServer.getAddrBase());
	}

}
