/*
 * Tests PrilerioFiles. A save goes through begin, several append calls with base64 chunks, and
 * finish, and must insert a MediaStore Downloads row under Download/Prilerio, write the bytes, and
 * clear IS_PENDING to publish the row; the save id is unusable after finish. open wraps a view
 * intent for a saved content URI in a chooser with a read grant, and rejects other URIs and the
 * package-archive mime type. copyImage decodes its data into a file served by the app's
 * FileProvider and puts that URI on the clipboard.
 */
package app.prilerio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrilerioFilesPluginTest {
    private final MainActivity activity = Host.launch().get();

    private JSObject call(String method, JSObject data) throws Exception {
        return new Host.Call(activity.getBridge(), "PrilerioFiles", method, data).result();
    }

    @Test public void saveWritesTheChunksAndPublishesTheFile() throws Exception {
        // Robolectric's MediaStore keeps no bytes; this stream stands in for the file behind the row.
        Uri row = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // Writes the plugin makes to the row's output stream land in this buffer.
        shadowOf(activity.getContentResolver()).registerOutputStream(row, file);

        // begin returns the id that the later append and finish calls use.
        String id = call("begin", new JSObject().put("name", "notes.txt").put("mime", "text/plain")).getString("id");
        // The chunks are appended in order; their decoded bytes together must equal the text
        // checked at the end.
        for (String chunk : new String[] {"UHJp", "bGVy", "aW8="}) call("append", new JSObject().put("id", id).put("data", chunk));
        assertEquals(row.toString(), call("finish", new JSObject().put("id", id)).getString("uri"));

        // The first insert must carry the name, mime type and Downloads subfolder given to begin.
        ContentValues inserted = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("notes.txt", inserted.getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals("text/plain", inserted.getAsString(MediaStore.Downloads.MIME_TYPE));
        assertEquals("Download/Prilerio", inserted.getAsString(MediaStore.Downloads.RELATIVE_PATH));
        // finish publishes the file by updating IS_PENDING to 0.
        assertEquals(0, (int) shadowOf(activity.getContentResolver()).getUpdateStatements().get(0).getContentValues()
            .getAsInteger(MediaStore.Downloads.IS_PENDING));
        assertEquals("Prilerio", file.toString("UTF-8"));

        // Once finished, the id is forgotten, so both append and finish reject it.
        assertEquals("Unknown save.", call("append", new JSObject().put("id", id).put("data", "UHJp")).getString("error"));
        assertEquals("Unknown save.", call("finish", new JSObject().put("id", id)).getString("error"));
    }

    @Test public void openShowsAChooserForASavedFileOnly() throws Exception {
        JSObject open = new JSObject().put("uri", "content://media/external/downloads/1").put("mime", "application/pdf");
        // Non-null only shows that the call settled; the started activity below shows the outcome.
        assertNotNull(call("open", open));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("content://media/external/downloads/1"), view.getData());
        assertEquals("application/pdf", view.getType());
        // The read grant lets the chosen app open the content URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // A URI that is not a saved content URI is refused.
        assertEquals("Not a saved file.", call("open", new JSObject().put("uri", "https://prilerio.app/a.pdf")).getString("error"));
        // put changes the same object, so this call reuses the saved-file URI and differs only in
        // its mime type.
        assertEquals("Installers aren't opened from chats.",
            call("open", open.put("mime", "application/vnd.android.package-archive")).getString("error"));
    }

    @Test public void copyImagePutsAFileProviderUriOnTheClipboard() throws Exception {
        call("copyImage", new JSObject().put("data", "/9j/4AAQ").put("mime", "image/jpeg"));
        Uri clip = activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getUri();
        // The clipboard gets a FileProvider URI named clip.jpg for image/jpeg data.
        assertEquals("content://app.prilerio.fileprovider/shared/clip.jpg", clip.toString());
        try (InputStream in = activity.getContentResolver().openInputStream(clip)) {
            // Reading the URI back through the resolver must yield exactly the decoded bytes
            // listed here.
            assertArrayEquals(new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, 0, 0x10}, in.readAllBytes());
        }
    }
}
