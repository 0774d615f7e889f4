/*
 * Tests the two update checks the main screen starts. The first is the remote-config prompt,
 * driven by a FirebaseRemoteConfig class that reads key=value lines from a temp file named by a
 * system property. The second is the service check, where MyServiceIntent posts to a URL saved in
 * shared preferences and stores the reply's code and features. The file is created once for the
 * class, and tests rewrite it and fetch again. Local HttpServer instances on free ports answer the
 * service check and are stopped in finally blocks.
 */
package com.symeren.apps.songwaker;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import updateserver.UpdateServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class UpdateTest extends AppTest {
    private static File remoteConfig;

    @BeforeClass
    public static void remoteConfigServer() throws IOException {
        // What the remote-config server holds when the app starts.
        remoteConfig = File.createTempFile("remoteconfig", ".properties");
        write(remoteConfig, "sgwr_force_update_required=true\nsgwr_update_version_code=2\nsgwr_update_msg=Version 2 is out\n");
        // Set before any test so that fetches read this file; the property is cleared and the file
        // deleted after the class.
        System.setProperty(FirebaseRemoteConfig.FILE_PROPERTY, remoteConfig.getPath());
    }

    @AfterClass
    public static void noRemoteConfigServer() {
        System.clearProperty(FirebaseRemoteConfig.FILE_PROPERTY);
        remoteConfig.delete();
    }

    private static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void newerRequiredVersionPromptsAnUpdateThatOpensTheStore() {
        shadowOf(Looper.getMainLooper()).idle();
        ScrollingActivity main = Robolectric.buildActivity(ScrollingActivity.class).setup().get();
        // The prompt is the fragment tagged "upd". It shows the message from the config, and its
        // subCbut button opens the app's store page with ACTION_VIEW.
        GenMsgFragment prompt = (GenMsgFragment) main.getSupportFragmentManager().findFragmentByTag("upd");
        assertEquals("Version 2 is out", ((TextView) prompt.getView().findViewById(R.id.msgView)).getText().toString());
        prompt.getView().findViewById(R.id.subCbut).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.symeren.apps.songwaker", store.getDataString());
    }

    private boolean updateNeeded(String config) throws IOException {
        write(remoteConfig, config);
        // Makes the rewritten values active before the checker reads them.
        FirebaseRemoteConfig.getInstance().fetchAndActivate();
        // A one-element array lets the callback lambda set the result. It is read right after
        // check(), so only a callback made during check() counts.
        final boolean[] needed = {false};
        ForceUpdateChecker.with(app).onUpdateNeeded((url, msg) -> needed[0] = true).check();
        return needed[0];
    }

    @Test
    public void noPromptUnlessRequiredAndNewer() throws IOException {
        // No prompt for version code 1, for a code that is not a number, or when the update is not
        // marked required.
        assertFalse(updateNeeded("sgwr_force_update_required=true\nsgwr_update_version_code=1\n"));
        assertFalse(updateNeeded("sgwr_force_update_required=true\nsgwr_update_version_code=two\n"));
        assertFalse(updateNeeded("sgwr_force_update_required=false\nsgwr_update_version_code=2\n"));
    }

    /** Starts the update check as the main screen does, against the server at the given address. */
    private void checkForUpdate(String url) {
        ScrollingActivity main = Robolectric.buildActivity(ScrollingActivity.class).setup().get();
        // Setting up the main screen starts MyServiceIntent with the CHKUPDATE action. The test
        // saves the server URL afterwards and runs onHandleIntent itself, on the test thread.
        Intent check = shadowOf(main).getNextStartedService();
        assertEquals(ClassUtils.CHKUPDATE, check.getAction());
        ClassUtils.getInstance(app).saveStrSharedPref(ClassUtils.UPDURL, url);
        Robolectric.buildService(MyServiceIntent.class, check).create().get().onHandleIntent(check);
    }

    private String stored(String key) {
        return ClassUtils.getSharedPref(app).getString(key, null);
    }

    @Test
    public void updateCheckStoresTheVendorsNewestVersion() throws IOException {
        File versions = File.createTempFile("versions", ".properties");
        write(versions, "com.symeren.apps.songwaker.code=7\ncom.symeren.apps.songwaker.features=Louder alarms\n");
        // Port 0 takes any free port. The server reads the versions file at each request, so
        // rewriting the file changes the next reply.
        HttpServer server = UpdateServer.start(versions.getPath(), 0);
        try {
            checkForUpdate("http://127.0.0.1:" + server.getAddress().getPort() + "/updates/proc.php");
            // The reply "7%%Louder alarms" is split into the code and the features.
            assertEquals("7", stored("_NVERCODE"));
            assertEquals("Louder alarms", stored("_NVERFEAT"));

            // A package that the server doesn't know gets an empty reply, which stores nothing.
            write(versions, "other.app.code=3\n");
            // Clears the stored values so that the null below can only come from this check.
            ClassUtils.getSharedPref(app).edit().remove("_NVERCODE").remove("_NVERFEAT").commit();
            checkForUpdate("http://127.0.0.1:" + server.getAddress().getPort() + "/updates/proc.php");
            assertNull(stored("_NVERCODE"));
        } finally {
            server.stop(0);
            versions.delete();
        }
    }

    private void checkAgainst(String reply) throws IOException {
        HttpServer server = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        // Answers every path with status 200 and the given body.
        server.createContext("/", exchange -> {
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            checkForUpdate("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void replyWithoutSeparatorClearsTheFeaturesAndHtmlIsIgnored() throws IOException {
        // An HTML body stores no code. After "8%%Old themes", the bare "9" stores code 9 and
        // replaces the features with an empty string.
        checkAgainst("<html><head></head><body>500</body></html>");
        assertNull(stored("_NVERCODE"));
        checkAgainst("8%%Old themes");
        checkAgainst("9");
        assertEquals("9", stored("_NVERCODE"));
        assertEquals("", stored("_NVERFEAT"));
    }
}
