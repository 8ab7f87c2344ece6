/*
 * Sends one HTTPS request in the background and discards the response, logging only success or
 * errors.
 */
package agency.mobster.services;

import agency.mobster.Mobster;

import android.os.AsyncTask;
import android.util.Log;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Expects exactly two arguments, the HTTP method and then the URL; any other count does nothing.
 * Cancellation is checked before connecting and again before logging.
 */
public final class HttpCallTask extends AsyncTask<String, Void, Void> {
    @Override
    protected Void doInBackground(String... strings) {
        HttpsURLConnection connection = null;

        if (strings.length == 2 && !isCancelled()) {

            try {
                URL url = new URL(strings[1]);
                connection = (HttpsURLConnection) url.openConnection();
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestMethod(strings[0]);

                if (!isCancelled()) {
                    connection.connect();

                    int responseCode = connection.getResponseCode();
                    if (!isCancelled()) {
                        // Only 200 and 204 are logged as success; other codes pass silently, and
                        // the body is never read.
                        switch (responseCode) {
                            case 200:
                            case 204:
                                Log.d(Mobster.getTAG(), "Sending succesful");
                                break;
                        }
                    }
                }
            } catch (Exception e) {
                Log.d(Mobster.getTAG(), "load ERR: " + e.toString());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        // Always returns null, since the task yields no result.
        return null;
    }
}
