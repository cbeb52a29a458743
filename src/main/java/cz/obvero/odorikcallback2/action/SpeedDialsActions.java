/*
 * Reads and edits the account's speed dials through the API: exec lists them, and separate methods
 * insert, update and delete one entry. Each method opens its own HttpURLConnection with a 10 s
 * read and 15 s connect timeout and sends the trimmed credentials. It returns the trimmed response
 * body and disconnects in finally. Insert and update send a UTF-8 form body, while list and delete
 * put the credentials in the query string. Every method starts from local_exception and returns it
 * when building the URL or any I/O step throws, HTTP error statuses included, since getInputStream
 * throws for them.
 */
package cz.obvero.odorikcallback2.action;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.io.UnsupportedEncodingException;

public class SpeedDialsActions extends AObveroAction {

    public SpeedDialsActions(String user, String password) {
        super(user, password);
    }

    @Override
    public String exec() {
        return execGetSpeedDials();
    }

    /**
     * Percent-encodes a value as UTF-8, e.g. +420 601 becomes %2B420+601; a null value is sent as
     * the text null through String.valueOf.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Creates a speed dial: id is sent as the shortcut field and phone as number. Nothing is
     * normalized here, so a leading plus is encoded as %2B rather than rewritten as 00.
     */
    public String insertSpeedDials(String id, String name, String phone) {

        URL url;
        String content = "local_exception";
        String data;
        HttpURLConnection urlConnection = null;

        // The body is built before the try block, so an argument that cannot be encoded fails
        // before any connection exists.
        data = "user=" + encode(user) + "&password=" + encode(password) + "&shortcut=" + encode(id) + "&number=" + encode(phone)
                + "&name=" + encode(name);

        try {
            // create url
            url = new URL(apiBase() + "/speed_dials.json");
            // make connection
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);
            // Default chunk length; the body is streamed without a Content-Length header.
            urlConnection.setChunkedStreamingMode(0);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            // write request body
            OutputStream os = urlConnection.getOutputStream();
            // Getting the output stream already opened the connection; closing the writer flushes
            // and ends the body, and the later connect call does nothing more.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(data);
            writer.flush();
            writer.close();
            os.close();
            // connect
            urlConnection.connect();
            // read response
            content = this.readResponse(urlConnection);

        } catch (MalformedURLException e) {
            Log.w("cz.obvero.androidcallback.SpeedDialsActions", e.getMessage());
        } catch (IOException e) {
            Log.w("cz.obvero.androidcallback.SpeedDialsActions", e.getMessage());
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }

        return content;

    }

    /**
     * Updates the entry addressed by id with a PUT to its own URL; the id travels both in the path
     * and as a form field, next to the number and name.
     */
    public String updateSpeedDials(String id, String name, String phone) {

        URL url;
        String content = "local_exception";
        String data;
        HttpURLConnection urlConnection = null;

        data = "user=" + encode(user) + "&password=" + encode(password) + "&id=" + encode(id) + "&number=" + encode(phone)
                + "&name=" + encode(name);

        try {
            // create url
            url = new URL(apiBase() + "/speed_dials/" + encode(id) + ".json");
            // make connection
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("PUT");
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setChunkedStreamingMode(0);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            // write request body
            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(data);
            writer.flush();
            writer.close();
            os.close();
            // connect
            urlConnection.connect();

            // read response
            content = this.readResponse(urlConnection);
            // The response body is also logged at warning level under the tag async.
            Log.w("async", content);

        } catch (MalformedURLException e) {
            Log.w("cz.obvero.androidcallback.SpeedDialsActions", e.getMessage());
        } catch (IOException e) {
            Log.w("cz.obvero.androidcallback.SpeedDialsActions", e.getMessage());
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }

        return content;
    }

    /**
     * Deletes the speed dial with the given id; no body is written, so the credentials go in the
     * query string and output is switched off.
     */
    public String removeSpeedDials(String id) {
        URL url;
        String content = "local_exception";
        HttpURLConnection urlConnection = null;

        try {

            url = new URL(apiBase() + "/speed_dials/" + encode(id) + ".json?user=" + encode(user) + "&password="
                    + encode(password));
            // make connection
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("DELETE");
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(false);
            // connect
            urlConnection.connect();
            content = this.readResponse(urlConnection);

        } catch (MalformedURLException e) {
            Log.w("cz.obvero.androidcallback.SpeedDialsActions MalformedURLException", e.getMessage());
        } catch (IOException e) {
            Log.w("cz.obvero.androidcallback.SpeedDialsActions IOException", e.getMessage());
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }
        return content;
    }

    /**
     * Lists all speed dials for the account as the server's trimmed body, with line breaks removed
     * by readResponse, or local_exception after a logged failure.
     */
    public String execGetSpeedDials() {

        URL url;
        String content = "local_exception";
        HttpURLConnection urlConnection = null;

        try {
            // create url
            url = new URL(apiBase() + "/speed_dials.json?user=" + encode(user) + "&password=" + encode(password));
            // make connection
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setDoInput(true);
            // force connect
            urlConnection.connect();
            // read response
            content = this.readResponse(urlConnection);

        } catch (MalformedURLException e) {
            Log.w("cz.obvero.androidcallback.SpeedDialsActions", e.getMessage());
        } catch (IOException e) {
            Log.w("cz.obvero.androidcallback.SpeedDialsActions", e.getMessage());
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }

        return content;
    }
}
