/*
 * Drives SplashScreenActivity through both answers to its permission request. Granted, the splash
 * finishes and starts ScrollingActivity, which lists the playlists added beforehand. Denied, it
 * shows the pererr alert and, two seconds later, exits the process with status 0. A temporary
 * SecurityManager catches that exit, so the JVM running the tests survives.
 */
package com.symeren.apps.songwaker;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.security.Permission;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class LaunchTest extends AppTest {
    /** Answers the splash screen's permission request as the user would, with the given result. */
    private static void answer(SplashScreenActivity splash, int result) {
        // Reads the last request the splash made and answers every permission in it with the same
        // result.
        ShadowActivity.PermissionsRequest req = shadowOf(splash).getLastRequestedPermission();
        int[] results = new int[req.requestedPermissions.length];
        Arrays.fill(results, result);
        // On a grant, the shadow application is given the permissions as well, so later permission
        // checks agree with the callback.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(splash.getApplication()).grantPermissions(req.requestedPermissions);
        }
        splash.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
    }

    @Test
    public void grantedPermissionsOpenTheMainScreenWithThePlaylists() {
        addPlaylist("Morning");
        addPlaylist("Weekend");
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        answer(splash, PackageManager.PERMISSION_GRANTED);
        assertTrue(splash.isFinishing());

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ScrollingActivity.class.getName(), next.getComponent().getClassName());
        ScrollingActivity main = Robolectric.buildActivity(ScrollingActivity.class, next).setup().get();
        ListView list = main.findViewById(R.id.plylist);
        // Two rows for two playlists, since the main screen drops the first entry of getPlayList
        // before filling the list.
        assertEquals(2, list.getCount());
        assertEquals("Morning", list.getItemAtPosition(0));
        System.out.println("Main screen \"" + main.getTitle() + "\" lists: " + list.getItemAtPosition(0) + ", " + list.getItemAtPosition(1));
    }

    @Test
    public void deniedPermissionsAlertThenExit() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        SecurityManager system = System.getSecurityManager();
        // checkPermission allows everything else, while checkExit turns System.exit into a
        // SecurityException that carries its status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            answer(splash, PackageManager.PERMISSION_DENIED);
            // The alert gets two seconds on screen before the app closes.
            assertEquals(app.getString(R.string.pererr), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            try {
                // Advances the main looper clock by two seconds so the delayed exit runs.
                // Returning normally means no exit happened.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
                fail("the app did not exit");
            } catch (SecurityException e) {
                assertEquals("exit 0", e.getMessage());
            }
        } finally {
            // Restored in finally so a failed assertion cannot leave the exit trap installed for
            // later tests.
            System.setSecurityManager(system);
        }
        assertTrue(splash.isFinishing());
    }
}
