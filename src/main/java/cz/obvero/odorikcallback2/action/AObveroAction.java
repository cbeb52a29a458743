package cz.obvero.odorikcallback2.action;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;

/**
 * Base for the Obvero API actions. User and password are trimmed once here, so every subclass
 * sends trimmed credentials; a null user or password throws NullPointerException.
 */
public abstract class AObveroAction {
    protected String user;
    protected String password;

    public AObveroAction(String user, String password) {
        this.user = user.trim();
        this.password = password.trim();
    }

    public abstract String exec();

    /**
     * Base address of the API. The system property obvero.api.base points the actions at
     * another server; without it they call the given address.
     */
    protected static String apiBase() {
        return System.getProperty("obvero.api.base", "https://www.obvero.cz/api/v1");
    }

    /**
     * Read http response and return it as string
     *
     * @return Content of http response as string
     */
    protected String readResponse(HttpURLConnection urlConnection) throws MalformedURLException, IOException {

        // Stays empty when no connection is given, so callers get "" rather than null.
        String content = "";

        if (urlConnection != null) {
            InputStream bis = new BufferedInputStream(urlConnection.getInputStream());
            BufferedReader br = new BufferedReader(new InputStreamReader(bis));

            StringBuilder sb = new StringBuilder();
            String line;
            // readLine drops line terminators, so a multi-line body is joined with no separator
            // before the final trim.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();
            bis.close();
            content = sb.toString();
            content = content.trim();
        }
        return content;
    }
}
