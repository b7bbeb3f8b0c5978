/*
 * Wraps HttpURLConnection to call an API rooted at a fixed base URL. Every request joins that
 * base, normalised to end in a slash, with an endpoint stripped of one leading slash. It applies
 * optional Basic authorization and the custom headers stored through setCustomProperty, and
 * accepts only HTTP 200. processApiRequest sends nothing, raw file bytes or a Gson-serialised
 * object and parses the reply with Gson; uploadFile always posts a file's bytes. receiveFile hands
 * the open response stream to the caller, who must close it. Refused connections become ApiError
 * or ApiConnectionError carrying this client and the address.
 */
package eu.prideno.api;

import com.google.gson.Gson;

import eu.prideno.common.files.StreamUtils;
import eu.prideno.utils.GsonUtils;
import eu.prideno.wwwsrv.ReadyInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.TreeMap;

public class ApiClient {

    private static final Gson GSON = GsonUtils.newGson(true);

    private static final boolean DEBUG = false;

    //Concatenated "Basic XXXXXX" representing the http Authorization header. Null if no credentials have been set
    private final String authString;
    /**
     * Always ends in a slash, so endpoints are appended without adding a separator.
     */
    private final String apiUrl;

    public ApiClient(String apiUrl) {
        this(apiUrl, null, null);
    }

    public ApiClient(String apiUrl, String apiUser, String apiPassword) {
        if (apiUrl.endsWith("/")) this.apiUrl = apiUrl;
        else this.apiUrl = apiUrl + "/";

        if (apiUser != null)
            this.authString = "Basic " + Base64.getEncoder().encodeToString((apiUser + ":" + apiPassword).getBytes());
        else
            this.authString = null;
    }

    public void processApiRequest(String endpoint, Object requestObject) throws IOException {
        processApiRequest(endpoint, requestObject, null);
    }

    public <T> T processApiRequest(String endpoint, Object requestObject, Class<T> responseClass) throws IOException {
        return processApiRequest(endpoint, requestObject, null, responseClass);
    }

    public <T> T processApiRequest(String endpoint, Object requestObject, String contentType, Class<T> responseClass) throws IOException {
        if (endpoint.startsWith("/")) endpoint = endpoint.substring(1);

        String address = apiUrl + endpoint;

        try {
            URL url = new URL(address);
            HttpURLConnection cnn = (HttpURLConnection) url.openConnection();
            try {

                //Set the authorization header
                if (authString != null) cnn.setRequestProperty("Authorization", authString);

                //Set the requestMethod to POST if an object is sent, GET if not
                cnn.setDoOutput(requestObject != null);
                cnn.setRequestMethod(requestObject == null ? "GET" : "POST");
                // Custom headers are applied after Authorization, so a custom Authorization entry
                // replaces it, and before the explicit content type, which therefore wins over a
                // custom Content-Type.
                this.customProperties.forEach((key, value) -> {
                    cnn.setRequestProperty(key, value);
                });
                if (contentType != null) {
                    cnn.setRequestProperty("Content-Type", contentType);
                }

                //Write request object to the stream, if set: a file as raw bytes, anything else as json
                if (requestObject != null) {
                    // A File body gets no default Content-Type, unlike other objects, which
                    // default to application/json.
                    if (requestObject instanceof File) {
                        try (OutputStream os = cnn.getOutputStream()) {
                            File file = (File) requestObject;
                            try (FileInputStream fis = new FileInputStream(file)) {
                                StreamUtils.copyStream(fis, os);
                            }
                        } catch (java.net.ConnectException ce) {
                            // A refused connection while opening the body stream surfaces as a
                            // plain IOException here, whereas one raised later, for example by
                            // getResponseCode on a GET, reaches the outer catch and becomes
                            // ApiError.
                            throw new IOException("Could not connect to server " + ce.getClass().getName());
                        }
                    } else {
                        //Set content type header if not set
                        if (contentType == null) {
                            cnn.setRequestProperty("Content-Type", "application/json");
                        }
                        try (OutputStream os = cnn.getOutputStream()) {
                            try (Writer writer = new OutputStreamWriter(os, StandardCharsets.UTF_8)) {
                                GSON.toJson(requestObject, writer);
                            }
                        } catch (java.net.ConnectException ce) {
                            throw new IOException("Could not connect to server " + ce.getClass().getName());
                        }
                    }
                }

                // Any status other than 200, including other 2xx codes such as 201 or 204, counts
                // as failure.
                if (cnn.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("Api request to " + endpoint + " failed with HTTP " + cnn.getResponseCode() + " " + cnn.getResponseMessage());

                // With no response class the body is never read; the connection is still closed in
                // the finally block.
                if (responseClass == null) return null;

                //Parse the response into the response class
                try (InputStream is = cnn.getInputStream()) {
                    try (InputStreamReader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
                        return GSON.fromJson(reader, responseClass);
                    }
                }

            } finally {
                // disconnect runs on every path, so no connection outlives this call.
                cnn.disconnect();
            }

        } catch (ConnectException ex) {
            throw new ApiError(this, address, "Error while connecting to " + address);
        }

    }

    /**
     * The overloads that return nothing pass a null content type and response class; the overload
     * taking a response class defaults the content type to application/octet-stream.
     */
    public void uploadFile(String endpoint, File file) throws IOException {
        uploadFile(endpoint, file, file.getName(), null);
    }

    public void uploadFile(String endpoint, File file, String name) throws IOException {
        uploadFile(endpoint, file, name, null);
    }

    public void uploadFile(String endpoint, File file, String name, String contentType) throws IOException {
        uploadFile(endpoint, file, name, contentType, null);
    }

    public <T> T uploadFile(String endpoint, File file, Class<T> responseClass) throws IOException {
        return uploadFile(endpoint, file, file.getName(), "application/octet-stream", responseClass);
    }

    /**
     * Always POSTs the raw bytes of the file. Unlike processApiRequest, Content-Type is set before
     * the custom headers, so a custom Content-Type entry overrides the argument here.
     * Content-Disposition is set afterwards and overrides any custom one. Example: name "log.txt"
     * yields attachment; filename="log.txt".
     */
    public <T> T uploadFile(String endpoint, File file, String name, String contentType, Class<T> responseClass) throws IOException {
        if (endpoint.startsWith("/")) endpoint = endpoint.substring(1);

        String address = apiUrl + endpoint;

        try {
            URL url = new URL(address);
            HttpURLConnection cnn = (HttpURLConnection) url.openConnection();
            try {

                //Set the authorization header
                if (authString != null) cnn.setRequestProperty("Authorization", authString);

                //Set the requestMethod to POST
                cnn.setDoOutput(true);
                cnn.setRequestMethod("POST");

                cnn.setRequestProperty("Content-Type", contentType);
                this.customProperties.forEach((key, value) -> {
                    cnn.setRequestProperty(key, value);
                });

                if (name != null) {
                    cnn.setRequestProperty("Content-Disposition", "attachment; filename=\"" + name + "\"");
                }

                //Write file contents to the stream
                try (OutputStream os = cnn.getOutputStream()) {
                    try (InputStream is = new FileInputStream(file)) {
                        StreamUtils.copyStream(is, os);
                    }
                } catch (java.net.ConnectException ce) {
                    throw new IOException("Could not connect to server " + ce.getClass().getName());
                }

                if (cnn.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("Api file upload to " + endpoint + " failed with HTTP " + cnn.getResponseCode() + " " + cnn.getResponseMessage());

                if (responseClass == null) return null;

                //Parse the response into the response class
                try (InputStream is = cnn.getInputStream()) {
                    try (InputStreamReader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
                        return GSON.fromJson(reader, responseClass);
                    }
                }

            } finally {
                cnn.disconnect();
            }

        } catch (ConnectException ex) {
            throw new ApiError(this, address, "Error while connecting to " + address);
        }

    }


    /**
     * Keys compare case-insensitively: setting "device-access-token" after "Device-Access-Token"
     * replaces the value but keeps the first spelling of the key. Headers are applied in sorted
     * key order on every request made through this client.
     */
    TreeMap<String, String> customProperties = new TreeMap<>(String::compareToIgnoreCase);

    public void setCustomProperty(String key, String value) {
        customProperties.put(key, value);
    }

    /**
     * String payloads are encoded as UTF-8 before sending; this no-payload overload sends a bare
     * GET with no body.
     */
    public ReadyInputStream receiveFile(String endpoint) throws IOException {
        return receiveFile(endpoint, (byte[]) null, null);
    }

    public ReadyInputStream receiveFile(String endpoint, byte[] payload) throws IOException {
        return receiveFile(endpoint, payload, null);
    }

    public ReadyInputStream receiveFile(String endpoint, String payload) throws IOException {
        return receiveFile(endpoint, payload.getBytes(StandardCharsets.UTF_8), null);
    }

    public ReadyInputStream receiveFile(String endpoint, String payload, String contentType) throws IOException {
        return receiveFile(endpoint, payload.getBytes(StandardCharsets.UTF_8), contentType);
    }

    /**
     * The method stays GET even when a payload is written. On success the open connection, its
     * stream and the declared content length go into the returned ReadyInputStream;
     * getContentLengthLong gives -1 when the server sends no length.
     */
    public ReadyInputStream receiveFile(String endpoint, byte[] payload, String contentType) throws IOException {
        if (endpoint.startsWith("/")) endpoint = endpoint.substring(1);

        String address = apiUrl + endpoint;
        URL url = new URL(address);
        HttpURLConnection cnn = (HttpURLConnection) url.openConnection();
        try {

            //Set the authorization header
            if (authString != null) cnn.setRequestProperty("Authorization", authString);

            //The requestMethod is GET; output is only enabled when a payload is sent
            cnn.setDoOutput(payload != null);
            cnn.setRequestMethod("GET");
            this.customProperties.forEach((key, value) -> {
                cnn.setRequestProperty(key, value);
            });
            if (contentType != null) cnn.setRequestProperty("Content-Type", contentType);

            //Write the payload to the stream, if set
            if (payload != null) {
                try (OutputStream os = cnn.getOutputStream()) {
                    os.write(payload);
                }
            }

            // A non-200 status throws ApiResponseError, which carries the status code and message
            // alongside this client and the address.
            if (cnn.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new ApiResponseError(cnn.getResponseCode(), cnn.getResponseMessage(),
                        this, address,
                        "Api file upload to " + endpoint + " failed with HTTP " + cnn.getResponseCode() + " " + cnn.getResponseMessage());

            //Return the inputstream
            return new ReadyInputStream(cnn, cnn.getInputStream(), cnn.getContentLengthLong());

        } catch (ConnectException ex) {
            // Connection refusals are caught before the general IOException handler, so they are
            // reported as ApiConnectionError rather than rethrown unchanged.
            throw new ApiConnectionError(this, address, "Error while connecting to " + address);
        } catch (IOException ex) {
            //Only a returned stream releases the connection on close
            cnn.disconnect();
            throw ex;
        }
    }

    /**
     * Returns the normalised base URL, including its trailing slash.
     */
    @Override
    public String toString() {
        return this.apiUrl;
    }
}
