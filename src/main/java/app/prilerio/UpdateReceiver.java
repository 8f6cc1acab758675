/*
 * Handles two broadcasts: the system's notice that this app's package was replaced, and installer
 * status intents sent with ACTION_STATUS. After a replacement it deletes the cached update APK and
 * posts an "updated" notification. On a status of pending user action it launches the installer's
 * confirmation screen, and on any other non-success status it deletes the APK. apk() gives the one
 * file path used by cleanup.
 */
package app.prilerio;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.File;

public class UpdateReceiver extends BroadcastReceiver {
    private static final String CH_UPDATES = "updates";
    private static final int ID_UPDATED = 7201;
    static final String ACTION_STATUS = "app.prilerio.UPDATE_STATUS";

    @Override public void onReceive(Context c, Intent i) {
        String action = i.getAction();
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            cleanup(c);
            notifyUpdated(c);
        } else if (ACTION_STATUS.equals(action)) {
            // A missing status extra defaults to STATUS_FAILURE, so such an intent reaches the
            // cleanup branch.
            int status = i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                // The installer needs the user to confirm the update
                Intent confirm = i.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirm != null) {
                    // Clearing the selector and stripping URI-grant flags means the embedded
                    // intent starts only as the activity it resolves to, without passing this
                    // app's URI permissions along.
                    confirm.setSelector(null);
                    confirm.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                    ComponentName target = confirm.resolveActivity(c.getPackageManager());
                    // Nothing is launched if no activity resolves or the target is inside this
                    // app; NEW_TASK is required because a receiver context has no task.
                    if (target != null && !c.getPackageName().equals(target.getPackageName())) {
                        confirm.setComponent(target);
                        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        c.startActivity(confirm);
                    }
                }
            } else if (status != PackageInstaller.STATUS_SUCCESS) {
                // On success the file is kept here and removed later by the package-replaced
                // branch.
                cleanup(c);
            }
        }
    }

    /** The downloaded update, which PrilerioUpdaterPlugin writes. */
    static File apk(Context c) {
        return new File(new File(c.getCacheDir(), "updates"), "prilerio-update.apk");
    }

    private static void cleanup(Context c) {
        File f = apk(c);
        // The delete result is ignored, and a missing file is a no-op.
        if (f.exists()) f.delete();
    }

    private static void notifyUpdated(Context c) {
        if (!NotificationManagerCompat.from(c).areNotificationsEnabled()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = c.getSystemService(NotificationManager.class);
            // Channels exist only from API 26 and are created once, then reused.
            if (nm.getNotificationChannel(CH_UPDATES) == null)
                nm.createNotificationChannel(new NotificationChannel(CH_UPDATES, "Updates", NotificationManager.IMPORTANCE_DEFAULT));
        }
        PendingIntent pi = PendingIntent.getActivity(c, 3, new Intent(c, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        String v = "";
        // If the lookup fails, v stays empty and the title is just "Xen updated"; with versionName
        // "1.2" it reads "Xen updated 1.2".
        try { v = " " + c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName; } catch (Exception ignored) {}
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, CH_UPDATES)
                .setSmallIcon(R.drawable.ic_stat_prilerio).setColor(0xff17181c)
                .setContentTitle("Xen updated" + v).setContentText("Tap to open")
                .setAutoCancel(true).setContentIntent(pi);
        // A SecurityException from posting is swallowed, so the receiver never crashes here.
        try { NotificationManagerCompat.from(c).notify(ID_UPDATED, b.build()); }
        catch (SecurityException ignored) {}
    }
}
