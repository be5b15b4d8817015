/*
 * Loads the account's history from the panel, shows it in a list, filters it by the toolbar search
 * and reloads it on pull-to-refresh. LoadHistory posts the saved user and password with a
 * checksum. On success it points both myJSON and OriginalList at the returned "history" array.
 * CustomAdapter always draws from myJSON. A search only replaces myJSON with a filtered copy of
 * OriginalList, so each query starts again from the full list, and the next load brings back every
 * entry.
 */
package com.vellaria.reseller;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account's history (cost, balance, date, note) as the panel gives it, newest first. The toolbar
 * (menu icon opening the drawer, logout) is FragmentSetting's, with its search item shown.
 */
public class FragmentHistory extends FragmentSetting {
    /**
     * Rows the adapter draws: the last loaded array, or the latest search result taken from it.
     */
    JSONArray myJSON = new JSONArray();
    /**
     * The full array of the last successful load; every query filters this, never myJSON, so
     * queries do not narrow each other.
     */
    JSONArray OriginalList = new JSONArray();
    /**
     * Made with the fragment so onCreateView can attach it before any data arrives; until then
     * getCount reads the empty array and gives 0.
     */
    CustomAdapter customAdapter = new CustomAdapter();
    LinearLayout empty_list;

    public FragmentHistory() {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Shows the toolbar search on this screen; the other entries come from FragmentSetting's
        // menu.
        menu.findItem(R.id.search).setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other item, such as logout or the menu icon, keeps the parent's handling.
        if (item.getItemId() != R.id.search) {
            return super.onOptionsItemSelected(item);
        }

        SearchView searchView = (SearchView) item.getActionView();
        // The listener is attached when Search is tapped and filters on every keystroke, not only
        // on submit.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String query) {
                return onQueryTextChange(query);
            }

            public boolean onQueryTextChange(String query) {
                // For example, "1 MONTH" leaves the one entry whose fields contain it in any case,
                // and "no such entry" leaves none.
                myJSON = functions.SearchHistory(query, OriginalList);
                customAdapter.notifyDataSetChanged();
                // Shows the empty-list view whenever the filter leaves no rows.
                empty_list.setVisibility(myJSON.length() == 0 ? View.VISIBLE : View.GONE);
                return true;
            }
        });
        item.getIcon().setVisible(false, false);
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_history, container, false);

        empty_list = view.findViewById(R.id.empty_list);
        ((ListView) view.findViewById(R.id.list)).setAdapter(customAdapter);

        // Runs on every view creation, so coming back to this tab fetches the history again.
        LoadHistory();

        final SwipeRefreshLayout pullToRefresh = view.findViewById(R.id.pullToRefresh);
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                LoadHistory();
                // Stops the swipe spinner at once; the progress dialog from LoadHistory covers the
                // wait instead.
                pullToRefresh.setRefreshing(false);
            }
        });

        return view;
    }

    void LoadHistory() {
        // dialog is the parent's field; both callbacks below dismiss it.
        dialog = ProgressDialog.show(getContext(), "", "Loading...", true);
        // These are the credentials saved at login, or the new password once Settings has stored
        // it.
        String user = functions.GetData(getContext(), "user");
        String pass_user = functions.GetData(getContext(), "pass");

        // CRC32 of key, user, password and a fixed suffix, sent as "check". It gives an unsigned
        // decimal string, e.g. "123456789" gives "3421780262".
        String checksum = functions.CRC32(functions.key + user + pass_user + "SALT_PLACEHOLDER");

        // Uri.encode keeps a password such as "new pass&1" as one query value, instead of letting
        // the & start a new parameter.
        AndroidNetworking.post("http://apk.streambox.example/r_api.php?user=" + Uri.encode(user) + "&pass=" + Uri.encode(pass_user) + "&method=GetHistory")
                .addBodyParameter("check", checksum)
                .setUserAgent("your user agent")
                .addHeaders("Cookie", "Your Cookie")
                .build().getAsJSONObject(new JSONObjectRequestListener() {

            @Override
            public void onResponse(JSONObject response) {
                // the screen is gone, its activity's windows with it (e.g. made anew on turning): nothing to update
                if (getView() == null) return;
                dialog.dismiss();
                try {
                    // An "error" answer shows its "msg" in the red custom toast and leaves both
                    // lists as they were. A missing "statu" or "history" key jumps to the catch,
                    // so the old rows are redrawn.
                    if (response.getString("statu").equals("error")) {
                        Toast toast = new Toast(getContext());
                        toast.setDuration(Toast.LENGTH_SHORT);
                        View CustomView = getLayoutInflater().inflate(R.layout.custom_toast2, null);

                        ((TextView) CustomView.findViewById(R.id.message)).setText(response.getString("msg"));
                        ((ImageView) CustomView.findViewById(R.id.icon)).setImageResource(R.drawable.ic_clear);
                        ((CardView) CustomView.findViewById(R.id.parent_view)).setCardBackgroundColor(Color.parseColor("#FE0000"));
                        toast.setView(CustomView);
                        toast.show();
                        return;
                    }

                    myJSON = response.getJSONArray("history");
                    // Both fields now hold the same array object, so a search result never
                    // replaces the full list.
                    OriginalList = myJSON;
                } catch (JSONException ignored) {
                }

                customAdapter.notifyDataSetChanged();
                // Also run after a failed parse, so the empty-list view matches whatever rows
                // remain.
                empty_list.setVisibility(myJSON.length() == 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onError(ANError error) {
                if (getView() == null) return;
                Toast.makeText(getContext(), "Network Request Failed", Toast.LENGTH_SHORT).show();

                dialog.dismiss();
            }
        });
    }

    /**
     * Reads myJSON on every call, so swapping that field and calling notifyDataSetChanged is all a
     * reload or search needs.
     */
    class CustomAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return myJSON.length();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the row id.
            return i;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // Reuses a recycled row; it inflates a new one only when the list passes none.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.custom_history, null);
            }

            try {
                // Fills note, cost, balance and date in that order. For example, cost "20.00"
                // reads "Cost: 20.00".
                JSONObject entry = myJSON.getJSONObject(position);
                ((TextView) view.findViewById(R.id.note)).setText(entry.getString("note"));
                ((TextView) view.findViewById(R.id.cost)).setText("Cost: " + entry.getString("cost"));
                ((TextView) view.findViewById(R.id.balance)).setText("Balance: " + entry.getString("balance"));
                ((TextView) view.findViewById(R.id.date2)).setText("Date: " + entry.getString("date"));
            } catch (JSONException ignored) {
            }

            return view;
        }
    }
}
