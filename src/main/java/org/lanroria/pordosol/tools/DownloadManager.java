/*
 * Downloads the whole body of a URL into memory on a background thread. StartDownload records the
 * URL, raises the downloading flag and executes the task. doInBackground reads the stream in
 * 1024-byte chunks, publishes percentage progress when the length is known, and stores the bytes
 * for getData. Callers poll Downloading, then check getData, which stays null after a failure.
 */
package org.lanroria.pordosol.tools;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadManager extends AsyncTask<String, Integer, String> {
    boolean downloading;
    String url;
    byte[] data;

    public String getUrl()
    {
        return url;
    }

    public byte[] getData()
    {
        return data;
    }

    public boolean Downloading()
    {
        return downloading;
    }

    public void StartDownload(String url)
    {
        this.url = url;
        downloading = true;

        // An AsyncTask instance runs only once, so each download needs a new DownloadManager.
        this.execute(url);
    }

    @Override
    protected String doInBackground(String ... urls) {
        InputStream input = null;
        try {
            URL url = new URL(urls[0]);
            URLConnection connection = url.openConnection();
            connection.connect();
            // getContentLength returns -1 when the server does not send a length; then no
            // progress is published.
            int fileLength = connection.getContentLength();
            // download the file
            input = new BufferedInputStream(connection.getInputStream());
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            long total = 0;
            int count;
            while ((count = input.read(buffer)) != -1) {
                // E.g. after 512 bytes of a 2048-byte body, 512 * 100 / 2048 publishes 25.
                total += count;
                // publishing the progress....
                if (fileLength > 0)
                    publishProgress((int) (total * 100 / fileLength));
                output.write(buffer, 0, count);
            }

            // data is set only once the stream has ended; an exception partway through leaves it
            // unset.
            this.data = output.toByteArray();
            output.flush();
            output.close();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        } finally {
            try {
                if (input != null)
                    input.close();
            } catch (Exception e) {
            }
        }

        // Cleared after success and failure alike; the task returns null, so the result is only
        // reachable through getData.
        downloading = false;

        return null;
    }


}
