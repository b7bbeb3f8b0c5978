/*
 * Routes requests under "/" by their first path segment to named callbacks. POST callbacks get the
 * request body parsed by Gson into a registered class, and GET callbacks take no input. Return
 * values go out as pretty-printed JSON, or as JPEG when they are images. ErrorResult becomes a
 * JSON reply with its own code and status, and any other exception becomes a 500 JSON reply.
 * Callbacks are registered with the add overloads before requests arrive.
 */
package eu.prideno.wwwsrv.impl.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import eu.prideno.common.files.StreamUtils;
import eu.prideno.wwwsrv.BaseHttpExchange;
import eu.prideno.wwwsrv.BaseWebServer;
import eu.prideno.wwwsrv.ErrorResult;
import eu.prideno.wwwsrv.GenericHandler;
import eu.prideno.wwwsrv.PathMap;

import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.imageio.ImageIO;

public class BasicJsonApiHandler implements GenericHandler {

    private static final String CONTEXT = "/";
    /**
     * One shared instance is used for parsing requests, writing results and building error bodies.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    @Override
    public String getHttpContext() {
        return CONTEXT;
    }

    BaseWebServer server;
    private PathMap compatiblePathMap;

    @Override
    public void setServer(BaseWebServer server) {
        this.server = server;
    }

    @Override
    public void setCompatibleContexts(PathMap handlerPathMap) {
        this.compatiblePathMap = handlerPathMap;
    }

    @Override
    public void handle(BaseHttpExchange he) throws IOException {
        try {
            // Only the leading context is removed; the method name is the first remaining segment.
            String path = he.getRequestURI().getPath().substring(CONTEXT.length());
            // Splitting with a limit of 2 keeps only the first segment: "/users/5?x" becomes
            // "users/5?x", and the method is "users".
            String method = path.split("[/\\?]", 2)[0];
            // post request?
            HandlerStub handler = runnersPost.get(method);
            if (handler == null) {
                // get request?
                BasicJsonApiGetRunner runner = runnersGet.get(method);
                if (runner == null) {
                    throw new ErrorResult(404, "Method not found");
                }
                Object response = runner.run();
                sendResponse(he, response);
                return;
            }
            try (var is = he.getRequestBody()) {
                // The body is read as text up to a 64 MiB limit before parsing.
                String json = StreamUtils.readToString(he.getRequestBody(), 64 * 1024 * 1024);
                // The JSON is parsed into the class given to add, so the callback receives a typed
                // object.
                Object response = handler.runner.run(GSON.fromJson(json, handler.clazz));
                sendResponse(he, response);
            }
        } catch (Exception ex) {
            // Callbacks can throw ErrorResult to choose the reply code and status themselves.
            if (ex instanceof ErrorResult) {
                ErrorResult er = (ErrorResult) ex;
                he.sendResponse(er.getCode(), er.getStatus(), "application/json", errorJson(er.getCode(), er.getStatus()));
            } else {
                he.sendResponse(500, "Exception", "application/json", errorJson(500, "Exception"));
            }
        }
    }

    /**
     * The error goes out as code, status and message; the message is the status, so an exception's
     * own message and trace stay out of the reply.
     */
    private static String errorJson(int code, String status) {
        var error = new LinkedHashMap<String, Object>();
        error.put("code", code);
        error.put("status", status);
        error.put("message", status);
        return GSON.toJson(error);
    }

    private void sendResponse(BaseHttpExchange he, Object response) throws IOException {
        if (response == null) {
            // A null result is sent as the JSON text "null".
            he.sendResponse(200, "OK", "text/json", GSON.toJson(response));
            return;
        }
        if (response instanceof RenderedImage) {
            RenderedImage image = (RenderedImage) response;
            byte[] data;
            try (var baos = new ByteArrayOutputStream()) {
                // The image is encoded fully in memory so its byte length is known before the
                // headers are sent.
                ImageIO.write(image, "jpeg", baos);
                data = baos.toByteArray();
            }
            try (var bais = new ByteArrayInputStream(data)) {
                he.sendResponse(200, "OK", "image/JPEG", data.length, bais, false);
            }
            return;
        }
        he.sendResponse(200, "OK", "text/json", GSON.toJson(response));
    }

    /**
     * Pairs a POST callback with the class its request body is parsed into.
     */
    class HandlerStub<T> {

        BasicJsonApiPostRunner<T> runner;
        Class<T> clazz;

    }

    /**
     * Keyed by method name; adding the same name again replaces the earlier callback.
     */
    HashMap<String, HandlerStub> runnersPost = new HashMap<>();
    HashMap<String, BasicJsonApiGetRunner> runnersGet = new HashMap<>();

    public <T> void add(String name, Class<T> clazz, BasicJsonApiPostRunner<T> runner) {
        HandlerStub hs = new HandlerStub<>();
        hs.runner = runner;
        hs.clazz = clazz;
        runnersPost.put(name, hs);
    }

    public <T> void add(String name, BasicJsonApiGetRunner<T> runner) {
        runnersGet.put(name, runner);
    }
}
