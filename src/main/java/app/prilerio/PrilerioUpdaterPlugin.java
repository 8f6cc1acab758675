/*
 * Downloads an update APK and hands it to the system installer. install checks the url, fetches
 * the file over HTTP into the path that UpdateReceiver.apk names, copies it into a new
 * PackageInstaller session, and commits that session with a broadcast PendingIntent aimed at
 * UpdateReceiver's ACTION_STATUS. The page's call resolves as soon as commit returns; the install
 * outcome arrives later at the receiver, not at the page. Any exception along the way rejects the
 * call with its message.
 */
package app.prilerio;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@CapacitorPlugin(name = "PrilerioUpdater")
public class PrilerioUpdaterPlugin extends Plugin {

    /** Download the APK at url into cache/updates/prilerio-update.apk and commit it to a
     *  PackageInstaller session. The session's status comes back to {@link UpdateReceiver}. */
    @PluginMethod
    public void install(PluginCall call) {
        String url = call.getString("url");
        if (url == null) { call.reject("No update url."); return; }
        Context ctx = getContext();
        // The file location is shared with UpdateReceiver, which deletes it after a failed session
        // or once the package is replaced.
        File apk = UpdateReceiver.apk(ctx);
        File dir = apk.getParentFile();
        try {
            // mkdirs returning false becomes an IOException and so a rejection through the catch
            // below.
            if (!dir.exists() && !dir.mkdirs()) throw new IOException("No cache folder.");
            // A url whose scheme does not yield an HttpURLConnection fails this cast and is
            // rejected through the catch below.
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            try {
                // Only 200 counts as success; a 404 rejects with "Download failed: HTTP 404"
                // before any session exists.
                if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("Download failed: HTTP " + con.getResponseCode());
                // FileOutputStream truncates, so a new download replaces any earlier one.
                try (InputStream in = con.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                    copy(in, out);
                }
            } finally {
                // Runs on success and on failure, so the connection is released either way.
                con.disconnect();
            }
            PackageInstaller installer = ctx.getPackageManager().getPackageInstaller();
            // The session is created only after a complete download, so a failed download leaves
            // no session behind.
            int id = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            try (PackageInstaller.Session session = installer.openSession(id)) {
                try (InputStream in = new FileInputStream(apk);
                     OutputStream out = session.openWrite("prilerio-update.apk", 0, apk.length())) {
                    copy(in, out);
                    // fsync flushes the written bytes into the session before the stream closes
                    // and the session is committed.
                    session.fsync(out);
                }
                // Mutable, so that the installer can add its status extras.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
                PendingIntent status = PendingIntent.getBroadcast(ctx, 2,
                    new Intent(ctx, UpdateReceiver.class).setAction(UpdateReceiver.ACTION_STATUS), flags);
                // commit returns at once; the status is delivered to UpdateReceiver through the
                // PendingIntent above.
                session.commit(status.getIntentSender());
            }
            // Resolving means only that the session was committed, not that the install finished.
            call.resolve();
        } catch (Exception e) {
            // Exceptions without a message still reject with a readable text.
            call.reject(e.getMessage() != null ? e.getMessage() : "Update failed.");
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[64 * 1024];
        // Copies in 64 KiB blocks until read returns -1 at end of stream.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    }
}
