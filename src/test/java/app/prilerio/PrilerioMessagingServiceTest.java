/*
 * Runs PrilerioMessagingService.onMessageReceived on a Robolectric-built service with a data
 * message carrying a title and a body. It checks that a message in the background is posted with
 * that title and text on a channel that sounds the saved tone. It also checks that launching
 * MainActivity clears the message and that a message arriving in the foreground posts nothing.
 */
package app.prilerio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrilerioMessagingServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = context.getSystemService(NotificationManager.class);

    /**
     * MainActivity.foreground is static, so it is reset in case an earlier test left it true,
     * which would suppress every post.
     */
    @Before public void freshProcess() { MainActivity.foreground = false; }

    private void receive() {
        Robolectric.buildService(PrilerioMessagingService.class).create().get().onMessageReceived(
            new RemoteMessage.Builder("prilerio").addData("title", "Ana").addData("body", "Hi").build());
    }

    @Test public void aMessageInTheBackgroundIsPostedOnTheChannelOfTheSavedTone() {
        // The saved tone "chime" must decide which channel the message is posted on.
        PrilerioMessagingService.prefs(context).edit().putString("ringtone", "chime").apply();
        receive();
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Ana", shadowOf(n).getContentTitle());
        assertEquals("Hi", shadowOf(n).getContentText());
        assertEquals(PrilerioMessagingService.ringtoneUri(context, "chime"), nm.getNotificationChannel(n.getChannelId()).getSound());
        // Pins the URI form: package name followed by the numeric raw resource id.
        assertEquals("android.resource://app.prilerio/" + R.raw.ring_chime, PrilerioMessagingService.ringtoneUri(context, "chime").toString());
    }

    @Test public void nothingIsPostedInTheForegroundAndResumingClearsMessages() {
        receive();
        // The first message is posted in the background; launching and resuming the activity must
        // then clear it.
        Host.launch();
        assertEquals(0, shadowOf(nm).size());
        // With the activity in the foreground, a new message posts nothing.
        receive();
        assertEquals(0, shadowOf(nm).size());
    }
}
