/*
 * Runs one GET per call on an AsyncTask. The background step returns either the parsed Document or
 * the exception as a plain Object. onPostExecute then runs on the main thread and routes that
 * object to onSuccess or onFail by its type.
 */
package com.pelrorio.core.android.net;

import android.os.AsyncTask;

import com.pelrorio.core.net.ICallback;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Fetches an XML document on a background thread and calls back once on the main thread: with the
 * parsed document, or with the network, HTTP status or parse error.
 */
public class XmlLoader {

    public void GET(final String url, final ICallback<Document> callback) {
        new AsyncTask<Void, Void, Object>() {

            @Override
            protected Object doInBackground(Void... params) {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try {
                        int code = connection.getResponseCode();
                        // Integer division keeps the first digit: 200 and 204 give 2 and pass, 404
                        // gives 4 and 500 gives 5, and -1 for an invalid answer gives 0.
                        if (code / 100 != 2) {
                            return new IOException("HTTP " + code + " from " + url);
                        }
                        // The document is fully parsed from the stream before the finally block
                        // disconnects.
                        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                                .parse(connection.getInputStream());
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    // Returned, not thrown, so the failure reaches onFail on the main thread.
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result instanceof Document) {
                    callback.onSuccess((Document) result);
                } else {
                    callback.onFail((Throwable) result);
                }
            }
        }.execute();
    }
}
