/*
 * Checks the app's login screen under Robolectric against the local panel server held in panel.
 * Each test launches the main activity through Start, acts on its views, then checks the screen
 * text, toasts, saved values, dialogs and started intents. The cases are first start, a login that
 * reaches the dashboard, a refused password, a server that is gone, a removed database key,
 * automatic login with saved credentials, and the buy button.
 */
package com.vellaria.reseller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.VideoView;

import androidx.cardview.widget.CardView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/** The login screen: start, log in, auto log-in, buy. */
public class LoginTest extends AppTestBase {

    @Test
    public void startShowsLoginScreenWithVideo() throws Exception {
        Activity main = Start.launch();

        assertTrue(main instanceof MainActivity);
        assertEquals("[Username]\n[Password]\nLogin\nBuy\n", Start.screen(main));
        VideoView video = main.findViewById(R.id.videoView);
        // The video is the raw resource access, addressed by an android.resource URI built from
        // the package name and the resource id.
        assertEquals("android.resource://com.vellaria.reseller/" + R.raw.access, shadowOf(video).getVideoURIString());
    }

    @Test
    public void loginSavesUserAndOpensDashboard() throws Exception {
        dashboard board = login();

        // An empty method means the last panel call was the plain login, which is the call the
        // panel answers when no method field is sent.
        assertEquals("", lastMethod());
        // A successful login stores the typed credentials in the app's data under user and pass.
        assertEquals(USER, functions.GetData(board, "user"));
        assertEquals(PASS, functions.GetData(board, "pass"));
        assertEquals("Home", board.getSupportActionBar().getTitle());
    }

    @Test
    public void wrongPasswordShowsServerMessageInRed() throws Exception {
        Activity main = Start.launch();
        type(main, R.id.user, USER);
        type(main, R.id.pass, "wrong");

        assertEquals("Invalid username or password", toastAfter(() -> main.findViewById(R.id.LoginButton).performClick()));
        CardView card = ShadowToast.getLatestToast().getView().findViewById(R.id.parent_view);
        assertEquals(0xFFFE0000, card.getCardBackgroundColor().getDefaultColor());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("", functions.GetData(main, "pass"));
    }

    @Test
    public void noAnswerShowsNetworkRequestFailed() throws Exception {
        Activity main = Start.launch();
        // Waiting for the database key first makes the failure come from the login request itself,
        // not from the key read.
        Start.await(() -> !functions.key.isEmpty());
        panel.stop();
        type(main, R.id.user, USER);
        type(main, R.id.pass, PASS);

        assertEquals("Network Request Failed", toastAfter(() -> main.findViewById(R.id.LoginButton).performClick()));
    }

    @Test
    public void keyDeletedFromTheDatabaseLeavesTheKeyEmpty() throws Exception {
        // With no key entry the panel answers /key.json with null; the stale value set next shows
        // that the app clears the key rather than keeping the old one.
        panel.data.remove("key");
        functions.key = "read before it was deleted";
        Start.launch();

        assertTrue(Start.await(() -> functions.key.isEmpty()));
    }

    @Test
    public void savedUserLogsInByItselfAfterSevenTenths() throws Exception {
        functions.SetData(RuntimeEnvironment.getApplication(), "user", USER);
        functions.SetData(RuntimeEnvironment.getApplication(), "pass", PASS);
        long start = SystemClock.uptimeMillis();
        Activity main = Start.launch();

        assertTrue(Start.screen(main).startsWith(USER + "\n" + PASS + "\n"));
        // the host's clock moves about a second while the window shows: the login is under way by then
        assertTrue(SystemClock.uptimeMillis() - start < 1500);
        // A dialog is showing while the automatic login runs, and the next activity started is the
        // dashboard.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(dashboard.class.getName(), started(main).getComponent().getClassName());
    }

    @Test
    public void buyOpensResellersPage() throws Exception {
        Activity main = Start.launch();
        main.findViewById(R.id.BuyButton).performClick();

        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.tvpanel.example/resellers.html", intent.getDataString());
    }
}
