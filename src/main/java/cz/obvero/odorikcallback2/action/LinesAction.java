/*
 * Fetches the account's lines with one GET request carrying the trimmed credentials in the query
 * string; exec simply delegates to getLines. The response body comes back trimmed and with its
 * line breaks removed. When building the URL, connecting or reading throws, the failure is logged
 * as a warning and the text local_exception is returned instead.
 */
package cz.obvero.odorikcallback2.action;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.io.UnsupportedEncodingException;

public class LinesAction extends AObveroAction {

    public LinesAction(String user, String password) {
        super(user, password);
    }

    @Override
    public String exec() {
        return getLines();
    }

    /**
     * Percent-encodes a query value as UTF-8, e.g. john doe+1 becomes john+doe%2B1; UTF-8 is a
     * required charset, so the catch only wraps the checked exception.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getLines() {
        URL url;
        String content = "local_exception";
        HttpURLConnection urlConnection = null;

        // content keeps local_exception unless readResponse returns; the finally block disconnects
        // in both cases once a connection was opened.
        try {
            // create url
            url = new URL(apiBase() + "/lines.json?user=" + encode(user) + "&password=" + encode(password));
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
            Log.w("cz.obvero.androidcallback.LinesAction", e.getMessage());
        } catch (IOException e) {
            Log.w("cz.obvero.androidcallback.LinesAction", e.getMessage());
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }

        return content;
    }
}
