/*
 * Drives PrilerioCall through Host.Call against Robolectric shadows of audio, power, vibrator,
 * media player and services. start is expected to switch to communication mode, request voice
 * focus, pick the earpiece, speaker or headset, hold a proximity wake lock for voice calls or keep
 * the screen on for video, and start CallService with an ongoing notification. stop undoes each of
 * those steps. ring plays the saved or given tone according to the ringer mode and vibrates;
 * stopRing ends both. setRingtone goes through PrilerioMessagingService's channel handling. A
 * hang-up from CallService's notification action or a removed task reaches a listener call. Each
 * test runs on its own launched activity.
 */
package app.prilerio;

import static android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
import static android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
import static android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.WindowManager;

import com.getcapacitor.JSObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PrilerioCallPluginTest {
    private final MainActivity activity = Host.launch().get();
    private final AudioManager audio = activity.getSystemService(AudioManager.class);
    private final Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
    /**
     * Receives every MediaPlayer in creation order through the listener set in phone(), so
     * players.get(0) is the first tone started.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before public void phone() {
        // The phone offers only an earpiece and a speaker for communication; a headset exists only
        // in the test that adds one.
        shadowOf(audio).setAvailableCommunicationDevices(List.of(device(TYPE_BUILTIN_EARPIECE), device(TYPE_BUILTIN_SPEAKER)));
        // Without support for this wake-lock level, the voice-call checks on the proximity lock
        // would have no lock to test.
        shadowOf(activity.getSystemService(PowerManager.class)).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
        shadowOf(vibrator).setHasVibrator(true);
        // Registers media info for the "prilerio" and "retro" tone URIs (1000 ms long, no
        // preparation delay) so that the shadow player can prepare them; "calm" is registered only
        // in the test where it throws.
        for (String tone : new String[] {"prilerio", "retro"})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, PrilerioMessagingService.ringtoneUri(activity, tone)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    private static AudioDeviceInfo device(int type) { return AudioDeviceInfoBuilder.newBuilder().setType(type).build(); }

    private JSObject call(String method, JSObject data) throws Exception {
        return new Host.Call(activity.getBridge(), "PrilerioCall", method, data).result();
    }

    /** CallService, started with the intent that start sent, as Android starts it. */
    private ServiceController<CallService> service() {
        // Robolectric records the service start instead of running it, so the intent sent by start
        // is taken here and the service is then built from it.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(CallService.class.getName(), started.getComponent().getClassName());
        // Flags 0 and start id 1 stand for the first start command.
        return Robolectric.buildService(CallService.class, started).create().startCommand(0, 1);
    }

    @Test public void startVoiceUsesTheEarpieceAndRunsTheServiceInTheForeground() throws Exception {
        // A call without "video" counts as a voice call, and the result reports where audio goes.
        JSObject state = call("start", new JSObject().put("title", "Ana"));
        assertFalse(state.getBool("speaker"));
        assertFalse(state.getBool("headset"));
        // Voice setup: communication mode, focus with voice usage, earpiece routing, and a held
        // proximity wake lock.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertEquals(AudioAttributes.USAGE_VOICE_COMMUNICATION,
            shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest.getAudioAttributes().getUsage());
        assertEquals(TYPE_BUILTIN_EARPIECE, audio.getCommunicationDevice().getType());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Notification n = shadowOf(service().get()).getLastForegroundNotification();
        assertEquals("Ana", shadowOf(n).getContentTitle());
        assertEquals("Call in progress · tap to return", shadowOf(n).getContentText());
        assertEquals("Hang up", n.actions[0].title);
        // FLAG_ONGOING_EVENT keeps the call notification from being swiped away.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    @Test public void startVideoUsesTheSpeakerAndKeepsTheScreenOn() throws Exception {
        // Video routes to the speaker and sets FLAG_KEEP_SCREEN_ON instead of taking a wake lock.
        assertTrue(call("start", new JSObject().put("video", true)).getBool("speaker"));
        assertEquals(TYPE_BUILTIN_SPEAKER, audio.getCommunicationDevice().getType());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertNull(ShadowPowerManager.getLatestWakeLock());
        // Turning the speaker off during a video call still takes no proximity lock.
        call("setSpeaker", new JSObject().put("on", false));
        assertNull(ShadowPowerManager.getLatestWakeLock());
    }

    @Test public void aHeadsetWinsOverTheSpeaker() throws Exception {
        AudioDeviceInfo headset = device(TYPE_WIRED_HEADSET);
        // The headset is both an available communication device and a current output device.
        shadowOf(audio).addAvailableCommunicationDevice(headset, false);
        shadowOf(audio).setOutputDevices(List.of(headset));
        // Even though video would pick the speaker, the connected headset is chosen.
        assertTrue(call("start", new JSObject().put("video", true)).getBool("headset"));
        assertEquals(TYPE_WIRED_HEADSET, audio.getCommunicationDevice().getType());
    }

    @Test public void stopRestoresNormalAudioAndStopsTheService() throws Exception {
        call("start", new JSObject());
        // stop must undo each step of start: normal mode, no communication device, focus
        // abandoned, wake lock released and the service stopped.
        call("stop", new JSObject());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertNull(audio.getCommunicationDevice());
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusRequest());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(CallService.class.getName(),
            shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test public void ringFollowsTheRingerMode() throws Exception {
        // The saved tone is used when ring is given no "tone".
        PrilerioMessagingService.prefs(activity).edit().putString("ringtone", "retro").apply();
        call("ring", new JSObject());
        ShadowMediaPlayer ring = shadowOf(players.get(0));
        assertEquals(ShadowMediaPlayer.State.STARTED, ring.getState());
        // In normal ringer mode the tone loops with ringtone usage, from the saved tone's URI, and
        // the phone vibrates.
        assertTrue(players.get(0).isLooping());
        assertEquals(AudioAttributes.USAGE_NOTIFICATION_RINGTONE, ring.getAudioAttributes().getUsage());
        assertEquals(DataSource.toDataSource(activity, PrilerioMessagingService.ringtoneUri(activity, "retro")), ring.getDataSource());
        assertTrue(shadowOf(vibrator).isVibrating());

        // In vibrate mode the earlier player is released (END), no new one is created, and
        // vibration goes on.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        call("ring", new JSObject());
        assertEquals(ShadowMediaPlayer.State.END, ring.getState());
        assertEquals(1, players.size());
        assertTrue(shadowOf(vibrator).isVibrating());

        // Silent mode creates no player and stops vibration.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        call("ring", new JSObject());
        assertEquals(1, players.size());
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test public void aPreviewPlaysOnceAsMediaWithoutBuzz() throws Exception {
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // A preview plays the given tone even in silent mode, but only once, with media usage and
        // no vibration.
        call("ring", new JSObject().put("tone", "retro").put("preview", true));
        ShadowMediaPlayer preview = shadowOf(players.get(0));
        assertEquals(ShadowMediaPlayer.State.STARTED, preview.getState());
        assertFalse(players.get(0).isLooping());
        assertEquals(AudioAttributes.USAGE_MEDIA, preview.getAudioAttributes().getUsage());
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test public void aToneThatCannotBeOpenedIsReleased() throws Exception {
        // Opening the "calm" URI throws IOException, yet the player created for it must still end
        // up released.
        ShadowMediaPlayer.addException(DataSource.toDataSource(activity, PrilerioMessagingService.ringtoneUri(activity, "calm")), new IOException());
        call("ring", new JSObject().put("tone", "calm"));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    @Test public void stopRingEndsToneAndBuzz() throws Exception {
        call("ring", new JSObject());
        // stopRing releases the player and stops vibration.
        call("stopRing", new JSObject());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test public void setRingtoneSavesTheToneAndRepointsTheMessageChannel() throws Exception {
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        // Two changes in a row must leave a single channel whose sound is the latest tone.
        call("setRingtone", new JSObject().put("tone", "calm"));
        call("setRingtone", new JSObject().put("tone", "pulse"));
        assertEquals("pulse", PrilerioMessagingService.ringtone(activity));
        assertEquals(1, nm.getNotificationChannels().size());
        assertEquals(PrilerioMessagingService.ringtoneUri(activity, "pulse"), nm.getNotificationChannels().get(0).getSound());
    }

    @Test public void setSpeakerReroutesDuringACall() throws Exception {
        call("start", new JSObject());
        // Moving to the speaker releases the proximity wake lock, since the earpiece is no longer
        // in use.
        assertTrue(call("setSpeaker", new JSObject().put("on", true)).getBool("speaker"));
        assertEquals(TYPE_BUILTIN_SPEAKER, audio.getCommunicationDevice().getType());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test public void hangUpFromTheNotificationOrASwipeTellsThePageAndStopsTheService() throws Exception {
        // A listener call is never finished, so each hangup event adds one more result to its
        // queue.
        Host.Call hangup = new Host.Call(activity.getBridge(), "PrilerioCall", "addListener", new JSObject().put("eventName", "hangup"));
        call("start", new JSObject());
        ServiceController<CallService> service = service();
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        // The Hang up action's saved intent is sent to the running service as a second start
        // command (start id 2).
        service.withIntent(shadowOf(n.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertNotNull(hangup.result());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // A second call tests onTaskRemoved, the path taken when the app is swiped away.
        call("start", new JSObject());
        CallService swiped = service().get();
        swiped.onTaskRemoved(null);
        assertNotNull(hangup.result());
        assertTrue(shadowOf(swiped).isStoppedBySelf());
    }
}
