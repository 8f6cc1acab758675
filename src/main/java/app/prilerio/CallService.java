package app.prilerio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/** Foreground service that keeps a call running off-screen, showing an ongoing notification with
 *  a hang-up action. Started and stopped by {@link PrilerioCallPlugin}. */
public class CallService extends Service {
    static final String CH_ONGOING = "call_ongoing";
    /**
     * Every startForeground uses this one id, so a repeated start replaces the ongoing
     * notification rather than adding a second.
     */
    static final int ID_ONGOING = 7301;
    static final String ACTION_HANGUP = "app.prilerio.CALL_HANGUP";

    static void start(Context ctx, boolean video, String title) {
        Intent i = new Intent(ctx, CallService.class).putExtra("video", video).putExtra("title", title);
        // From Android 8 a service started with startForegroundService must call startForeground
        // soon after, or the system stops the app. onStartCommand does so on every start except
        // the hang-up action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i);
        else ctx.startService(i);
    }

    static void stop(Context ctx) {
        ctx.stopService(new Intent(ctx, CallService.class));
    }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification's hang-up button points here; pass it on to the plugin.
        if (intent != null && ACTION_HANGUP.equals(intent.getAction())) {
            PrilerioCallPlugin.emitHangup();
            // The service stops itself here rather than waiting on the page. emitHangup does
            // nothing when no plugin instance is loaded, and the notification still has to go
            // away.
            stopSelf();
            return START_NOT_STICKY;
        }
        boolean video = intent != null && intent.getBooleanExtra("video", false);
        // Falls back when the extra is missing or null. start() always puts a title, but it may be
        // a null one.
        String title = (intent != null && intent.getStringExtra("title") != null)
            ? intent.getStringExtra("title") : "Xen call";
        ensureChannel(this);
        // Tap the notification → back to the in-progress call.
        PendingIntent open = PendingIntent.getActivity(this, 4,
            new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // FLAG_UPDATE_CURRENT makes each start refresh the existing PendingIntent instead of
        // creating another.
        PendingIntent hangup = PendingIntent.getService(this, 5,
            new Intent(this, CallService.class).setAction(ACTION_HANGUP),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n = new NotificationCompat.Builder(this, CH_ONGOING)
            .setSmallIcon(R.drawable.ic_stat_prilerio)
            .setColor(0xFF17181C)
            .setContentTitle(title)
            .setContentText(video ? "Video call in progress · tap to return" : "Call in progress · tap to return")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setUsesChronometer(true)
            .setContentIntent(open)
            .addAction(0, "Hang up", hangup)
            .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Video capture demands CAMERA among the declared types or the service throws; fall
            // back to mic-only if that's ever missing so an audio call can't be killed by it.
            int type = video
                ? android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                    | android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                : android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
            try { startForeground(ID_ONGOING, n, type); }
            catch (Exception e) { startForeground(ID_ONGOING, n, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE); }
        } else {
            startForeground(ID_ONGOING, n);
        }
        // Not sticky: if the process is killed, the service isn't recreated, since there would be
        // no call left to show.
        return START_NOT_STICKY;
    }

    // App swiped away: end the call rather than leave it running without a control.
    @Override public void onTaskRemoved(Intent rootIntent) {
        PrilerioCallPlugin.emitHangup();
        stopSelf();
    }

    private static void ensureChannel(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // The channel is created only once. On later runs the platform keeps the existing
        // channel's importance and sound, so editing these values has no effect there. LOW
        // importance means the channel plays no sound or heads-up.
        if (nm.getNotificationChannel(CH_ONGOING) == null) {
            NotificationChannel ch = new NotificationChannel(CH_ONGOING, "Ongoing calls", NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Shown while you're on a call");
            ch.setSound(null, null);
            nm.createNotificationChannel(ch);
        }
    }
}
