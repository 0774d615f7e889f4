/*
 * Checks push messages handled by MyFireBaseService and the main screen's share, rate, feedback
 * and more-apps menu items. Messages are built as raw bundles and passed to onMessageReceived on a
 * service set up by Robolectric. Only a message carrying notification keys should post anything,
 * and its tap opens ScrollingActivity. Menu items are clicked through the shadow activity, and the
 * intents they start are inspected rather than run, unwrapped from a chooser where one is used.
 */
package com.symeren.apps.songwaker;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessageAndMenuTest extends AppTest {

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void receive(Bundle message) {
        // Wraps the bundle in a RemoteMessage, the way the messaging library delivers it.
        Robolectric.setupService(MyFireBaseService.class).onMessageReceived(new RemoteMessage(message));
    }

    @Test
    public void pushNotificationIsShownAndOpensTheMainScreen() throws Exception {
        Bundle message = new Bundle();
        // The gcm.n keys give the RemoteMessage a notification part with this title and body.
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "New songs");
        message.putString("gcm.n.body", "Try the new alarm sounds");
        receive(message);

        Notification n = shadowOf(notifications()).getNotification(0);
        assertEquals("channel-sgwr", n.getChannelId());
        assertEquals("New songs", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Try the new alarm sounds", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(ScrollingActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void dataOnlyMessagePostsNothing() {
        Bundle message = new Bundle();
        // With no gcm.n keys the message is data only, and no notification may be posted.
        message.putString("offer", "gold");
        receive(message);
        assertEquals(0, shadowOf(notifications()).size());
    }

    private static Intent chosen(ScrollingActivity main) {
        // Share and feedback both go through a chooser, and the intent actually chosen sits in its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void shareRateFeedbackAndMoreAppsFromTheMenu() {
        ScrollingActivity main = Robolectric.buildActivity(ScrollingActivity.class).setup().get();
        // Drains the service that onCreate starts, so only what the menu items start is examined
        // afterwards.
        shadowOf(main).getNextStartedService();
        String store = "https://play.google.com/store/apps/details?id=com.symeren.apps.songwaker";

        shadowOf(main).clickMenuItem(R.id.action_share);
        Intent share = chosen(main);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Download SongWaker @ " + store));

        shadowOf(main).clickMenuItem(R.id.action_rate);
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Send Feedback", shadowOf(rate).getTitle().toString());
        // The rate dialog's positive button opens the store page, and the test checks the URI
        // carried as the intent's data.
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(store, shadowOf(main).getNextStartedActivity().getDataString());

        shadowOf(main).clickMenuItem(R.id.action_feedback);
        Intent mail = chosen(main);
        assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The feedback mail's body carries the app's version name and code.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("VersionName: 1.0\nVersionCode: 1\n"));

        shadowOf(main).clickMenuItem(R.id.action_more);
        assertEquals("market://search?q=pub:Demo Studio", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void moreAppsWithoutANetworkSaysSo() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every known network is marked disconnected before the activity is built, so the
        // more-apps item finds no connection.
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            shadowOf(cm).setNetworkInfo(info.getType(), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    info.getType(), 0, false, NetworkInfo.State.DISCONNECTED));
        }
        ScrollingActivity main = Robolectric.buildActivity(ScrollingActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_more);
        // Instead of starting an activity, the menu item shows a toast.
        assertEquals("No Internet Connection Found", ShadowToast.getTextOfLatestToast());
    }
}
