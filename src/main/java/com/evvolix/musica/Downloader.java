package com.evvolix.musica;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL over HTTP into a file, reporting progress and refusing unwanted content types. The data
 * goes to a temporary file that takes the target's name only once it is complete.
 */
public final class Downloader {

    /**
     * Told the size of the download and its progress; onProgress returns true to cancel it.
     */
    public interface ProgressListener {
        int getBufferSize();

        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private Downloader() {
    }

    public static void download(String fromUri, File to, String acceptHeader, Collection<String> unacceptableMediaTypes,
                                ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            // Throws for an error status (FileNotFoundException for 404)
            InputStream in = connection.getInputStream();

            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMediaTypes != null) {
                // "text/html; charset=utf-8" is compared as "text/html"
                String mediaType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMediaTypes.contains(mediaType))
                    throw new IOException("Unacceptable content type " + mediaType + " from " + fromUri);
            }
            listener.setTotalBytes(connection.getContentLength());

            File part = new File(to.getPath() + ".part");
            boolean cancelled = false;
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                long total = 0;
                long reported = 0;
                int count;
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                    if (total - reported >= listener.getBufferSize()) {
                        reported = total;
                        cancelled = listener.onProgress(total);
                    }
                }
                if (!cancelled && reported < total)
                    cancelled = listener.onProgress(total);
            } finally {
                out.close();
            }
            if (cancelled) {
                part.delete();
            } else if (!part.renameTo(to)) {
                part.delete();
                throw new IOException("Unable to rename " + part + " to " + to);
            }
        } finally {
            connection.disconnect();
        }
    }
}
