/*
 * Checks the dashboard's shop tab under Robolectric against the local panel server. After login()
 * and shop(), each test works on the expandable list of codes, its search box, the offers dialog
 * and the buttons of a code's detail row. It then checks toasts, dialogs, started intents and the
 * account state the panel now holds. Groups follow the panel's newest-first order, so group 0 is
 * INACTIVE, group 1 is ACTIVE and group 2 is EXPIRED.
 */
package com.vellaria.reseller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import panel.PanelServer;

/** The shop: codes list, search, add, renew, reset, remove, copy, share. */
public class ShopTest extends AppTestBase {
    // newest first: not yet active, active until 2031-11-30, expired
    static final String INACTIVE = "502918337460", ACTIVE = "740129385561", EXPIRED = "318274650193";

    /**
     * The view with that id must exist under parent and be a TextView, or the call throws.
     */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The offers dialog last shown. */
    static View offers() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Opens a code's details, with no other group open, and gives them. */
    static View details(ExpandableListView list, int group) throws InterruptedException {
        tapRow(list, group);
        // With only this group open, the flat rows are the groups in order plus this group's
        // detail row right after it, so opening group 1 puts its details at row 2.
        return row(list, group + 1);
    }

    @Test
    public void codesListWithStatusIconsOneGroupOpenAndRefresh() throws Exception {
        ExpandableListView list = shop(login());

        assertEquals("GetCodes", lastMethod());
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        // The panel marks a code i0 when its expiry is not yet set, i2 when the date is past and
        // i1 otherwise, so each position expects its own icon.
        int[] icons = {R.drawable.i0, R.drawable.i1, R.drawable.i2};
        String[] codes = {INACTIVE, ACTIVE, EXPIRED};
        for (int i = 0; i < 3; i++) {
            View group = row(list, i);
            assertEquals(codes[i], text(group, R.id.note));
            ImageView icon = group.findViewById(R.id.icon);
            // The icon may arrive later than the row, so the test waits for a bitmap before asking
            // which drawable resource it was decoded from.
            assertTrue(Start.await(() -> icon.getDrawable() instanceof BitmapDrawable));
            assertEquals(icons[i], shadowOf(((BitmapDrawable) icon.getDrawable()).getBitmap()).getCreatedFromResId());
        }
        assertEquals("| 3 Months | new client", text(row(list, 0), R.id.date2));

        assertEquals("Account Status: Active", text(details(list, 1), R.id.stats));
        // Opening group 0 closes group 1, because only one group is expanded at a time.
        tapRow(list, 0);
        assertTrue(list.isGroupExpanded(0));
        assertFalse(list.isGroupExpanded(1));

        // A pull to refresh must send exactly one more panel call, and that call must be GetCodes.
        int calls = panel.requests.size();
        DashboardTest.pullToRefresh(list.getRootView().findViewById(R.id.pullToRefresh));
        assertTrue(Start.await(() -> panel.requests.size() == calls + 1));
        assertEquals("GetCodes", lastMethod());
    }

    @Test
    public void searchFiltersTheCodes() throws Exception {
        dashboard board = login();
        ExpandableListView list = shop(board);
        SearchView search = search(board);

        // Only the expired code matches this query, so the filtered adapter keeps a single group.
        search.setQuery("KITCHEN", false);
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        assertEquals(EXPIRED, text(list.getExpandableListAdapter().getGroupView(0, false, null, list), R.id.note));
        search.setQuery("no such code", false);
        assertEquals(View.VISIBLE, board.findViewById(R.id.empty_list).getVisibility());
    }

    @Test
    public void shopWithoutAListStaysEmptyAndSearchable() throws Exception {
        dashboard board = login();
        // With the server gone the shop tab gets no list, yet searching it must still work and
        // show the empty-list view.
        panel.stop();
        assertEquals("Network Request Failed", toastAfter(() -> tab(board, R.id.nav_shop)));
        search(board).setQuery(ACTIVE, false);
        assertEquals(View.VISIBLE, board.findViewById(R.id.empty_list).getVisibility());

        // the network is back, but the password was changed on another device: the panel refuses
        panel = PanelServer.start();
        // The saved password no longer matches, so the panel refuses GetCodes and the list stays
        // empty.
        functions.SetData(board, "pass", "changed elsewhere");
        tab(board, R.id.nav_home);
        assertEquals(0, shop(board).getExpandableListAdapter().getGroupCount());
        assertEquals(View.VISIBLE, board.findViewById(R.id.empty_list).getVisibility());
    }

    @Test
    public void addSubscriptionChargesTheOfferAndOpensTheNewCode() throws Exception {
        dashboard board = login();
        ExpandableListView list = shop(board);
        board.findViewById(R.id.fab).performClick();
        View offers = offers();

        assertEquals("1 Device  | $2.00 USD", text(offers, R.id.OffertInfo1));
        assertEquals("3 Device  | $42.00 USD", text(offers, R.id.OffertInfo6));
        // Choosing offer 2 unchecks offer 1, so the offers act as one radio group.
        offers.findViewById(R.id.offert2).performClick();
        assertFalse(((android.widget.RadioButton) offers.findViewById(R.id.offert1)).isChecked());
        ((EditText) offers.findViewById(R.id.note)).setText("for bob");
        offers.findViewById(R.id.bt_renew).performClick();
        assertEquals("\n Do you want to add new subscription for (3 Months)?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        assertEquals("New Subscription Added!", toastAfter(AppTestBase::confirm));
        // Add is the second-newest request, because one more call follows it.
        assertEquals("Add", panel.requests.get(panel.requests.size() - 2).get("method"));
        // The credit falls from the seeded 12.50 to 7.50, so offer 2 cost 5.00.
        assertEquals("7.50", panel.account(USER).getString("credit"));
        // The reloaded list has the new code on top, newest first, and opens it.
        assertTrue(Start.await(() -> list.getExpandableListAdapter().getGroupCount() == 4 && list.isGroupExpanded(0)));
        assertEquals("| 3 Months | for bob", text(row(list, 0), R.id.date2));
        assertEquals("Balance: $7.50 USD", text(board.findViewById(R.id.nav_view), R.id.balance));
    }

    @Test
    public void addIsRefusedWhenCreditIsShort() throws Exception {
        ExpandableListView list = shop(login());
        list.getRootView().findViewById(R.id.fab).performClick();
        View offers = offers();
        // Offer 6 costs 42.00, more than the 12.50 credit, so the panel refuses before charging or
        // adding a code, as the unchanged credit and code count show.
        offers.findViewById(R.id.offert6).performClick();
        offers.findViewById(R.id.bt_renew).performClick();

        assertEquals("Not enough credit", toastAfter(AppTestBase::confirm));
        assertEquals("12.50", panel.account(USER).getString("credit"));
        assertEquals(3, panel.account(USER).getJSONArray("codes").length());
    }

    @Test
    public void renewExtendsAnActiveCode() throws Exception {
        ExpandableListView list = shop(login());
        details(list, 1).findViewById(R.id.RenewButton).performClick();
        View offers = offers();

        assertEquals("Code: " + ACTIVE, text(offers, R.id.txt_code));
        assertEquals("Expire Date: 2031-11-30", text(offers, R.id.txt_exp));
        offers.findViewById(R.id.bt_renew).performClick();
        assertEquals("Renewed Successfully!", toastAfter(AppTestBase::confirm));
        // The expiry is still ahead, so the panel extends from it: 2031-11-30 plus one month gives
        // 2031-12-30. The panel keeps codes oldest first, and with three codes the middle one,
        // ACTIVE, is index 1 in either order.
        assertEquals("2031-12-30", panel.account(USER).getJSONArray("codes").getJSONObject(1).getString("e"));
        // 12.50 less 2.00, the price shown for offer 1, leaves 10.50.
        assertEquals("10.50", panel.account(USER).getString("credit"));
    }

    @Test
    public void renewOfAnInactiveCodeIsRefused() throws Exception {
        ExpandableListView list = shop(login());
        // The count taken here shows that the app refuses the inactive code itself and sends no
        // request to the panel.
        int calls = panel.requests.size();

        assertEquals("You can't renew an inactive account!", toastAfter(() -> {
            try {
                details(list, 0).findViewById(R.id.RenewButton).performClick();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }));
        assertEquals(calls, panel.requests.size());
    }

    @Test
    public void resetClearsTheCodesDevices() throws Exception {
        ExpandableListView list = shop(login());
        details(list, 1).findViewById(R.id.ResetButton).performClick();

        assertEquals("Account has been reset!", toastAfter(AppTestBase::confirm));
        assertEquals(0, panel.account(USER).getJSONArray("codes").getJSONObject(1).getJSONArray("devices").length());
    }

    @Test
    public void removeDeletesTheCodeAndAStaleResetIsRefused() throws Exception {
        ExpandableListView list = shop(login());
        // The detail row is kept so its Reset button can be pressed after the code is gone.
        View removed = details(list, 1);
        removed.findViewById(R.id.RemoveButton).performClick();

        assertEquals("Account has been removed!", toastAfter(AppTestBase::confirm));
        JSONArray codes = panel.account(USER).getJSONArray("codes");
        assertEquals(2, codes.length());
        assertFalse(codes.toString().contains(ACTIVE));
        assertTrue(Start.await(() -> list.getExpandableListAdapter().getGroupCount() == 2));

        // The kept row still names the removed code, so the panel finds no such code and refuses
        // the reset.
        removed.findViewById(R.id.ResetButton).performClick();
        assertEquals("Unknown code", toastAfter(AppTestBase::confirm));
    }

    @Test
    public void codeButtonCopiesTheCode() throws Exception {
        ExpandableListView list = shop(login());
        View code = details(list, 1).findViewById(R.id.button_code);

        assertEquals("Code has been Copied!", toastAfter(code::performClick));
        ClipboardManager clipboard = (ClipboardManager) list.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(ACTIVE, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void shareSendsDurationCodeAndDownloadLink() throws Exception {
        dashboard board = login();
        details(shop(board), 1).findViewById(R.id.ShareButton).performClick();

        Intent share = shadowOf(board).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The text names the code's duration, 1 Year for ACTIVE, then the code and a download
        // link.
        assertEquals("Your StreamBox APP: 1 Year \nCode: " + ACTIVE + "\n#####################\nDownload App:\nhttps://streambox.example/download/",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
