/*
 * Starts a callback through the API with one POST form holding the trimmed credentials, the caller
 * and recipient numbers and, when given, a line. The constructor rewrites every plus sign in both
 * numbers as 00. exec then writes the form as UTF-8, reads the trimmed response and returns it. If
 * any I/O step throws, it returns local_exception after logging a warning.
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

public class CallbackAction extends AObveroAction {

	private String caller;
	private String recipient;
	private String line;
	
	public CallbackAction(String user, String password, String caller,
			String recipient, String line) {
		super(user, password);
		// A null caller or recipient throws NullPointerException here; e.g. +420601234567 becomes
		// 00420601234567, and every plus is replaced, not only a leading one.
		this.caller = caller.replace("+", "00");
		this.recipient = recipient.replace("+", "00");
		this.line = line;
	}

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
		String postData;
		HttpURLConnection urlConnection = null;
		
		try {
			url = new URL(apiBase() + "/callback");
			// A null line leaves the line field out of the form instead of sending it empty or as
			// the text null.
			if (this.line == null) {
				postData = "user="+encode(user)+"&password="+encode(password)+"&caller="+encode(caller)+"&recipient="+encode(recipient);
			} else {
				postData = "user="+encode(user)+"&password="+encode(password)+"&caller="+encode(caller)+"&recipient="+encode(recipient)+"&line="+encode(line);
			}
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setReadTimeout(10000);
			urlConnection.setConnectTimeout(15000);
			// Zero selects the default chunk length, so the body is streamed in chunks without a
			// Content-Length header.
			urlConnection.setChunkedStreamingMode(0);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);

			// Getting the output stream opens the connection, so the later connect call has no
			// further effect; the body must be written and closed before the response is read.
			OutputStream os = urlConnection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os,"UTF-8"));
			writer.write(postData);
			writer.flush();
			writer.close();
			os.close();
			
			urlConnection.connect();
			
			content = this.readResponse(urlConnection);
			
		} catch (MalformedURLException e) {
			Log.w("cz.obvero.androidcallback.CallbackActionn",e.getMessage());
			
		} catch (IOException e) {
			Log.w("cz.obvero.androidcallback.CallbackActionn",e.getMessage());
			
		}finally {
			if (urlConnection != null) urlConnection.disconnect();
		}		
		
		return content;
	}
}
