package com.symeren.apps.songwaker;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class LaunchTest extends AppTest {
    @Test
    public void grantedPermissionsOpenTheMainScreenWithThePlaylists() {
        addPlaylist("Morning");
        addPlaylist("Weekend");
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        ShadowActivity.PermissionsRequest req = shadowOf(splash).getLastRequestedPermission();
        // The user grants every permission asked for.
        shadowOf(app).grantPermissions(req.requestedPermissions);
        int[] granted = new int[req.requestedPermissions.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        splash.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, granted);

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ScrollingActivity.class.getName(), next.getComponent().getClassName());
        ScrollingActivity main = Robolectric.buildActivity(ScrollingActivity.class, next).setup().get();
        ListView list = main.findViewById(R.id.plylist);
        assertEquals(2, list.getCount());
        assertEquals("Morning", list.getItemAtPosition(0));
        System.out.println("Main screen \"" + main.getTitle() + "\" lists: " + list.getItemAtPosition(0) + ", " + list.getItemAtPosition(1));
    }
}
