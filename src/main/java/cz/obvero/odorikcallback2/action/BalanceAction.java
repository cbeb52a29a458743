/*
 * Asks the API for the account balance with one GET request whose query string carries the
 * URL-encoded, trimmed credentials. It returns the response body trimmed and joined into one line,
 * or the text local_exception when the URL, connection or read fails. Such a failure is logged as
 * a warning, so callers must check for that value before using the result.
 */
package cz.obvero.odorikcallback2.action;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.io.UnsupportedEncodingException;

public class BalanceAction extends AObveroAction {

	public BalanceAction(String user, String password) {
		super(user, password);
	}

	/**
	 * Percent-encodes a query value as UTF-8, e.g. a b+c becomes a+b%2Bc; a null value is sent as
	 * the text null because of String.valueOf.
	 */
	private static String encode(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String exec() {
		
		URL url;
		String content="local_exception";
		HttpURLConnection urlConnection = null;
		
		// The finally block disconnects whether the read succeeded or threw.
		try {
			//create url
			url = new URL(apiBase() + "/balance?user="+encode(user)+"&password="+encode(password));
			//make connection
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setReadTimeout(10000);
			urlConnection.setConnectTimeout(15000);
			urlConnection.setDoInput(true);
			//force connect
			urlConnection.connect();
			//read response
			content = this.readResponse(urlConnection);
			
		} catch (MalformedURLException e) {
			Log.w("cz.obvero.androidcallback.BalanceAction",e.getMessage());
			
		} catch (IOException e) {
			Log.w("cz.obvero.androidcallback.BalanceAction",e.getMessage());

		} finally {
			if (urlConnection != null) urlConnection.disconnect();
		}

		return content;
	}

}
