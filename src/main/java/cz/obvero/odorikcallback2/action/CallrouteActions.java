/*
 * Manages the call routes of one public number through the API: listing routes, adding one,
 * deleting one, and deleting every route for a given source number. It also lists the account's
 * public numbers. The constructor normalizes the public number once, and it forms the path of
 * every route request; when it is null, those route methods return null, or false, without any
 * network call. Each request opens its own connection with a 10 s read and 15 s connect timeout
 * and sends the trimmed credentials. It returns the trimmed response body and disconnects in
 * finally; on an I/O failure it logs a warning and returns local_exception.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallrouteActions extends AObveroAction {
    /**
     * Normalized public number; null makes every route method return early.
     */
    private String publicNumber = null;

    public CallrouteActions(String user, String password, String publicNumber) {
        super(user, password);
        this.publicNumber = normalizeNumber(publicNumber);
    }

    @Override
    public String exec() {
        return execGetRoutes();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Prefixes numbers of exactly nine characters with 00420, e.g. 601234567 becomes
     * 00420601234567; any other length and null pass through unchanged.
     */
    private String normalizeNumber(String number) {
        if (number != null && number.length() == 9) {
            number = "00420" + number;
        }
        return number;
    }

    /**
     * Returns null without a public number, the trimmed JSON text of the routes on success, and
     * local_exception after a logged failure. HTTP error statuses also end there, since
     * getInputStream throws IOException for them.
     */
    public String execGetRoutes() {
        // Http connection
        URL url;
        String content;
        HttpURLConnection urlConnection = null;

        if (this.publicNumber == null)
            return null;

        content = "local_exception";

        // The return inside try still runs the finally block, so the connection is disconnected
        // after the body has been read.
        try {
            // create url
            url = new URL(apiBase() + "/public_numbers/" + encode(this.publicNumber) + "/routes.json?user="
                    + encode(user) + "&password=" + encode(password));
            // make connection
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setDoInput(true);
            // force connect
            urlConnection.connect();
            // read response
            return this.readResponse(urlConnection);

        } catch (MalformedURLException e) {
            Log.w("cz.obvero.androidcallback.execGetRoutes", e.getMessage());
        } catch (IOException e) {
            Log.w("cz.obvero.androidcallback.execGetRoutes", e.getMessage());
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }

        return content;
    }

    public String execSetRoute(String sourceNumber, String ringingNumber, boolean replaceBySourceNumber) {
        // Http connection
        URL url;
        String content;
        String postData;
        HttpURLConnection urlConnection = null;

        if (this.publicNumber == null)
            return null;

        content = "local_exception";

        postData = "user=" + encode(user) + "&password=" + encode(password);

        try {
            url = new URL(apiBase() + "/public_numbers/" + encode(this.publicNumber) + "/routes.json");
            // The asterisk is appended unencoded; any other source number is normalized first, so
            // 601234567 is sent as 00420601234567.
            if (sourceNumber == null) {// route for any source number
				postData+="&source_number=*";
			} else {
				postData+="&source_number="+encode(normalizeNumber(sourceNumber));
			}
			// The ringing number is normalized the same way; a null one reaches the form as the
			// text null, since normalizeNumber returns it unchanged.
			postData+="&ringing_number="+encode(normalizeNumber(ringingNumber));
			// The flag is always sent explicitly, as true or false.
			if (replaceBySourceNumber) {
				postData+="&replace_by_source_number=true";
			} else {
				postData+="&replace_by_source_number=false";
			}

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);
            // Default chunk length; the form is streamed without a Content-Length header.
            urlConnection.setChunkedStreamingMode(0);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            // Getting the output stream opens the connection, so the body is written before
            // connect, which then does nothing more.
            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(postData);
            writer.flush();
            writer.close();
            os.close();

            urlConnection.connect();

            return this.readResponse(urlConnection);

        } catch (MalformedURLException e) {
            Log.w("cz.obvero.androidcallback.execSetRoute MalformedURLException", e.getMessage());
        } catch (IOException e) {
            Log.w("cz.obvero.androidcallback.execSetRoute IOException", e.getMessage());
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }

        return content;
    }
    
	/**
	 * Deletes one route by id with a DELETE request carrying the credentials in the query string.
	 * Returns null without a public number, the trimmed response on success, or local_exception on
	 * failure.
	 */
	public String execDelRoute(String id) {
		//Http connection
		URL url;
		String content;
		HttpURLConnection urlConnection = null;

		if (this.publicNumber == null) return null;

		content="local_exception";
					
		try {
			
			url = new URL(apiBase() + "/public_numbers/"+encode(this.publicNumber)+"/routes/"+encode(id)+".json?user="+encode(user)+"&password="+encode(password));

			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("DELETE");
			urlConnection.setReadTimeout(10000);
			urlConnection.setConnectTimeout(15000);
			urlConnection.setDoInput(true);
	
			urlConnection.connect();
			
			return this.readResponse(urlConnection);			
			
		} catch (MalformedURLException e) {
			Log.w("cz.obvero.androidcallback.execDelRoute",e.getMessage());
		} catch (IOException e) {
			Log.w("cz.obvero.androidcallback.execDelRoute",e.getMessage());
		} finally {
			if (urlConnection != null) urlConnection.disconnect();
		}		
		
		return content;
	}

	/**
	 * Fetches all routes and deletes each one whose source_number equals the normalized
	 * sourceNumber, e.g. 601234567 matches routes stored under 00420601234567. Returns false
	 * without a public number, or when the route list is not a JSON array, such as
	 * local_exception. A route missing id or source_number also returns false and stops the loop.
	 * A delete that fails does not stop the remaining deletes.
	 */
	public boolean execDelAllConditionedRoutes(String sourceNumber) {
		boolean retVal = true;
		
		if (publicNumber == null) return false;
		
		String routes = execGetRoutes();
		
		try {
			JSONArray routesInArray = new JSONArray(routes);
			for (int i = 0; i < routesInArray.length(); i++) {
				JSONObject oneRoute = routesInArray.getJSONObject(i);
				String id = oneRoute.getString("id");
				String source_number = oneRoute.getString("source_number");
				
				if (normalizeNumber(sourceNumber).equals(source_number)) {
					String res = execDelRoute(id);
					
					// Only an exact {} body counts as a successful delete; local_exception or any
					// other text marks the whole call as failed.
					if (!res.equals("{}")) {
						retVal = false;
					}
				}
			}
		} catch (JSONException e) {
			Log.w("cz.obvero.androidcallback.CallrouteActions.execDelAllRoutes()",e.getMessage());
			retVal = false;
		}
		
		return retVal;
	}
    
    /**
     * Lists the account's public numbers, adding shared ones when includeSharedNumbers is true;
     * unlike the route methods it works even without a public number.
     */
    public String getPublicAndSharedNumbers(boolean includeSharedNumbers) {
        // Http connection
        URL url;
        String content;
        HttpURLConnection urlConnection = null;

        content = "local_exception";

        try {
            // create url
            if (includeSharedNumbers)
                url = new URL(apiBase() + "/public_numbers.json?include_shared_numbers=true&user=" + encode(user)
                        + "&password=" + encode(password));
            else
                url = new URL(apiBase() + "/public_numbers.json?include_shared_numbers=false&user="
                        + encode(user) + "&password=" + encode(password));
            // make connection
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setDoInput(true);
            // force connect
            urlConnection.connect();
            // read response
            return this.readResponse(urlConnection);

        } catch (MalformedURLException e) {
            Log.w("cz.obvero.androidcallback.getPublicAndSharedNumbers", e.getMessage());
        } catch (IOException e) {
            Log.w("cz.obvero.androidcallback.getPublicAndSharedNumbers", e.getMessage());
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }

        return content;
    }
}
