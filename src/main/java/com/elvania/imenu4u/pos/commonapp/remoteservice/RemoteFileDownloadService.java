/*
 * Downloads a file over a plain HttpURLConnection and streams the body straight into the target
 * file. The connection is disconnected in the finally block whether the copy finishes or fails.
 */
package com.elvania.imenu4u.pos.commonapp.remoteservice;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class RemoteFileDownloadService {

    public RemoteFileDownloadService(Context context) {
    }

    /** GETs url into target; on any failure no (partial) target file is left. */
    public void downloadFile(File target, String url) throws IOException {
        HttpURLConnection uc = (HttpURLConnection) new URL(url).openConnection();
        try {
            // 10 s to connect and 60 s between reads; a stalled server ends in a
            // SocketTimeoutException.
            uc.setConnectTimeout(10000);
            uc.setReadTimeout(60000);
            // Any status but 200 fails before the target is opened, so an existing target file is
            // left as it was.
            if (uc.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + uc.getResponseCode() + " for " + url);
            }
            target.getParentFile().mkdirs();
            try (InputStream in = uc.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                // Removes the partly written file before the error is passed on; a
                // FileOutputStream that cannot be opened ends here too.
                target.delete();
                throw e;
            }
        } finally {
            uc.disconnect();
        }
    }
}
