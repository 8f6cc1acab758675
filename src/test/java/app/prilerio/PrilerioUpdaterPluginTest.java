package app.prilerio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrilerioUpdaterPluginTest {
    private final MainActivity activity = Host.launch().get();
    private final Application app = activity.getApplication();
    private final PackageInstaller installer = app.getPackageManager().getPackageInstaller();
    /**
     * The same path that install writes to and that UpdateReceiver deletes.
     */
    private final File apk = UpdateReceiver.apk(app);
    private HttpServer server;

    /**
     * Frees each test's server, even when the test fails.
     */
    @After public void stopServer() { if (server != null) server.stop(0); }

    /** install {url} for an update that a test server on 127.0.0.1 answers with status and body. */
    private Host.Call install(int status, byte[] body) throws Exception {
        // Port 0 lets the system pick a free port, which the url then reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/prilerio.apk", exchange -> {
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/prilerio.apk";
        // Host.Call waits for install to finish, so the file and session can be checked at once.
        return new Host.Call(activity.getBridge(), "PrilerioUpdater", "install", new JSObject().put("url", url));
    }

    @Test public void installDownloadsTheApkAndCommitsASessionThatReportsToUpdateReceiver() throws Exception {
        Host.Call install = install(200, new byte[] {'P', 'K', 3, 4});
        assertArrayEquals(new byte[] {'P', 'K', 3, 4}, Files.readAllBytes(apk.toPath()));
        // A resolve is stored as an empty object, so a missing "error" means success.
        assertNull(install.result().getString("error"));
        // Exactly one session was created and committed.
        assertEquals(1, installer.getAllSessions().size());
        // Robolectric's installer reports the commit at once.
        Intent status = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(UpdateReceiver.ACTION_STATUS, status.getAction());
        assertEquals(UpdateReceiver.class.getName(), status.getComponent().getClassName());
    }

    @Test public void installRejectsAMissingUrlAndAnHttpError() throws Exception {
        assertEquals("No update url.", new Host.Call(activity.getBridge(), "PrilerioUpdater", "install", new JSObject()).result().getString("error"));
        assertEquals("Download failed: HTTP 404", install(404, new byte[0]).result().getString("error"));
        // Neither failure may leave a session, because sessions are created only after a good
        // download.
        assertTrue(installer.getAllSessions().isEmpty());
    }

    /** The installer's status broadcast to UpdateReceiver. */
    private void status(int status, Intent confirm) {
        // An explicit intent with the status code and an optional confirm intent, as the installer
        // would send.
        app.sendBroadcast(new Intent(app, UpdateReceiver.class).setAction(UpdateReceiver.ACTION_STATUS)
            .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, confirm));
        // The broadcast is delivered on the main looper, so the looper is idled before the checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void aFailedSessionDeletesTheDownloadAndASuccessfulOneKeepsIt() throws Exception {
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[] {'P', 'K'});
        // Success must leave the downloaded file in place; the failure that follows must delete
        // it.
        status(PackageInstaller.STATUS_SUCCESS, null);
        assertTrue(apk.exists());
        status(PackageInstaller.STATUS_FAILURE, null);
        assertFalse(apk.exists());
    }

    @Test public void pendingUserActionStartsOnlyAConfirmationOutsideTheApp() {
        // Registers an activity outside the app that handles CONFIRM_INSTALL, so that the confirm
        // intent resolves to something.
        ComponentName installerUi = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
        IntentFilter confirmInstall = new IntentFilter("android.content.pm.action.CONFIRM_INSTALL");
        confirmInstall.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(installerUi);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(installerUi, confirmInstall);

        // A confirm intent pointing back into the app must not be started.
        status(PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent(app, MainActivity.class));
        assertNull(shadowOf(app).getNextStartedActivity());
        status(PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent("android.content.pm.action.CONFIRM_INSTALL"));
        // The CONFIRM_INSTALL intent resolves to the registered installer activity, which is
        // started.
        assertEquals(installerUi, shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test public void packageReplacedDeletesTheDownloadAndSaysUpdated() throws Exception {
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[] {'P', 'K'});
        // The broadcast is limited to the app's own package, as the system sends it after an
        // update.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // The leftover download is deleted, and a notification reports the update.
        assertFalse(apk.exists());
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Xen updated 1.0", shadowOf(n).getContentTitle());
    }
}
