/*
 * Turns incoming push data messages into message notifications when MainActivity is not in the
 * foreground, and keeps the chosen ringtone in the app's preferences. The saved tone name is read
 * by ringtone and mapped by ringtoneUri to a raw resource. ensureChannels builds a channel whose
 * id carries that name and deletes channels made for other names, so a changed tone takes effect
 * at the next post. Every message is posted under one tag with a fresh id, so messages stack
 * rather than replace each other, and clear cancels exactly those. The static helpers are also
 * called directly by the tests.
 */
package app.prilerio;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/** Posts push data messages as message notifications while the app is in the background, on a
 *  channel that sounds the chosen ringtone. Also keeps that ringtone setting. */
public class PrilerioMessagingService extends FirebaseMessagingService {
    /** The message channel's id is this plus the tone, since a channel's sound is fixed once made. */
    private static final String CH_MESSAGES = "messages_";
    /**
     * Both notify and clear use this tag, so clear cancels only notifications posted here; if the
     * two ever differ, messages are no longer cleared.
     */
    private static final String TAG_MESSAGE = "message";
    /**
     * Static and in-memory only: it grows by one per message and starts again from this value in a
     * new process.
     */
    private static int nextId = 7401;

    /**
     * One private preferences file holds the "ringtone" key that ringtone reads.
     */
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("prilerio", Context.MODE_PRIVATE);
    }

    /**
     * Falls back to "prilerio" when no tone was ever saved, and that name maps to ring_prilerio.
     */
    static String ringtone(Context c) { return prefs(c).getString("ringtone", "prilerio"); }

    /** The tone's raw resource ring_&lt;tone&gt;; an unknown tone falls back to ring_prilerio. */
    static Uri ringtoneUri(Context c, String tone) {
        // getIdentifier returns 0 when there is no raw resource with that name; for example, tone
        // "retro" looks up ring_retro.
        int id = c.getResources().getIdentifier("ring_" + tone, "raw", c.getPackageName());
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + c.getPackageName() + "/"
            + (id != 0 ? id : R.raw.ring_prilerio));
    }

    /** Makes the message channel for the chosen ringtone, deletes the ones for earlier tones, and
     *  returns its id. */
    static String ensureChannels(Context c) {
        String tone = ringtone(c);
        String id = CH_MESSAGES + tone;
        // Devices before O have no channels, so nothing is created there, but the id is still
        // returned for the builder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return id;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        // Removes every earlier tone's channel; switching from "prilerio" to "retro" deletes
        // messages_prilerio, so only one message channel ever remains, as the setRingtone test
        // expects.
        for (NotificationChannel ch : nm.getNotificationChannels())
            if (ch.getId().startsWith(CH_MESSAGES) && !ch.getId().equals(id)) nm.deleteNotificationChannel(ch.getId());
        // The channel is created only when missing, since re-creating an existing id would not
        // change its sound.
        if (nm.getNotificationChannel(id) == null) {
            NotificationChannel ch = new NotificationChannel(id, "Messages", NotificationManager.IMPORTANCE_HIGH);
            ch.setSound(ringtoneUri(c, tone), new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            nm.createNotificationChannel(ch);
        }
        return id;
    }

    /** Drops the message notifications; the ongoing-call and update notifications stay. */
    static void clear(Context c) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        // Cancels by tag and id, matching how onMessageReceived posts them; untagged notifications
        // are left alone.
        for (StatusBarNotification n : nm.getActiveNotifications())
            if (TAG_MESSAGE.equals(n.getTag())) nm.cancel(TAG_MESSAGE, n.getId());
    }

    @Override public void onMessageReceived(RemoteMessage message) {
        // The page shows what comes while the app is in the foreground.
        if (MainActivity.foreground) return;
        // The data map supplies the "title" and "body" keys shown in the notification.
        Map<String, String> data = message.getData();
        // All message notifications share request code 6 with FLAG_UPDATE_CURRENT, so they share
        // one PendingIntent that reopens MainActivity with CLEAR_TOP.
        PendingIntent open = PendingIntent.getActivity(this, 6,
            new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The channel is checked on every message so that it always matches the currently saved
        // tone.
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, ensureChannels(this))
            .setSmallIcon(R.drawable.ic_stat_prilerio).setColor(0xFF17181C)
            .setContentTitle(data.get("title")).setContentText(data.get("body"))
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true).setContentIntent(open);
        // nextId++ gives each message its own id, so a new message adds to earlier ones instead of
        // replacing them.
        NotificationManagerCompat.from(this).notify(TAG_MESSAGE, nextId++, b.build());
    }
}
