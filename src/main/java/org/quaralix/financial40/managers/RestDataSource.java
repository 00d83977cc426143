/*
 * Turns each DataSource call into one HTTP request against a URL made of a base address resource
 * plus a path taken from the model class name. get, getList, put and delete all go through doRest.
 * doRest adds identifying headers, saved properties and per-call headers, may send a form-encoded
 * body, and returns the raw response text, or null on failure. Model JSON is handled by a
 * per-class Gson serializer, while replies to put and delete are parsed as Fin40Response. Failures
 * are not thrown; they go to the optional error listener as an HTTP-style code.
 */
package org.quaralix.financial40.managers;

import android.content.Context;
import android.provider.Settings;
import android.util.Pair;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.quaralix.financial40.R;
import org.quaralix.financial40.activities.Fin40Activity;
import org.quaralix.financial40.models.Fin40Response;
import org.quaralix.financial40.models.PersistModel;
import org.quaralix.financial40.utils.DebugModeLogger;

/**
 * Generic data source that retrieves information from the REST server.
 */
public class RestDataSource<T extends PersistModel> implements DataSource<T> {

    /**
     * Marker key in a per-call pair list; its value becomes the request body instead of a header.
     */
    protected static final String PAYLOAD = "PAYLOAD";
    protected static final String VERB = "X-Fin40-Http-Verb";
    protected static GsonDataSerializer<Fin40Response> responseSerializer = GsonDataSerializer.getForClass(Fin40Response.class);
    /**
     * Shared by all instances and read once, by the first constructed source, from the platform's
     * ANDROID_ID; it is sent on every request.
     */
    protected static String deviceId;
    protected GsonDataSerializer<T> serializer;
    protected String baseUrl;
    protected Context context;
    protected String urlString;
    protected DataSource.OnErrorListener listener = null;
    /**
     * Headers saved by setProperty and sent on every later request of this source.
     */
    private List<Pair<String, String>> params = new ArrayList<>();

    public RestDataSource(Context c, Class<T> clazz) {
        this.context = c;
        baseUrl = c.getString(R.string.url_middleware);
        serializer = GsonDataSerializer.getForClass(clazz);
        if (deviceId == null) {
            deviceId = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        // Must come after baseUrl is set, because the endpoint URL is built on top of it.
        setEndpointClass(clazz);
    }

    public void setProperty(String key, String value) {
        // Adding the same key twice keeps both pairs, but setRequestProperty replaces by key, so
        // the later value is the one sent.
        params.add(new Pair<>(key, value));
    }

    public T get(long id) {
        // The id becomes a path segment; id 42 requests the endpoint URL plus "/42".
        String res = doRest(id + "", null);

        return serializer.deserialize(res);
    }

    public List<T> getList(int limit, int offset, String... args) {
        String params = null;

        if (args != null && args.length > 0) {
            StringBuilder sb = new StringBuilder();
            for (String vs : args) {
                sb.append("/").append(vs);
            }
            // Arguments are joined as extra path segments, so {"a","b"} becomes "a/b" and is
            // appended after the endpoint.
            params = sb.substring(1);
        }
        String res = doRest(params, null);

        return serializer.deserialize_array(res);

    }

    public Fin40Response put(T model) {
        String json = serializer.serialize(model);
        DebugModeLogger.log("REST POST", json);
        return put(json);
    }

    protected Fin40Response put(String json) {
        // Sending the JSON under PAYLOAD makes doRest post it as a form body.
        String res = doRest(null, new Pair[]{new Pair<>(PAYLOAD, json)});
        return responseSerializer.deserialize(res);
    }

    public Fin40Response put(List<T> models) {
        return put(serializer.serialize(models));
    }

    public Fin40Response delete(T model) {
        // No body is sent, so the request goes out as a GET, and the DELETE intent travels only in
        // the custom verb header.
        String res = doRest(model.id + "", new Pair[]{new Pair<>(VERB, "DELETE")});
        return responseSerializer.deserialize(res);
    }

    public void setOnErrorListener(DataSource.OnErrorListener l) {
        this.listener = l;
    }

    private void connect(HttpURLConnection con) throws RestException {
        try {
            // getResponseCode sends the request and waits for the status, so any status other than
            // 200 becomes a RestException carrying that code.
            if (HttpURLConnection.HTTP_OK != con.getResponseCode()) {
                DebugModeLogger.log("RESPONSE HEADERS", con.getHeaderFields().toString());
                throw new RestException(con.getResponseCode(), con.getResponseMessage());
            }
        } catch (IOException e) {
            // Network failures while reading the status map to code 499, so the listener still
            // receives a number.
            throw new RestException(499, "Bad Connection: " + e.getMessage());
        } finally {
            DebugModeLogger.log("REST URL", con.getURL().toString());
        }
    }

    protected String doRest(String urlParams, @SuppressWarnings("unchecked") Pair<String, String>[] props) {

        // A local copy, so appending the path never alters the endpoint stored by
        // setEndpointClass.
        String urlString = this.urlString;
        HttpURLConnection con = null;
        String res = null;
        String outstr = null;

        urlString = urlParams == null ? urlString : urlString + "/" + urlParams;

        DebugModeLogger.log("DO REST URL", urlString);

        try {
            con = (HttpURLConnection) new URL(urlString).openConnection();
            con.setRequestProperty("Accept-Encoding", "");

            // Some device tracking

            //Device Version
            con.setRequestProperty("X-Fin40-Client-Version", "Android:1.3.5");

            //Device ID
            con.setRequestProperty("X-Fin40-Device-ID", deviceId);

            //Get any saved request properties
            if (this.params != null && !this.params.isEmpty()) {
                for (Pair<String, String> p : this.params) {
                    con.setRequestProperty(p.first, p.second);
                }
            }

            //Get any request properties for this individual call
            if (props != null) {
                for (Pair<String, String> p : props) {
                    if (PAYLOAD.equals(p.first)) {
                        // The payload is URL-encoded as UTF-8 under the form field submission
                        // rather than set as a header; if several PAYLOAD pairs are passed, the
                        // last one wins.
                        outstr = "submission=" + URLEncoder.encode(p.second, "UTF-8");
                    } else {
                        // Per-call headers are applied after the saved ones, so a shared key takes
                        // the per-call value.
                        con.setRequestProperty(p.first, p.second);
                    }
                }
            }

            // Set after both header lists, so neither list can override it.
            con.setRequestProperty("Connection", "close");
            DebugModeLogger.log("PROPS", con.getRequestProperties().toString());

            con.setDoInput(true);

            if (outstr != null) {
                con.setDoOutput(true);
                byte[] rawOut = outstr.getBytes();
                // Fixed-length streaming needs the exact byte count up front, and setting doOutput
                // makes HttpURLConnection send a POST.
                con.setFixedLengthStreamingMode(rawOut.length);
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                BufferedOutputStream os = new BufferedOutputStream(con.getOutputStream());
                os.write(rawOut);
                os.flush();
                os.close();
            } else {
                // Only the bodiless path checks the status explicitly; on the POST path an error
                // status surfaces as an IOException from getInputStream and is reported as 404.
                connect(con);
                //Here, we want to decrement the notification count on the activity
                if (con.getHeaderField("X-Fin40-New") != null && context instanceof Fin40Activity) {
                    ((Fin40Activity) context).setNotificationCount(((Fin40Activity) context).getNotificationCount() - 1);
                }
            }

            //Stream the input and build the response to be deserialized
            InputStreamReader is = new InputStreamReader(new BufferedInputStream(con.getInputStream()), "UTF-8");
            StringBuilder sb = new StringBuilder();
            int ch;

            while ((ch = is.read()) != -1)
                sb.append((char) ch);

            is.close();
            res = sb.toString();
            DebugModeLogger.log("RESTDATASOURCE", "response: " + res);
        } catch (MalformedURLException uE) {
            // Every failure leaves res null: the listener gets 400 here, 404 for other I/O errors,
            // and the RestException code otherwise.
            reportError(400, uE);
            DebugModeLogger.log("RESTDATASOURCE", "Bad URL: " + urlString);
        } catch (IOException ioE) {
            reportError(404, ioE);
        } catch (RestException r) {
            reportError(r.code, r);
        } finally {
            if (con != null) {
                // Runs on success and on failure alike, so an opened connection is released.
                con.disconnect();
            }
        }

        return res;
    }

    private void reportError(final int code, final Throwable e) {
        DebugModeLogger.stacktrace(e);
        e.printStackTrace();

        if (listener != null) {
            listener.onError(code);
        }
    }

    public void setEndpointClass(Class klass) {
        // Strips a leading Fin40 and a trailing Submission, then lowercases, so a class named
        // Fin40FooSubmission maps to baseUrl + "foo".
        String url = klass.getSimpleName().replaceAll("(?:^Fin40)|(?:Submission$)", "").toLowerCase();
        urlString = baseUrl + url;
    }

    private static class RestException extends Exception {
        /**
         * Either the HTTP status from the server or 499 for a connection failure; it is passed on
         * to the error listener.
         */
        public int code;

        public RestException(int code, String message) {
            super(code + ": " + message);
            this.code = code;
        }
    }
}
