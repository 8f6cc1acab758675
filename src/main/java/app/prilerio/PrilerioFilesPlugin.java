package app.prilerio;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@CapacitorPlugin(name = "PrilerioFiles")
public class PrilerioFilesPlugin extends Plugin {
    /**
     * Pairs a MediaStore row with its open stream; the stream stays open between calls so chunks
     * land in the order they arrive.
     */
    private static final class Pending {
        final Uri uri; final OutputStream out;
        Pending(Uri uri, OutputStream out) { this.uri = uri; this.out = out; }
    }
    /**
     * Keyed by the id that begin returns; only finish removes an entry, while append leaves it in
     * place even when a write fails.
     */
    private final Map<String, Pending> pending = new HashMap<>();

    /** Open a pending file under Download/Prilerio and return a handle for appending chunks. */
    @PluginMethod
    public void begin(PluginCall call) {
        // MediaStore.Downloads, RELATIVE_PATH and IS_PENDING need API 29, so older devices are
        // rejected up front.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            call.reject("Saving files needs Android 10 or newer.");
            return;
        }
        String name = call.getString("name", "prilerio-file");
        String mime = call.getString("mime", "application/octet-stream");
        try {
            ContentResolver cr = getContext().getContentResolver();
            ContentValues v = new ContentValues();
            v.put(MediaStore.Downloads.DISPLAY_NAME, name);
            v.put(MediaStore.Downloads.MIME_TYPE, mime);
            v.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Prilerio");
            // IS_PENDING 1 hides the row from other apps until finish sets it back to 0.
            v.put(MediaStore.Downloads.IS_PENDING, 1);
            Uri uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
            // The thrown message becomes the reject text in the catch below.
            if (uri == null) throw new Exception("Couldn't create the file.");
            OutputStream os = cr.openOutputStream(uri);
            if (os == null) throw new Exception("Couldn't open the file.");
            // A random UUID lets several saves run at once without their handles colliding.
            String id = UUID.randomUUID().toString();
            pending.put(id, new Pending(uri, os));
            JSObject res = new JSObject();
            res.put("id", id);
            call.resolve(res);
        } catch (Exception e) {
            call.reject(e.getMessage() != null ? e.getMessage() : "Save failed.");
        }
    }

    /** Decode one base64 chunk and append it to a pending file. */
    @PluginMethod
    public void append(PluginCall call) {
        // A missing id falls back to "", which matches no UUID, so the call rejects as unknown.
        Pending p = pending.get(call.getString("id", ""));
        if (p == null) { call.reject("Unknown save."); return; }
        try {
            // Each chunk is decoded on its own, so chunks cut at multiples of 4 characters decode
            // to the same bytes as the whole string.
            p.out.write(Base64.decode(call.getString("data", ""), Base64.DEFAULT));
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage() != null ? e.getMessage() : "Write failed.");
        }
    }

    /** Close + publish (clear IS_PENDING) so it shows up in Files/Downloads. */
    @PluginMethod
    public void finish(PluginCall call) {
        // The entry is removed before the close, so if the close or update fails, a retried finish
        // rejects as unknown.
        Pending p = pending.remove(call.getString("id", ""));
        if (p == null) { call.reject("Unknown save."); return; }
        try {
            p.out.close();
            ContentValues v = new ContentValues();
            v.put(MediaStore.Downloads.IS_PENDING, 0);
            getContext().getContentResolver().update(p.uri, v, null, null);
            JSObject res = new JSObject();
            res.put("uri", p.uri.toString());
            call.resolve(res);
        } catch (Exception e) {
            call.reject(e.getMessage() != null ? e.getMessage() : "Save failed.");
        }
    }

    /** Open a saved file in whatever app the user picks. */
    @PluginMethod
    public void open(PluginCall call) {
        Uri uri = Uri.parse(call.getString("uri", ""));
        // Only content://media items, i.e. files saved to the media store.
        if (!"content".equals(uri.getScheme()) || !"media".equals(uri.getAuthority())) {
            call.reject("Not a saved file.");
            return;
        }
        String mime = call.getString("mime", "*/*");
        // Never launch an installer from here.
        if ("application/vnd.android.package-archive".equals(mime)) {
            call.reject("Installers aren't opened from chats.");
            return;
        }
        try {
            Intent view = new Intent(Intent.ACTION_VIEW);
            view.setDataAndType(uri, mime);
            // The read grant lets the chosen app read the URI. NEW_TASK is set because the launch
            // goes through a Context rather than an Activity.
            view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            Intent chooser = Intent.createChooser(view, "Open with")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(chooser);
            call.resolve();
        } catch (Exception e) {
            call.reject("No app can open this file.");
        }
    }

    /** Put an image on the clipboard as an actual image, so it pastes into other apps as a
     *  picture: the bytes are written to the cache and shared as a FileProvider content:// URI. */
    @PluginMethod
    public void copyImage(PluginCall call) {
        String b64 = call.getString("data", "");
        String mime = call.getString("mime", "image/png");
        try {
            // Any other mime falls through to png; for example "image/gif" gives clip.gif.
            String ext = "image/jpeg".equals(mime) ? "jpg"
                : "image/webp".equals(mime) ? "webp"
                : "image/gif".equals(mime) ? "gif" : "png";
            File dir = new File(getContext().getCacheDir(), "shared");
            if (!dir.exists() && !dir.mkdirs()) throw new Exception("No cache folder.");
            // Keep only one clipboard file: drop earlier copies before writing the new one.
            File[] old = dir.listFiles((d, n) -> n.startsWith("clip."));
            // Every clip.* file is removed, so switching from png to jpg doesn't leave clip.png
            // behind next to clip.jpg.
            if (old != null) for (File o : old) o.delete();
            File file = new File(dir, "clip." + ext);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(Base64.decode(b64, Base64.DEFAULT));
            }
            // getUriForFile throws unless a FileProvider with this authority covers cache/shared;
            // the catch then rejects the call.
            Uri shared = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", file);
            ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newUri(getContext().getContentResolver(), "Image", shared));
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage() != null ? e.getMessage() : "Copy failed.");
        }
    }
}
