package com.evvolix.musica;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Fetches the SHOUTcast v1 status page (/7.html on the stream's host and port) of a live stream on
 * a worker thread and reads it into an ActionResult. On the main thread the callback gets exactly
 * one onResult, with ActionResult.none() when the page can't be read, and before it onError with
 * the stream URL and -1 (the page could not be fetched) or -3 (the answer is not a status page).
 * Nothing is called after cancel.
 */
public class ActionListener extends AsyncTask<String, Void, ActionResult> implements TrackInfoTask {
    static final int ERROR_IO = -1;
    static final int ERROR_NOT_STATUS_PAGE = -3;
    private static final int TIMEOUT_MILLIS = 15000;

    private final ActionCallback callback;
    private String url;
    private int errorCode;

    /** Receives the result of an ActionListener on the main thread. */
    public interface ActionCallback {
        void onResult(ActionResult result);

        void onError(String url, int code);
    }

    public ActionListener(ActionCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ActionResult doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            page = readStatusPage(url);
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = ERROR_IO;
            return ActionResult.none();
        }
        // CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE;
        // the song title may itself hold commas.
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) {
            errorCode = ERROR_NOT_STATUS_PAGE;
            return ActionResult.none();
        }
        try {
            return new ActionResult(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6].trim());
        } catch (NumberFormatException e) {
            errorCode = ERROR_NOT_STATUS_PAGE;
            return ActionResult.none();
        }
    }

    @Override
    protected void onPostExecute(ActionResult result) {
        if (errorCode != 0) {
            callback.onError(url, errorCode);
        }
        callback.onResult(result);
    }

    private static String readStatusPage(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        URLConnection connection = statusPage.openConnection();
        // A SHOUTcast v1 server sends its pages only to browsers; any other client gets the stream.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        InputStream in = connection.getInputStream();
        try {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                page.write(buffer, 0, n);
            }
            return page.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
