/*
 * Drives the dashboard the way a user would, after logging in against the panel stub. The tests
 * switch screens from the bottom bar and the drawer, and check what the home, history, resellers
 * and settings screens show. They save account changes with and without a new password and
 * recreate the activity while a save is pending. They also log out from every screen. Several
 * tests count panel.requests before and after an action to see whether it reached the panel.
 */
package com.vellaria.reseller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;

/** The dashboard: home, history, resellers, settings, save account, log out. */
public class DashboardTest extends AppTestBase {
    /**
     * TABS and TITLES are parallel: entry i is a bottom bar id and the title its screen sets.
     */
    static final int[] TABS = {R.id.nav_home, R.id.nav_history, R.id.nav_reseller, R.id.nav_setting, R.id.nav_shop};
    static final String[] TITLES = {"Home", "History", "Resellers", "Settings", "Shop"};

    @Test
    public void dashboardSwitchesScreensFromBothMenus() throws Exception {
        dashboard board = login();
        // The drawer header shows the same balance as the home screen.
        assertEquals("Balance: $12.50 USD", ((TextView) board.findViewById(R.id.nav_view).findViewById(R.id.balance)).getText());
        DrawerLayout drawer = board.findViewById(R.id.drawer);
        // These two arrays run in the same order as TABS, so index i names one screen in all of
        // them.
        int[] drawerItems = {R.id.nav_home2, R.id.nav_history2, R.id.nav_resellers2, R.id.nav_settings2, R.id.nav_shop2};
        Class<?>[] screens = {FragmentHome.class, FragmentHistory.class, FragmentReseller.class, FragmentSetting.class, FragmentShop.class};

        // Walks from Shop down to Home, checking each screen's class and title and that the menu
        // icon opens the drawer there.
        for (int i = 4; i >= 0; i--) {
            assertEquals(screens[i], tab(board, TABS[i]).getClass());
            assertEquals(TITLES[i], board.getSupportActionBar().getTitle());
            menuIcon(board);
            // the drawer slides in on draw passes, which the host does not run by itself
            assertTrue(Start.await(() -> {
                drawer.computeScroll();
                return drawer.isDrawerOpen(GravityCompat.START);
            }));
            // Passing false closes the drawer without animation, so it is already shut before the
            // next tab is tapped.
            drawer.closeDrawer(GravityCompat.START, false);
        }
        for (int i = 0; i < 5; i++) {
            ((NavigationView) board.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(drawerItems[i], 0);
            idle();
            assertEquals(screens[i], board.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getClass());
            assertEquals(TITLES[i], board.getSupportActionBar().getTitle());
        }
        ((NavigationView) board.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_help2, 0);
        Intent help = shadowOf(board).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("https://www.support-portal.example/submitticket.php", help.getDataString());
    }

    @Test
    public void homeShowsAccountAtAGlance() throws Exception {
        dashboard board = login();

        // The screen texts come one per line, so the leading newline makes "reseller" match only
        // as a whole line.
        assertTrue(Start.screen(board).contains("\nreseller\nBalance: $12.50 USD\n3 Orders\n3 Invoices\n"));
    }

    @Test
    public void historyListsNewestFirstSearchesAndRefreshes() throws Exception {
        dashboard board = login();
        Fragment history = tab(board, R.id.nav_history);
        ListView list = history.getView().findViewById(R.id.list);
        // The list stays empty until the GetHistory answer arrives on the looper.
        assertTrue(Start.await(() -> list.getAdapter().getCount() > 0));

        assertEquals("GetHistory", lastMethod());
        // The seeded history has four entries, and the newest comes first.
        assertEquals(4, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Credit transfer to sub-reseller", ((TextView) first.findViewById(R.id.note)).getText());
        assertEquals("Cost: 20.00", ((TextView) first.findViewById(R.id.cost)).getText());
        assertEquals("Balance: 12.50", ((TextView) first.findViewById(R.id.balance)).getText());
        assertEquals("Date: 2026-05-20 14:30", ((TextView) first.findViewById(R.id.date2)).getText());

        SearchView search = search(board);
        search.setQuery("1 MONTH", false);
        // The search ignores case, so "1 MONTH" still matches exactly one entry.
        assertEquals(1, list.getAdapter().getCount());
        search.setQuery("no such entry", false);
        assertEquals(View.VISIBLE, history.getView().findViewById(R.id.empty_list).getVisibility());

        // The refresh must add exactly one panel call.
        int calls = panel.requests.size();
        pullToRefresh(history.getView().findViewById(R.id.pullToRefresh));
        // The reload puts all four rows back even though the last search matched none, because it
        // replaces both arrays.
        assertTrue(Start.await(() -> list.getAdapter().getCount() == 4));
        assertEquals(calls + 1, panel.requests.size());
        assertEquals(View.GONE, history.getView().findViewById(R.id.empty_list).getVisibility());
    }

    /** Runs the pull-to-refresh listener that a downward swipe runs. */
    static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        // The listener sits in a private field, so reflection fetches it and calls onRefresh as a
        // downward swipe would.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    @Test
    public void resellersShowsTheProvidersPage() throws Exception {
        dashboard board = login();
        WebView page = (WebView) tab(board, R.id.nav_reseller).getView();

        assertEquals("https://www.tvpanel.example/resellers.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void settingsShowsTheAccount() throws Exception {
        dashboard board = login();
        tab(board, R.id.nav_setting);

        // The header line joins user name and balance; the remaining lines are the counts and the
        // editable account fields.
        assertTrue(Start.screen(board).contains("\nreseller ($12.50 USD)\n3 Orders\n3 Invoices\nreseller\nDana Reseller\n+1 555 0100\ndana@reseller.example\n"));
    }

    /** Logs in and gives the Settings screen with the two password fields filled. */
    static View settingsWithPasswords(String password, String password2) throws Exception {
        // Each call logs in again from the launcher.
        View settings = tab(login(), R.id.nav_setting).getView();
        ((EditText) settings.findViewById(R.id.password)).setText(password);
        ((EditText) settings.findViewById(R.id.password2)).setText(password2);
        return settings;
    }

    @Test
    public void differentPasswordsAreRefusedBeforeAnyCall() throws Exception {
        // Passwords that differ are refused on the device: a toast, and the request count does not
        // change.
        View settings = settingsWithPasswords("newpass1", "newpass2");
        int calls = panel.requests.size();

        assertEquals("invalid password!", toastAfter(() -> settings.findViewById(R.id.save_button).performClick()));
        assertEquals(calls, panel.requests.size());
    }

    @Test
    public void savingWithoutNewPasswordKeepsTheSavedOne() throws Exception {
        // Empty password fields save the rest while keeping the stored password. Shop still loads
        // its three groups with it, which shows later calls still carry it.
        View settings = settingsWithPasswords("", "");
        dashboard board = (dashboard) settings.getContext();
        ((EditText) settings.findViewById(R.id.phone)).setText("+1 555 0199");

        assertEquals("Your account has been updated!", toastAfter(() -> settings.findViewById(R.id.save_button).performClick()));
        assertEquals("+1 555 0199", panel.account(USER).getString("phone"));
        assertEquals(PASS, functions.GetData(board, "pass"));
        assertEquals(3, shop(board).getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void savingANewPasswordStoresIt() throws Exception {
        // The space and & check that the new password survives URL encoding, both at the panel and
        // on the device.
        View settings = settingsWithPasswords("new pass&1", "new pass&1");

        assertEquals("Your account has been updated!", toastAfter(() -> settings.findViewById(R.id.save_button).performClick()));
        assertEquals("new pass&1", panel.account(USER).getString("password"));
        assertEquals("new pass&1", functions.GetData(settings.getContext(), "pass"));
        // the Shop's and History's calls carry it as well
        assertEquals(3, shop((dashboard) settings.getContext()).getExpandableListAdapter().getGroupCount());
        ListView history = tab((dashboard) settings.getContext(), R.id.nav_history).getView().findViewById(R.id.list);
        assertTrue(Start.await(() -> history.getAdapter().getCount() == 4));
    }

    @Test
    public void leavingSettingsBeforeTheAnswerKeepsTheAppRunning() throws Exception {
        View settings = settingsWithPasswords("", "");
        ((EditText) settings.findViewById(R.id.phone)).setText("+1 555 0199");
        // the panel answers only once the screen has turned: the activity and its screens made anew
        synchronized (panel) {
            // The click and the recreate both happen while the panel's lock is held.
            settings.findViewById(R.id.save_button).performClick();
            ((dashboard) settings.getContext()).recreate();
            idle();
        }
        // Gives the panel time to answer once the lock is released; idle then delivers that answer
        // to the callbacks of a screen that is gone.
        Thread.sleep(1000);
        idle();

        assertEquals("+1 555 0199", panel.account(USER).getString("phone"));
    }

    @Test
    public void logoutFromEveryScreenClearsSavedUserAndReturnsToLogin() throws Exception {
        dashboard board = login();
        // On each screen, logout asks first; the negative button keeps the user logged in.
        for (int tab : TABS) {
            tab(board, tab);
            menu(board, "logout");
            answer(DialogInterface.BUTTON_NEGATIVE);
        }
        menu(board, "logout");
        confirm();

        // Confirming removes the saved user and password, which then read as "", and the login
        // screen shows only its hints and buttons.
        assertEquals("", functions.GetData(board, "user"));
        assertEquals("", functions.GetData(board, "pass"));
        assertEquals("[Username]\n[Password]\nLogin\nBuy\n", Start.screen(Start.open(started(board))));
    }
}
