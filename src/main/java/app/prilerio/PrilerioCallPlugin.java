package app.prilerio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.List;

@CapacitorPlugin(name = "PrilerioCall")
public class PrilerioCallPlugin extends Plugin {
    /**
     * Static so CallService can reach the plugin. It is set in load and cleared on destroy only if
     * it is still this object, so a newer instance isn't wiped.
     */
    private static PrilerioCallPlugin instance;
    private MediaPlayer ringPlayer;
    private Vibrator ringVibrator;
    private PowerManager.WakeLock proximity;
    private AudioFocusRequest focusRequest;
    private boolean active = false;
    private boolean speaker = false;
    private boolean video = false;

    @Override public void load() { instance = this; }

    /** Ends the in-progress call when the user hangs up from the ongoing-call notification. The
     *  notification is the only control left while the app is closed or backgrounded, so without
     *  this it could show but not end anything. */
    static void emitHangup() { if (instance != null) instance.notifyListeners("hangup", new JSObject()); }

    private AudioManager audio() { return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE); }

    /** Open the mic + call audio mode when a call connects. Holds audio focus, routes sound
     *  (speaker for video), and runs a foreground service so it keeps going off-screen / locked. */
    @PluginMethod
    public void start(PluginCall call) {
        // A call connecting ends any ring tone and buzz before the call audio takes over.
        stopRinging();
        // Boolean.TRUE.equals treats a null option as false.
        video = Boolean.TRUE.equals(call.getBoolean("video", false));
        String title = call.getString("title", "Prilerio call");
        AudioManager am = audio();
        // The communication mode is set first, so the focus request and the routing below act on
        // call audio.
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .build();
            am.requestAudioFocus(focusRequest);
        }
        // Output device: voice calls default to the earpiece (hold the phone to your ear); video
        // calls default to the loudspeaker, like FaceTime. A connected headset wins over both —
        // we never flip to the speaker while one is in.
        speaker = video;
        route();
        active = true;
        // Keep the screen dark while the phone's against your head — but never overrule video,
        // which needs the screen on to put the call up.
        getActivity().runOnUiThread(() -> {
            if (video) getActivity().getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else acquireProximity();
        });
        // Best-effort: keep the process alive off-screen via a quiet foreground notification.
        try { CallService.start(getContext(), video, title); } catch (Exception ignored) {}
        call.resolve(state());
    }

    /** Tear down call audio when the call ends. */
    @PluginMethod
    public void stop(PluginCall call) {
        release();
        call.resolve();
    }

    // ——— Ring on a connecting (ringing) call, so it's audible with the screen off. Uses the
    // chosen in-app tone looping on USAGE_NOTIFICATION_RINGTONE plus a vibration pattern, and
    // follows the ringer mode (Normal → sound + vibrate, Vibrate → buzz only, Silent → nothing).
    // A preview plays the tone once as media, whatever the ringer mode. Cleared by stopRing or
    // when the call starts. ———

    @PluginMethod
    public void ring(PluginCall call) {
        String tone = call.getString("tone", PrilerioMessagingService.ringtone(getContext()));
        boolean preview = Boolean.TRUE.equals(call.getBoolean("preview", false));
        stopRinging();
        Context ctx = getContext();
        int mode = audio().getRingerMode();
        // In silent mode a real ring does nothing at all, and the call still resolves. Only
        // previews get past this check.
        if (!preview && mode == AudioManager.RINGER_MODE_SILENT) { call.resolve(); return; }

        // Calls ring the handset, not the notification drawer, so buzz whenever the phone's out of
        // silent — the audible part still only runs in Normal. Previews skip the buzz: it's a
        // test, and it shouldn't go on past it.
        if (!preview) vibrate();

        if (preview || mode == AudioManager.RINGER_MODE_NORMAL) {
            MediaPlayer mp = null;
            try {
                mp = new MediaPlayer();
                mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(preview ? AudioAttributes.USAGE_MEDIA : AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
                mp.setDataSource(ctx, PrilerioMessagingService.ringtoneUri(ctx, tone));
                // A preview plays once. A real ring loops until stopRinging.
                mp.setLooping(!preview);
                mp.prepare();
                mp.start();
                // Kept only after start() succeeds, so that stopRinging can stop and release it.
                ringPlayer = mp;
            } catch (Exception e) {
                // A player that failed to open or start is released here, as nothing else holds it.
                if (mp != null) mp.release();
            }
        }
        call.resolve();
    }

    @PluginMethod
    public void stopRing(PluginCall call) {
        stopRinging();
        call.resolve();
    }

    /** Save the chosen ringtone and refresh the notification channels to match. */
    @PluginMethod
    public void setRingtone(PluginCall call) {
        String tone = call.getString("tone", "prilerio");
        PrilerioMessagingService.prefs(getContext()).edit().putString("ringtone", tone).apply();
        // Re-point the message channel too — a channel's sound is fixed once created.
        PrilerioMessagingService.ensureChannels(getContext());
        call.resolve();
    }

    /** Repeating ringing buzz. */
    private void vibrate() {
        Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (v == null || !v.hasVibrator()) return;
        // The pattern waits 0 ms, buzzes 700 ms, then pauses 900 ms. Repeat index 0 replays the
        // whole pattern, so one cycle takes 1.6 s.
        long[] pattern = new long[] { 0, 700, 900 };  // start now, buzz / pause, repeat
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) v.vibrate(VibrationEffect.createWaveform(pattern, 0));
        else v.vibrate(pattern, 0);
        ringVibrator = v;
    }

    private void stopRinging() {
        if (ringPlayer != null) {
            // stop() throws if the player never reached a started state. release() must still run.
            try { ringPlayer.stop(); } catch (Exception ignored) {}
            ringPlayer.release();
            ringPlayer = null;
        }
        if (ringVibrator != null) { ringVibrator.cancel(); ringVibrator = null; }
    }

    // ——— Output routing ——————————————————————————————————————————————————————

    /** Flip between the earpiece and the loudspeaker mid-call. A no-op while a headset is in —
     *  the user asked for the speaker, they aren't asking to yank the call out of their headset. */
    @PluginMethod
    public void setSpeaker(PluginCall call) {
        // Outside a call only the flag changes, and start() overwrites it from the video option.
        speaker = Boolean.TRUE.equals(call.getBoolean("on", false));
        if (active) {
            route();
            // The proximity sensor has no business watching a loudspeaker, nor a video call.
            getActivity().runOnUiThread(() -> { if (speaker) releaseProximity(); else if (!video) acquireProximity(); });
        }
        call.resolve(state());
    }

    private JSObject state() {
        JSObject o = new JSObject();
        o.put("speaker", speaker);
        o.put("headset", headsetConnected());
        return o;
    }

    /** Wired, USB and Bluetooth headsets. */
    private boolean isHeadset(int type) {
        // TYPE_BLE_HEADSET only exists from API 31, hence the version check.
        return type == AudioDeviceInfo.TYPE_WIRED_HEADSET
            || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
            || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
            || type == AudioDeviceInfo.TYPE_USB_HEADSET
            || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && type == AudioDeviceInfo.TYPE_BLE_HEADSET);
    }

    private boolean headsetConnected() {
        for (AudioDeviceInfo d : audio().getDevices(AudioManager.GET_DEVICES_OUTPUTS))
            if (isHeadset(d.getType())) return true;
        return false;
    }

    /** Send call audio to the right device: a headset always wins, then the speaker, then the
     *  earpiece. On Android 12+ that's done by picking the communication device. */
    private void route() {
        AudioManager am = audio();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioDeviceInfo pick = null;
            List<AudioDeviceInfo> devices = am.getAvailableCommunicationDevices();
            for (AudioDeviceInfo d : devices) {
                // With several headsets listed, the last one in the list is picked.
                if (isHeadset(d.getType())) pick = d;
            }
            if (pick == null) {
                int want = speaker ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
                // If the wanted built-in device isn't offered, pick stays null and the current
                // device is left as it is.
                for (AudioDeviceInfo d : devices) if (d.getType() == want) pick = d;
            }
            if (pick != null) am.setCommunicationDevice(pick);
        } else {
            // Below API 31 the speakerphone is held off while a headset is in, so call audio stays
            // on the headset.
            am.setSpeakerphoneOn(speaker && !headsetConnected());
        }
    }

    /** Screen off while the call is against the ear, the way the built-in dialer does it. Only
     *  for voice — video has to stay on to put the picture up. */
    private void acquireProximity() {
        // An already-held lock isn't acquired a second time.
        if (proximity != null && proximity.isHeld()) return;
        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        if (!pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) return;
        proximity = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "prilerio:call");
        // 4 × 60 × 60 × 1000 = 14,400,000 ms, which is four hours.
        proximity.acquire(4 * 60 * 60 * 1000L);  // timeout so the lock can't be held forever
    }

    private void releaseProximity() {
        if (proximity != null && proximity.isHeld()) proximity.release();
        // Dropped even when not held, so the next acquire makes a fresh lock.
        proximity = null;
    }

    private void release() {
        // This makes the method run once per call: stop and handleOnDestroy can both reach it.
        if (!active) return;
        active = false;
        AudioManager am = audio();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am.clearCommunicationDevice();
        else am.setSpeakerphoneOn(false);
        // The normal mode is restored only after the communication device or speakerphone has been
        // reset.
        am.setMode(AudioManager.MODE_NORMAL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null) {
            am.abandonAudioFocusRequest(focusRequest);
        }
        // The wake lock and window flags are touched on the UI thread, matching where they were
        // set.
        getActivity().runOnUiThread(() -> {
            releaseProximity();
            getActivity().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        });
        CallService.stop(getContext());
    }

    @Override protected void handleOnDestroy() { stopRinging(); release(); if (instance == this) instance = null; }
}
