package com.supersonic.eventsmodule;

import android.os.AsyncTask;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * POSTs the data (first parameter) to the URL (second) and tells the listener, on the main thread,
 * whether the server answered 2xx; a network error counts as a failure.
 */
public class EventsSender extends AsyncTask<String, Void, Boolean> {
    private final IEventsSenderResultListener mResultListener;

    public EventsSender(IEventsSenderResultListener resultListener) {
        mResultListener = resultListener;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        try {
            // params[1] is the URL and params[0] the body, so execute must get both in that order.
            HttpURLConnection connection = (HttpURLConnection) new URL(params[1]).openConnection();
            try {
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(params[0].getBytes("UTF-8"));
                // Closed before the status is asked for, so the whole body is sent first.
                out.close();
                // Only 2xx counts; 204 gives true, 500 gives false.
                return connection.getResponseCode() / 100 == 2;
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            // Any exception, such as a malformed URL, reports false instead of failing the task.
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        mResultListener.onEventsSenderResult(success);
    }
}
