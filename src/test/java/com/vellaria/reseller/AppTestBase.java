package com.vellaria.reseller;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ExpandableListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import panel.PanelServer;

/** The app as a user meets it: the panel server of stubs/ on 127.0.0.1, the app started through its launcher. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * The account the panel server seeds.
     */
    static final String USER = "reseller", PASS = "secret1";
    PanelServer panel;

    @Before
    public void startPanel() throws Exception {
        // A fresh server for each test, so requests and account changes do not carry over.
        panel = PanelServer.start();
    }

    @After
    public void stopPanel() {
        panel.stop();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The intent the activity starts next, once the looper has brought it. */
    static Intent started(Activity activity) throws InterruptedException {
        // Returns null when nothing starts within the ten seconds.
        Start.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Logs in on the login screen as the seeded account and opens the dashboard it starts. */
    static dashboard login() throws Exception {
        Activity main = Start.launch();
        type(main, R.id.user, USER);
        type(main, R.id.pass, PASS);
        main.findViewById(R.id.LoginButton).performClick();
        // The intent the login screen starts is opened as the dashboard.
        return (dashboard) Start.open(started(main));
    }

    /** Taps a bottom bar item and gives the screen it shows. */
    static Fragment tab(dashboard activity, int id) {
        activity.findViewById(id).performClick();
        // Lets the fragment transaction of the tap commit before the container is read.
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Taps the Shop tab and gives its list of codes once the panel's answer has filled it. */
    static ExpandableListView shop(dashboard activity) throws InterruptedException {
        ExpandableListView list = tab(activity, R.id.nav_shop).getView().findViewById(R.id.listExp);
        // The adapter is set only once the panel's answer arrives.
        assertTrue(Start.await(() -> list.getExpandableListAdapter() != null));
        return list;
    }

    /** The list's row at a flat position, once laid out. */
    static View row(ExpandableListView list, int position) throws InterruptedException {
        // getChildAt counts from the first visible row: position 5 with row 2 first visible is
        // child 3.
        assertTrue(Start.await(() -> list.getChildCount() > position - list.getFirstVisiblePosition()));
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Taps the row at a flat position. */
    static void tapRow(ExpandableListView list, int position) throws InterruptedException {
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
        idle();
    }

    /** Taps the toolbar item with that title, as the toolbar does. */
    static void menu(Activity activity, String title) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                // Goes through the activity, as a toolbar tap does, so it reaches the fragments'
                // onOptionsItemSelected. Every item with that title is tapped, not just the first.
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
            }
        }
        idle();
    }

    /** Taps the toolbar's Search item and gives its search field. */
    static SearchView search(Activity activity) {
        menu(activity, "Search");
        // The same action view the tap just gave FragmentHistory's query listener.
        return (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search).getActionView();
    }

    /** Taps the toolbar's menu (navigation) icon. */
    static void menuIcon(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            // Every ImageButton child is clicked, and the navigation icon is one.
            if (child instanceof android.widget.ImageButton) child.performClick();
        }
        idle();
    }

    /** Does the action and gives the text of the toast that follows. */
    static String toastAfter(Runnable action) throws InterruptedException {
        // Clears earlier toasts so only one that follows the action counts.
        ShadowToast.reset();
        action.run();
        Start.await(() -> ShadowToast.getLatestToast() != null);
        // null when no toast comes within ten seconds.
        return Start.toast();
    }

    /** Taps a button of the latest alert dialog, e.g. DialogInterface.BUTTON_POSITIVE. */
    static void answer(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(which).performClick();
        idle();
    }

    static void confirm() {
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    /** The method of the panel's latest r_api.php call ("" for login). */
    String lastMethod() {
        // Throws when the panel has had no request. The login call carries no method, hence "".
        Map<String, String> last = panel.requests.get(panel.requests.size() - 1);
        return last.getOrDefault("method", "");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
