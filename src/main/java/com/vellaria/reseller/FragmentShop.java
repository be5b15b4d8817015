/*
 * Builds the reseller screen that fetches the user's subscription codes from a remote API and
 * shows them in an expandable list, where each code row opens one detail panel with copy, share,
 * renew, reset and remove actions. LoadUsers posts the stored credentials with a checksum and
 * keeps the returned "codes" array in both myJSON and OriginalList. It also refreshes the balance
 * figures held in MainActivity.LoginData and dashboard.balance, then attaches a new CustomAdapter
 * that reads myJSON by position. The menu search swaps myJSON for what functions.SearchJSON
 * returns for the query and OriginalList, then notifies the adapter. Add and renew pick a plan
 * through a six-option dialog that writes OffertID and OffertName; add, renew, reset and remove
 * each post to the same endpoint with a different method value. Every request shows its wait
 * through the single progress dialog field, and each callback dismisses whatever that field holds.
 */
package com.vellaria.reseller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Work starts in onCreateView, which binds the empty-state view and triggers the first load;
 * everything after that is driven by menu selections, button clicks and network callbacks that all
 * read and write the shared fields below.
 */
public class FragmentShop extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Array the adapter reads for counts and row contents; it holds either the full server list or
     * a search result, and replacing it followed by notifyDataSetChanged is all a refresh needs.
     */
    JSONArray myJSON = new JSONArray();
    /**
     * Full list from the last successful load; LoadUsers assigns it the same array object as
     * myJSON, so each search filters the complete list and not a previous result.
     */
    JSONArray OriginalList = new JSONArray();
    /**
     * Progress dialog shared by every request; each new request overwrites it, and each response
     * or error callback dismisses whatever it holds at that moment.
     */
    ProgressDialog dialog;
    private SearchView searchView = null;
    private String mParam1;
    private String mParam2;
    /**
     * Created up front so the search listeners have an adapter to notify before the first load
     * completes; LoadUsers replaces it with a fresh instance on every load.
     */
    CustomAdapter customAdapter = new CustomAdapter();
    /**
     * Empty-state view bound in onCreateView; shown when myJSON has no entries after a load or a
     * search, hidden otherwise.
     */
    LinearLayout empty_list;
    /**
     * Note field of the most recently opened add dialog; AddNewSubscription reads its text after
     * that dialog has already been dismissed.
     */
    EditText note;
    /**
     * Plan id sent as the "id" body parameter by add and renew; written by the option listeners
     * and reset to "1" each time either dialog opens.
     */
    String OffertID;
    /**
     * Plan label that goes into the confirmation messages; it always changes together with
     * OffertID.
     */
    String OffertName;
    View viewhome;
    private SearchView.OnQueryTextListener queryTextListener;

    public FragmentShop() {
        // Required empty public constructor
    }

    /**
     * Factory that packs both strings into the fragment arguments, so they are restored by
     * onCreate even when the system recreates the fragment.
     */
    public static FragmentShop newInstance(String param1, String param2) {
        FragmentShop fragment = new FragmentShop();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("UseRequireInsteadOfGet")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the host activity never asks this fragment for menu items, so
        // onCreateOptionsMenu and onOptionsItemSelected would not run.
        setHasOptionsMenu(true);
        // Arguments are null when the fragment is built with the plain constructor rather than
        // newInstance; both params then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the items from menu_notif_setting; the selection handler below tells them apart by
        // title text, so titles in that resource must match exactly.
        inflater.inflate(R.menu.menu_notif_setting, menu);
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button opens the drawer held by the host activity, so this needs an
        // activity layout that contains R.id.drawer.
        if (item.getItemId() == android.R.id.home) {
            DrawerLayout drawer = getActivity().findViewById(R.id.drawer);
            drawer.openDrawer(Gravity.START);
        } else {
            // Titles are compared with equals, which is case sensitive: a menu title of "Logout"
            // would not match and no dialog would open.
            if (item.getTitle().equals("logout")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme);
                TextView titleView = new TextView(builder.getContext());
                titleView.setText("Logout Confirmation");
                // The custom title view replaces the dialog's default title so it can carry its
                // own background, padding and centring.
                titleView.setBackgroundColor(Color.parseColor("#CB000000"));
                titleView.setPadding(10, 10, 10, 10);
                titleView.setGravity(Gravity.CENTER);
                titleView.setTextColor(Color.WHITE);
                titleView.setTextSize(20);
                builder.setCustomTitle(titleView);
                builder.setMessage("\n Do you want to logout now?");
                // Not cancelable, so back and outside taps do nothing; only the two buttons close
                // the dialog.
                builder.setCancelable(false);
                builder.setPositiveButton("Logout",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Both stored credential values are written as null before the
                                // activity switch, so later GetData calls in this class read what
                                // SetData stored for null.
                                functions.SetData(getContext(), "user", null);
                                functions.SetData(getContext(), "pass", null);

                                Intent intent2 = new Intent(getContext(), MainActivity.class);
                                // With FLAG_ACTIVITY_CLEAR_TOP, if MainActivity is already in the
                                // task, the activities above it are finished instead of a second
                                // copy being stacked on top.
                                intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivityForResult(intent2, 0);
                            }
                        });

                builder.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            // AlertDialog buttons dismiss the dialog on their own, so an empty
                            // listener is enough for Cancel.
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                builder.show();

            }

            // The query listener is installed here, when the Search item is selected, rather than
            // in onCreateOptionsMenu; a later selection installs a fresh listener.
            if (item.getTitle().equals("Search")) {
                // Returning true from both callbacks allows the action view to expand and to
                // collapse.
                item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem arg0) {
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem arg0) {
                        return true;
                    }
                });

                SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

                // This local hides the field of the same name; the field itself keeps its null
                // value.
                SearchView searchView = (SearchView) item.getActionView();

                // Connects the view to the searchable configuration of the host activity's
                // component.
                searchView.setSearchableInfo(searchManager
                        .getSearchableInfo(getActivity().getComponentName()));


                // Submit and change run the same steps. Typing "ab" fires a change for "a" and
                // then for "ab", and each time SearchJSON starts again from OriginalList rather
                // than narrowing the previous result.
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    public boolean onQueryTextSubmit(String query) {
                        // Only the field is replaced; the adapter reads myJSON on every call, so
                        // notifyDataSetChanged alone makes the list show the new entries.
                        myJSON = functions.SearchJSON(query, OriginalList);
                        customAdapter.notifyDataSetChanged();

                        // Keeps the empty-state view in step with the filtered result, in the same
                        // way LoadUsers does for the full list.
                        if (myJSON.length() == 0) {
                            empty_list.setVisibility(View.VISIBLE);
                        } else {
                            empty_list.setVisibility(View.GONE);
                        }
                        return true;
                    }

                    public boolean onQueryTextChange(String query) {
                        myJSON = functions.SearchJSON(query, OriginalList);
                        customAdapter.notifyDataSetChanged();

                        if (myJSON.length() == 0) {
                            empty_list.setVisibility(View.VISIBLE);
                        } else {
                            empty_list.setVisibility(View.GONE);
                        }
                        return true;
                    }
                });


                // Hides the item's icon drawable once the search view has been set up.
                item.getIcon().setVisible(false, false);

            }


        }
        // The base Fragment implementation returns false, so the selection is still offered to any
        // other handlers.
        return super.onOptionsItemSelected(item);
    }


    @SuppressLint("UseRequireInsteadOfGet")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //SET VIEW
        final View view = inflater.inflate(R.layout.fragment_shop, container, false);

        // Bound before the first load starts, because the load and search callbacks toggle its
        // visibility.
        empty_list = view.findViewById(R.id.empty_list);

        FloatingActionButton fab = view.findViewById(R.id.fab);

        // The floating button opens the add dialog; it needs this fragment's view, which exists by
        // the time a click can happen.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddSub();

            }
        });

        // -1 tells LoadUsers to leave every group collapsed after the list is built.
        LoadUsers(view, -1);

        final SwipeRefreshLayout pullToRefresh = view.findViewById(R.id.pullToRefresh);
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                LoadUsers(view, -1);
                // The swipe spinner is cleared at once; the progress dialog that LoadUsers opens
                // covers the actual wait.
                pullToRefresh.setRefreshing(false);
            }
        });

        return view;
    }


    ///############################### RENEW Subscription #########################################

    @SuppressLint("SetTextI18n")
    private void showRenewSub(final String code, String exp, final Integer groupPosition) {

        // An expiry text of exactly "not yet" blocks renewal and shows a red toast instead. For
        // example, an entry whose "e" value is "not yet" never reaches the plan dialog.
        if (!exp.equals("not yet")) {

            // Uses the fragment's view context, so this must run while the view exists, which
            // holds for clicks coming from the list.
            final Dialog dialog = new Dialog(getView().getContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            LayoutInflater inflater = LayoutInflater.from(getView().getContext());

            final View view = inflater.inflate(R.layout.renew_subscription, null, false);

            final RadioButton offert1 = view.findViewById(R.id.offert1);
            final RadioButton offert2 = view.findViewById(R.id.offert2);
            final RadioButton offert3 = view.findViewById(R.id.offert3);
            final RadioButton offert4 = view.findViewById(R.id.offert4);
            final RadioButton offert5 = view.findViewById(R.id.offert5);
            final RadioButton offert6 = view.findViewById(R.id.offert6);

            TextView OffertInfo1 = view.findViewById(R.id.OffertInfo1);
            TextView OffertInfo2 = view.findViewById(R.id.OffertInfo2);
            TextView OffertInfo3 = view.findViewById(R.id.OffertInfo3);
            TextView OffertInfo4 = view.findViewById(R.id.OffertInfo4);
            TextView OffertInfo5 = view.findViewById(R.id.OffertInfo5);
            TextView OffertInfo6 = view.findViewById(R.id.OffertInfo6);

            TextView Txt_code = view.findViewById(R.id.txt_code);
            TextView Txt_exp = view.findViewById(R.id.txt_exp);

            Txt_code.setText("Code: " + code);
            Txt_exp.setText("Expire Date: " + exp);


            // Fills the six plan labels from offerts[0] to offerts[5] of the login JSON. With
            // devices 2, symbol "$", pricing 10 and currency "USD", a label reads "2 Device  | $10
            // USD". If any index or key is missing, the JSONException stops the loop there, so
            // labels before the failure are already set and the rest keep their layout text.
            try {
                JSONObject LoginData = new JSONObject(MainActivity.LoginData);
                JSONArray Offerts = LoginData.getJSONArray("offerts");

                OffertInfo1.setText(Offerts.getJSONObject(0).get("devices").toString() + " Device  | " + LoginData.get("currency_sym").toString() + Offerts.getJSONObject(0).get("pricing").toString() + " " + LoginData.get("currency").toString());
                OffertInfo2.setText(Offerts.getJSONObject(1).get("devices").toString() + " Device  | " + LoginData.get("currency_sym").toString() + Offerts.getJSONObject(1).get("pricing").toString() + " " + LoginData.get("currency").toString());
                OffertInfo3.setText(Offerts.getJSONObject(2).get("devices").toString() + " Device  | " + LoginData.get("currency_sym").toString() + Offerts.getJSONObject(2).get("pricing").toString() + " " + LoginData.get("currency").toString());
                OffertInfo4.setText(Offerts.getJSONObject(3).get("devices").toString() + " Device  | " + LoginData.get("currency_sym").toString() + Offerts.getJSONObject(3).get("pricing").toString() + " " + LoginData.get("currency").toString());
                OffertInfo5.setText(Offerts.getJSONObject(4).get("devices").toString() + " Device  | " + LoginData.get("currency_sym").toString() + Offerts.getJSONObject(4).get("pricing").toString() + " " + LoginData.get("currency").toString());
                OffertInfo6.setText(Offerts.getJSONObject(5).get("devices").toString() + " Device  | " + LoginData.get("currency_sym").toString() + Offerts.getJSONObject(5).get("pricing").toString() + " " + LoginData.get("currency").toString());


            } catch (JSONException ignored) {
            }

            // Defaults match the first option, so confirming without tapping any option sends id
            // "1" and the "1 Month" label.
            OffertID = "1";
            OffertName = "1 Month";

            // Each listener unchecks the other five, so exactly one plan stays selected whatever
            // the layout's grouping. Unchecking another button calls its listener with isChecked
            // false, which the guard ignores, so the calls never cascade further.
            offert1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        offert2.setChecked(false);
                        offert3.setChecked(false);
                        offert4.setChecked(false);
                        offert5.setChecked(false);
                        offert6.setChecked(false);

                        OffertID = "1";
                        OffertName = "1 Month";
                    }
                }
            });
            offert2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        offert1.setChecked(false);
                        offert3.setChecked(false);
                        offert4.setChecked(false);
                        offert5.setChecked(false);
                        offert6.setChecked(false);

                        OffertID = "2";
                        OffertName = "3 Months";
                    }
                }
            });
            offert3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        offert1.setChecked(false);
                        offert2.setChecked(false);
                        offert4.setChecked(false);
                        offert5.setChecked(false);
                        offert6.setChecked(false);

                        OffertID = "3";
                        OffertName = "6 Months";
                    }
                }
            });
            offert4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        offert1.setChecked(false);
                        offert2.setChecked(false);
                        offert3.setChecked(false);
                        offert5.setChecked(false);
                        offert6.setChecked(false);

                        OffertID = "4";
                        OffertName = "1 Year";
                    }
                }
            });
            offert5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        offert1.setChecked(false);
                        offert2.setChecked(false);
                        offert3.setChecked(false);
                        offert4.setChecked(false);
                        offert6.setChecked(false);

                        OffertID = "5";
                        OffertName = "2 Years";
                    }
                }
            });
            offert6.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        offert1.setChecked(false);
                        offert2.setChecked(false);
                        offert3.setChecked(false);
                        offert4.setChecked(false);
                        offert5.setChecked(false);

                        OffertID = "6";
                        OffertName = "3 Year";
                    }
                }
            });

            // Not cancelable: back presses and outside taps are ignored, so the close button or
            // the renew button is the only way out.
            dialog.setContentView(view);
            dialog.setCancelable(false);

            // Copies the window's current attributes, then sets full width and content height; the
            // copy is applied after show below.
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;


            // The buttons are looked up on the dialog, which works only because setContentView has
            // already attached the inflated layout.
            ImageButton bt_close = dialog.findViewById(R.id.bt_close);
            bt_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            Button bt_renew = dialog.findViewById(R.id.bt_renew);
            bt_renew.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The plan dialog closes before the confirmation opens; OffertName is read
                    // now, so the message names the plan selected at the moment of the tap.
                    dialog.dismiss();

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme);
                    TextView titleView = new TextView(builder.getContext());
                    titleView.setText("Renew Subscription Confirmation");
                    titleView.setBackgroundColor(Color.parseColor("#D2A549"));
                    titleView.setPadding(10, 10, 10, 10);
                    titleView.setGravity(Gravity.CENTER);
                    titleView.setTextColor(Color.WHITE);
                    titleView.setTextSize(20);
                    builder.setCustomTitle(titleView);


                    builder.setMessage("\n Do you want to renew subscription for (" + OffertName + ")?");
                    builder.setCancelable(false);
                    builder.setPositiveButton("Confirm",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Passes the list position on so the reload after a successful
                                    // renewal expands the same group again.
                                    RenewSubscription(code, groupPosition);

                                }
                            });

                    builder.setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                }
                            });
                    builder.show();
                }
            });


            // The width and height set above are applied only after show, once the dialog window
            // is on screen.
            dialog.show();
            dialog.getWindow().setAttributes(layoutParams);
        } else {
            // A Toast built with setView uses the custom_toast2 layout; this one shows the red
            // clear icon and stays for the long duration.
            Toast toast = new Toast(getContext());
            toast.setDuration(Toast.LENGTH_LONG);
            View CustomView = getLayoutInflater().inflate(R.layout.custom_toast2, null);

            ((TextView) CustomView.findViewById(R.id.message)).setText("You can't renew an inactive account!");
            ((ImageView) CustomView.findViewById(R.id.icon)).setImageResource(R.drawable.ic_clear);
            ((CardView) CustomView.findViewById(R.id.parent_view)).setCardBackgroundColor(Color.parseColor("#FE0000"));
            toast.setView(CustomView);
            toast.show();


        }

    }

    ///############################### ADD New Subscription #########################################
    @SuppressLint("SetTextI18n")
    private void showAddSub() {


        // Follows the same dialog pattern as showRenewSub, but without the expiry check, without
        // code and expiry text, and with a note field whose text goes to the server.
        final Dialog dialog = new Dialog(getView().getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = LayoutInflater.from(getView().getContext());

        final View view = inflater.inflate(R.layout.add_subscription, null, false);
        // Kept in a field rather than a local because AddNewSubscription runs from a later dialog
        // callback and reads the note from here.
        note = view.findViewById(R.id.note);

        final RadioButton offert1 = view.findViewById(R.id.offert1);
        final RadioButton offert2 = view.findViewById(R.id.offert2);
        final RadioButton offert3 = view.findViewById(R.id.offert3);
        final RadioButton offert4 = view.findViewById(R.id.offert4);
        final RadioButton offert5 = view.findViewById(R.id.offert5);
        final RadioButton offert6 = view.findViewById(R.id.offert6);

        TextView OffertInfo1 = view.findViewById(R.id.OffertInfo1);
        TextView OffertInfo2 = view.findViewById(R.id.OffertInfo2);
        TextView OffertInfo3 = view.findViewById(R.id.OffertInfo3);
        TextView OffertInfo4 = view.findViewById(R.id.OffertInfo4);
        TextView OffertInfo5 = view.findViewById(R.id.OffertInfo5);
        TextView OffertInfo6 = view.findViewById(R.id.OffertInfo6);

        // Same label format and the same partial-fill behaviour on a JSONException as in
        // showRenewSub.
        try {
            JSONObject LoginData = new JSONObject(MainActivity.LoginData);
            JSONArray Offerts = LoginData.getJSONArray("offerts");

            OffertInfo1.setText(Offerts.getJSONObject(0).get("devices").toString() + " Device  | " + LoginData.get("currency_sym").toString() + Offerts.getJSONObject(0).get("pricing").toString() + " " + LoginData.get("currency").toString());
            OffertInfo2.setText(Offerts.getJSONObject(1).get("devices").toString() + " Device  | " + LoginData.get("currency_sym").toString() + Offerts.getJSONObject(1).get("pricing").toString() + " " + LoginData.get("currency").toString());
            OffertInfo3.setText(Offerts.getJSONObject(2).get("devices").toString() + " Device  | " + LoginData.get("currency_sym").toString() + Offerts.getJSONObject(2).get("pricing").toString() + " " + LoginData.get("currency").toString());
            OffertInfo4.setText(Offerts.getJSONObject(3).get("devices").toString() + " Device  | " + LoginData.get("currency_sym").toString() + Offerts.getJSONObject(3).get("pricing").toString() + " " + LoginData.get("currency").toString());
            OffertInfo5.setText(Offerts.getJSONObject(4).get("devices").toString() + " Device  | " + LoginData.get("currency_sym").toString() + Offerts.getJSONObject(4).get("pricing").toString() + " " + LoginData.get("currency").toString());
            OffertInfo6.setText(Offerts.getJSONObject(5).get("devices").toString() + " Device  | " + LoginData.get("currency_sym").toString() + Offerts.getJSONObject(5).get("pricing").toString() + " " + LoginData.get("currency").toString());

        } catch (JSONException ignored) {
        }

        // Resetting here stops a plan chosen in an earlier dialog from carrying over when no
        // option is tapped.
        OffertID = "1";
        OffertName = "1 Month";

        // Same one-of-six selection logic as in the renew dialog, writing the same OffertID and
        // OffertName fields.
        offert1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    offert2.setChecked(false);
                    offert3.setChecked(false);
                    offert4.setChecked(false);
                    offert5.setChecked(false);
                    offert6.setChecked(false);

                    OffertID = "1";
                    OffertName = "1 Month";
                }
            }
        });
        offert2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    offert1.setChecked(false);
                    offert3.setChecked(false);
                    offert4.setChecked(false);
                    offert5.setChecked(false);
                    offert6.setChecked(false);

                    OffertID = "2";
                    OffertName = "3 Months";
                }
            }
        });
        offert3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    offert1.setChecked(false);
                    offert2.setChecked(false);
                    offert4.setChecked(false);
                    offert5.setChecked(false);
                    offert6.setChecked(false);

                    OffertID = "3";
                    OffertName = "6 Months";
                }
            }
        });
        offert4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    offert1.setChecked(false);
                    offert2.setChecked(false);
                    offert3.setChecked(false);
                    offert5.setChecked(false);
                    offert6.setChecked(false);

                    OffertID = "4";
                    OffertName = "1 Year";
                }
            }
        });
        offert5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    offert1.setChecked(false);
                    offert2.setChecked(false);
                    offert3.setChecked(false);
                    offert4.setChecked(false);
                    offert6.setChecked(false);

                    OffertID = "5";
                    OffertName = "2 Years";
                }
            }
        });
        offert6.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    offert1.setChecked(false);
                    offert2.setChecked(false);
                    offert3.setChecked(false);
                    offert4.setChecked(false);
                    offert5.setChecked(false);

                    OffertID = "6";
                    OffertName = "3 Year";
                }
            }
        });

        dialog.setContentView(view);
        // Only bt_close and bt_renew can close this dialog, since back presses and outside taps
        // are ignored.
        dialog.setCancelable(false);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;


        ImageButton bt_close = dialog.findViewById(R.id.bt_close);
        bt_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // The add layout also names its action button bt_renew; here it leads to the add
        // confirmation, not to a renewal.
        Button bt_renew = dialog.findViewById(R.id.bt_renew);
        bt_renew.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme);
                TextView titleView = new TextView(builder.getContext());
                titleView.setText("Add Subscription Confirmation");
                titleView.setBackgroundColor(Color.parseColor("#D2A549"));
                titleView.setPadding(10, 10, 10, 10);
                titleView.setGravity(Gravity.CENTER);
                titleView.setTextColor(Color.WHITE);
                titleView.setTextSize(20);
                builder.setCustomTitle(titleView);


                // The label chosen at the time of the tap is built into the message text.
                builder.setMessage("\n Do you want to add new subscription for (" + OffertName + ")?");
                builder.setCancelable(false);
                builder.setPositiveButton("Confirm",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Only a positive confirmation sends the request; Cancel just
                                // closes the dialog.
                                AddNewSubscription();

                            }
                        });

                builder.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                            }
                        });
                builder.show();
            }
        });


        dialog.show();
        dialog.getWindow().setAttributes(layoutParams);

    }

    ///############################### Add New Subscription Function #########################################
    private void AddNewSubscription() {
        // The four-argument ProgressDialog.show gives an indeterminate dialog that the user cannot
        // cancel; only the callbacks below dismiss it.
        dialog = ProgressDialog.show(getView().getContext(), "", "Please wait...", true);
        // Credentials are read again from storage on every request, so a logout that cleared them
        // is reflected immediately.
        String user = functions.GetData(getView().getContext(), "user");
        String pass = functions.GetData(getView().getContext(), "pass");

        // Credentials and the method name travel in the query string, each encoded with
        // Uri.encode; the body carries check, the chosen plan id and the note text. The check
        // value is functions.CRC32 applied to functions.key, user, pass and a fixed suffix joined
        // in that order, so with key "K", user "u" and pass "p" the input begins "Kup". Every
        // request in this class builds check the same way.
        AndroidNetworking.post("http://apk.streambox.example/r_api.php?user=" + Uri.encode(user) + "&pass=" + Uri.encode(pass) + "&method=Add")
                .addBodyParameter("check", functions.CRC32(functions.key + user + pass + "SALT_PLACEHOLDER")).addBodyParameter("id", OffertID).addBodyParameter("note", note.getText().toString())
                .setUserAgent("your user agent")
                .addHeaders("Cookie", "Your Cookie")
                .build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                // the screen is gone, its activity's windows with it (e.g. made anew on turning): nothing to update
                if (getView() == null) return;
                // Dismissed before the response is parsed, so a malformed reply still clears the
                // progress dialog.
                dialog.dismiss();
                try {
                    // The server's status key is spelled "statu". The two checks are independent:
                    // any value other than "error" or "success" leaves nothing but the dismissed
                    // dialog, and a missing key throws a JSONException that is ignored.
                    if (response.getString("statu").equals("error")) {
                        Toast toast = new Toast(getContext());
                        toast.setDuration(Toast.LENGTH_SHORT);
                        View CustomView = getLayoutInflater().inflate(R.layout.custom_toast2, null);

                        ((TextView) CustomView.findViewById(R.id.message)).setText(response.getString("msg"));
                        ((ImageView) CustomView.findViewById(R.id.icon)).setImageResource(R.drawable.ic_clear);
                        ((CardView) CustomView.findViewById(R.id.parent_view)).setCardBackgroundColor(Color.parseColor("#FE0000"));
                        toast.setView(CustomView);
                        toast.show();

                    }

                    // A success shows a green toast and then reloads the list.
                    if (response.getString("statu").equals("success")) {


                        Toast toast = new Toast(getContext());
                        toast.setDuration(Toast.LENGTH_LONG);
                        View CustomView = getLayoutInflater().inflate(R.layout.custom_toast2, null);

                        ((TextView) CustomView.findViewById(R.id.message)).setText("New Subscription Added!");
                        ((ImageView) CustomView.findViewById(R.id.icon)).setImageResource(R.drawable.ic_done);
                        ((CardView) CustomView.findViewById(R.id.parent_view)).setCardBackgroundColor(Color.parseColor("#4CAF50"));
                        toast.setView(CustomView);
                        toast.show();

                        // Expands group 0, which is simply the first entry in the order the server
                        // returns, not necessarily the new subscription.
                        LoadUsers(getView(), 0);
                    }
                } catch (JSONException ignored) {
                }
            }

            @Override
            public void onError(ANError error) {
                // Failed requests show a plain short toast and clear the progress dialog; nothing
                // in the list changes.
                if (getView() == null) return;
                Toast.makeText(getContext(), "Network Request Failed", Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        });


    }

    ///############################### Renew Function #########################################
    private void RenewSubscription(String code, final Integer groupPosition) {
        // Same request flow as AddNewSubscription, differing only in method "Renew", the "code"
        // parameter in place of the note, and the group to reopen.
        dialog = ProgressDialog.show(getView().getContext(), "", "Please wait...", true);
        String user = functions.GetData(getView().getContext(), "user");
        String pass = functions.GetData(getView().getContext(), "pass");

        // Body carries check, the selected plan id and the code being renewed.
        AndroidNetworking.post("http://apk.streambox.example/r_api.php?user=" + Uri.encode(user) + "&pass=" + Uri.encode(pass) + "&method=Renew")
                .addBodyParameter("check", functions.CRC32(functions.key + user + pass + "SALT_PLACEHOLDER")).addBodyParameter("id", OffertID).addBodyParameter("code", code)
                .setUserAgent("your user agent")
                .addHeaders("Cookie", "Your Cookie")
                .build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                // Same early return as in AddNewSubscription when the view is already gone.
                if (getView() == null) return;
                dialog.dismiss();
                try {
                    // Same status handling: "error" shows the server's msg in red, "success" shows
                    // a green toast and reloads.
                    if (response.getString("statu").equals("error")) {
                        Toast toast = new Toast(getContext());
                        toast.setDuration(Toast.LENGTH_SHORT);
                        View CustomView = getLayoutInflater().inflate(R.layout.custom_toast2, null);

                        ((TextView) CustomView.findViewById(R.id.message)).setText(response.getString("msg"));
                        ((ImageView) CustomView.findViewById(R.id.icon)).setImageResource(R.drawable.ic_clear);
                        ((CardView) CustomView.findViewById(R.id.parent_view)).setCardBackgroundColor(Color.parseColor("#FE0000"));
                        toast.setView(CustomView);
                        toast.show();

                    }

                    if (response.getString("statu").equals("success")) {


                        Toast toast = new Toast(getContext());
                        toast.setDuration(Toast.LENGTH_LONG);
                        View CustomView = getLayoutInflater().inflate(R.layout.custom_toast2, null);

                        ((TextView) CustomView.findViewById(R.id.message)).setText("Renewed Successfully!");
                        ((ImageView) CustomView.findViewById(R.id.icon)).setImageResource(R.drawable.ic_done);
                        ((CardView) CustomView.findViewById(R.id.parent_view)).setCardBackgroundColor(Color.parseColor("#4CAF50"));
                        toast.setView(CustomView);
                        toast.show();

                        // Reloads the list and re-expands the position the renew button belonged
                        // to, so the updated details are visible at once.
                        LoadUsers(getView(), groupPosition);
                    }
                } catch (JSONException ignored) {
                }
            }

            @Override
            public void onError(ANError error) {
                if (getView() == null) return;
                Toast.makeText(getContext(), "Network Request Failed", Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        });


    }

    ///############################### Keyboard Fuctions #########################################
    public static void hideSoftKeyboard(AppCompatActivity activity) {
        // Every failure is swallowed, including the NullPointerException thrown when the activity
        // has no focused view.
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception ignored) {
        }
    }

    public void showKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard's current state, so calling this while the keyboard
        // is already showing hides it.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    ///############################### Reset Code Function#########################################
    private void ResetCode(final String code) {

        // Asks for confirmation first; the progress dialog and the request start only from the
        // positive button.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme);
        TextView titleView = new TextView(builder.getContext());
        titleView.setText("Reset Confirmation");
        titleView.setBackgroundColor(Color.parseColor("#D2A549"));
        titleView.setPadding(10, 10, 10, 10);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(20);
        builder.setCustomTitle(titleView);
        builder.setMessage("\nWill be delete all devices associated with this subscription?");
        builder.setCancelable(false);
        builder.setPositiveButton("Confirm",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int id) {

                        // Uses getContext here instead of getView().getContext(), which works
                        // because the fragment is attached while its own dialog is showing.
                        dialog = ProgressDialog.show(getContext(), "", "Loading...", true);
                        String user = functions.GetData(getContext(), "user");
                        String pass_user = functions.GetData(getContext(), "pass");


                        // Same check construction as the other requests.
                        String checksum = functions.CRC32(functions.key + user + pass_user + "SALT_PLACEHOLDER");

                        // Sends the code with method "Reset"; the body carries only check and
                        // code.
                        AndroidNetworking.post("http://apk.streambox.example/r_api.php?user=" + Uri.encode(user) + "&pass=" + Uri.encode(pass_user) + "&method=Reset")
                                .addBodyParameter("check", checksum).addBodyParameter("code", code)
                                .setUserAgent("your user agent")
                                .addHeaders("Cookie", "Your Cookie")
                                .build().getAsJSONObject(new JSONObjectRequestListener() {

                            @SuppressLint({"ResourceAsColor"})
                            @Override
                            public void onResponse(JSONObject response) {
                                if (getView() == null) return;
                                dialog.dismiss();
                                try {

                                    // Same status handling as the other requests, with the
                                    // server's msg shown on error.
                                    if (response.getString("statu").equals("error")) {

                                        Toast toast = new Toast(getContext());
                                        toast.setDuration(Toast.LENGTH_SHORT);
                                        View CustomView = getLayoutInflater().inflate(R.layout.custom_toast2, null);

                                        ((TextView) CustomView.findViewById(R.id.message)).setText(response.getString("msg"));
                                        ((ImageView) CustomView.findViewById(R.id.icon)).setImageResource(R.drawable.ic_clear);
                                        ((CardView) CustomView.findViewById(R.id.parent_view)).setCardBackgroundColor(Color.parseColor("#FE0000"));
                                        toast.setView(CustomView);
                                        toast.show();

                                    }
                                    // A successful reset only shows a toast; unlike add, renew and
                                    // remove, the list is not reloaded.
                                    if (response.getString("statu").equals("success")) {
                                        Toast toast = new Toast(getContext());
                                        toast.setDuration(Toast.LENGTH_LONG);
                                        View CustomView = getLayoutInflater().inflate(R.layout.custom_toast2, null);

                                        ((TextView) CustomView.findViewById(R.id.message)).setText("Account has been reset!");
                                        ((ImageView) CustomView.findViewById(R.id.icon)).setImageResource(R.drawable.ic_done);
                                        ((CardView) CustomView.findViewById(R.id.parent_view)).setCardBackgroundColor(Color.parseColor("#4CAF50"));
                                        toast.setView(CustomView);
                                        toast.show();
                                    }

                                } catch (JSONException ignored) {
                                }
                            }

                            @Override
                            public void onError(ANError error) {
                                if (getView() == null) return;
                                Toast.makeText(getContext(), "Network Request Failed", Toast.LENGTH_SHORT).show();

                                dialog.dismiss();
                            }
                        });
                    }
                });

        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    // AlertDialog closes on its own after a button press, so Cancel needs no body.
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        builder.show();
    }

    ///############################### Remove Code Function#########################################
    private void RemoveCode(final String code) {

        // Same confirmation-then-request flow as ResetCode, with method "Remove".
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme);
        TextView titleView = new TextView(builder.getContext());
        titleView.setText("Remove Confirmation");
        titleView.setBackgroundColor(Color.parseColor("#D2A549"));
        titleView.setPadding(10, 10, 10, 10);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(20);
        builder.setCustomTitle(titleView);
        builder.setMessage("\n Remove the subscription?");
        builder.setCancelable(false);
        builder.setPositiveButton("Confirm",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int id) {

                        dialog = ProgressDialog.show(getContext(), "", "Loading...", true);
                        String user = functions.GetData(getContext(), "user");
                        String pass_user = functions.GetData(getContext(), "pass");


                        String checksum = functions.CRC32(functions.key + user + pass_user + "SALT_PLACEHOLDER");

                        // Body carries check and the code to remove.
                        AndroidNetworking.post("http://apk.streambox.example/r_api.php?user=" + Uri.encode(user) + "&pass=" + Uri.encode(pass_user) + "&method=Remove")
                                .addBodyParameter("check", checksum).addBodyParameter("code", code)
                                .setUserAgent("your user agent")
                                .addHeaders("Cookie", "Your Cookie")
                                .build().getAsJSONObject(new JSONObjectRequestListener() {

                            @SuppressLint({"ResourceAsColor"})
                            @Override
                            public void onResponse(JSONObject response) {
                                if (getView() == null) return;
                                dialog.dismiss();
                                try {

                                    // Same status handling: "error" shows the server's msg,
                                    // "success" shows a toast and reloads.
                                    if (response.getString("statu").equals("error")) {

                                        Toast toast = new Toast(getContext());
                                        toast.setDuration(Toast.LENGTH_SHORT);
                                        View CustomView = getLayoutInflater().inflate(R.layout.custom_toast2, null);

                                        ((TextView) CustomView.findViewById(R.id.message)).setText(response.getString("msg"));
                                        ((ImageView) CustomView.findViewById(R.id.icon)).setImageResource(R.drawable.ic_clear);
                                        ((CardView) CustomView.findViewById(R.id.parent_view)).setCardBackgroundColor(Color.parseColor("#FE0000"));
                                        toast.setView(CustomView);
                                        toast.show();

                                    }
                                    if (response.getString("statu").equals("success")) {
                                        Toast toast = new Toast(getContext());
                                        toast.setDuration(Toast.LENGTH_LONG);
                                        View CustomView = getLayoutInflater().inflate(R.layout.custom_toast2, null);

                                        ((TextView) CustomView.findViewById(R.id.message)).setText("Account has been removed!");
                                        ((ImageView) CustomView.findViewById(R.id.icon)).setImageResource(R.drawable.ic_done);
                                        ((CardView) CustomView.findViewById(R.id.parent_view)).setCardBackgroundColor(Color.parseColor("#4CAF50"));
                                        toast.setView(CustomView);
                                        toast.show();

                                        // Reloads with -1, so after the removal every group is
                                        // collapsed.
                                        LoadUsers(getView(), -1);

                                    }

                                } catch (JSONException ignored) {
                                }
                            }

                            @Override
                            public void onError(ANError error) {
                                if (getView() == null) return;
                                Toast.makeText(getContext(), "Network Request Failed", Toast.LENGTH_SHORT).show();

                                dialog.dismiss();
                            }
                        });
                    }
                });

        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        builder.show();
    }

    ///############################### Set Clipboard Function #########################################
    private void setClipboard(Context context, String text) {
        // Below Honeycomb only the older text clipboard exists; from Honeycomb on, the text is
        // stored as a plain-text ClipData labelled "Copied Text".
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", text);
            clipboard.setPrimaryClip(clip);
        }
    }

    ///############################### LIST VIEW TREE #########################################
    void LoadUsers(final View view, final Integer ExpandGroup) {
        // Shows a non-cancelable progress dialog held in the shared field; both callbacks dismiss
        // it once they pass their guard.
        dialog = ProgressDialog.show(getContext(), "", "Loading...", true);
        String user = functions.GetData(getContext(), "user");
        String pass_user = functions.GetData(getContext(), "pass");

        // Same check construction as the other requests; GetCodes sends no other body parameter.
        String checksum = functions.CRC32(functions.key + user + pass_user + "SALT_PLACEHOLDER");

        AndroidNetworking.post("http://apk.streambox.example/r_api.php?user=" + Uri.encode(user) + "&pass=" + Uri.encode(pass_user) + "&method=GetCodes")
                .addBodyParameter("check", checksum)
                .setUserAgent("your user agent")
                .addHeaders("Cookie", "Your Cookie")
                .build().getAsJSONObject(new JSONObjectRequestListener() {

            @SuppressLint({"ResourceAsColor"})
            @Override
            public void onResponse(JSONObject response) {
                // No list or label work is done once the fragment's view is gone.
                if (getView() == null) return;
                try {
                    // myJSON is assigned first, so if any later field is missing the list still
                    // shows the new codes. If "codes" itself is missing, both arrays keep their
                    // previous contents.
                    myJSON = response.getJSONArray("codes");
                    // Both fields now hold the same array object, which search then filters
                    // without ever modifying it.
                    OriginalList = myJSON;

                    // Writes through a static label of another class, so that screen's view must
                    // already be set up; any missing key throws and skips the LoginData update
                    // below.
                    dashboard.balance.setText("Balance: " + response.getString("currency_sym") + response.getString("credit") + " " + response.getString("currency"));

                    // LoginData is kept as a JSON string: it is parsed, given the latest credit,
                    // orders and invoices values, then serialized back, leaving every other key,
                    // such as offerts, untouched.
                    JSONObject jsonObject = new JSONObject(MainActivity.LoginData);
                    jsonObject.put("credit", response.getString("credit"));
                    jsonObject.put("orders", response.getString("orders"));
                    jsonObject.put("invoices", response.getString("invoices"));
                    MainActivity.LoginData = jsonObject.toString();

                } catch (JSONException ignored) {
                }


                // Looked up in the view passed by the caller, normally this fragment's root view,
                // rather than through getView.
                final ExpandableListView listExp = view.findViewById(R.id.listExp);

                // A new adapter on every load drops any previous expansion state, which is why a
                // group to expand is passed in explicitly.
                customAdapter = new CustomAdapter();
                listExp.setAdapter(customAdapter);

                // Empty-state visibility follows the loaded list, matching the checks made by
                // search.
                if (myJSON.length() == 0) {
                    empty_list.setVisibility(View.VISIBLE);
                } else {
                    empty_list.setVisibility(View.GONE);
                }

                // Dismissed only after the adapter is in place, so the list is already filled when
                // the dialog closes.
                dialog.dismiss();

                // Any value of -1 or less leaves every group collapsed; 0 opens the first entry.
                if (ExpandGroup > -1) {
                    listExp.expandGroup(ExpandGroup);
                }

                // keep only one group expanded at a time
                listExp.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                    // Remembers the last group this listener saw expand; starting at -1 means the
                    // first expansion collapses nothing.
                    int previousGroup = -1;

                    @Override
                    public void onGroupExpand(int groupPosition) {
                        // Expanding group 2 and then group 5 collapses 2 and records 5; expanding
                        // the group already recorded collapses nothing.
                        if (previousGroup != -1 && groupPosition != previousGroup)
                            listExp.collapseGroup(previousGroup);
                        previousGroup = groupPosition;
                    }
                });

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
     * Reads the outer myJSON directly on every call, so replacing that field and notifying is
     * enough to change what is shown. Each group is one code and has exactly one child, the detail
     * panel.
     */
    class CustomAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            // One group per entry in the current array, whether that is the full list or a search
            // result.
            return myJSON.length();
        }

        @Override
        public int getChildrenCount(int i) {
            // Each code has exactly one detail panel as its only child.
            return 1;
        }

        @Override
        public Object getGroup(int i) {
            // Rows are built straight from myJSON by position, so no group or child object is ever
            // handed out.
            return null;
        }

        @Override
        public Object getChild(int i, int i1) {
            return null;
        }

        @Override
        public long getGroupId(int i) {
            // Group ids are the positions themselves, so the same id can refer to a different code
            // after a search or a reload.
            return i;
        }

        @Override
        public long getChildId(int i, int i1) {
            return i1;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(final int position, boolean b, View view, ViewGroup viewGroup) {

            ViewHolder viewHolder;
            // Inflates custom_codes once per row view and keeps its children in a ViewHolder tag,
            // so recycled rows skip further findViewById calls.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.custom_codes, null);
                viewHolder = new ViewHolder();


                // The code text is bound to the view with id note and the info text to date2, the
                // ids used in custom_codes.
                viewHolder.code = view.findViewById(R.id.note);
                viewHolder.info = view.findViewById(R.id.date2);
                viewHolder.icon = view.findViewById(R.id.icon);

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }


            try {

                // Shows code "c" and an info line built from "d" and "n"; with d "1 Month" and n
                // "shop", the line reads "| 1 Month | shop".
                JSONObject entry = myJSON.getJSONObject(position);
                viewHolder.code.setText(entry.getString("c"));
                viewHolder.info.setText("| " + entry.getString("d") + " | " + entry.getString("n"));

                // Icon drawable follows status key "i": i0, i1 or i2. Any other value sets no
                // icon, so a recycled row keeps the icon of the entry it showed before.
                if (entry.getString("i").equals("i0")) {
                    Picasso.get().load(R.drawable.i0).into(viewHolder.icon);
                }
                if (entry.getString("i").equals("i1")) {
                    Picasso.get().load(R.drawable.i1).into(viewHolder.icon);
                }
                if (entry.getString("i").equals("i2")) {
                    Picasso.get().load(R.drawable.i2).into(viewHolder.icon);
                }


            } catch (Exception ignored) {
            }

            // On any exception the row is returned partly filled, possibly with text left over
            // from its previous entry.
            return view;
        }


        @SuppressLint("SetTextI18n")
        @Override
        public View getChildView(final int groupPosition, int i1, boolean b, View view, ViewGroup viewGroup) {

            final ViewHolder viewHolder;
            // Uses the same ViewHolder class as group rows but fills only the detail fields and
            // the buttons.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.custom_codes_info, null);
                viewHolder = new ViewHolder();

                viewHolder.qr = view.findViewById(R.id.qr);
                viewHolder.account_stats = view.findViewById(R.id.stats);
                viewHolder.account_type = view.findViewById(R.id.account_type);
                viewHolder.account_duration = view.findViewById(R.id.cost);
                viewHolder.account_max = view.findViewById(R.id.balance);
                viewHolder.account_exp = view.findViewById(R.id.date2);

                viewHolder.button_code = view.findViewById(R.id.button_code);
                viewHolder.ResetButton = view.findViewById(R.id.ResetButton);
                viewHolder.RenewButton = view.findViewById(R.id.RenewButton);
                viewHolder.RemoveButton = view.findViewById(R.id.RemoveButton);
                viewHolder.ShareButton = view.findViewById(R.id.ShareButton);

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            try {

                // Final so every click listener below captures the entry this panel is currently
                // showing.
                final JSONObject entry = myJSON.getJSONObject(groupPosition);

                // Same "i" values as the group icon: i0 maps to Inactive, i1 to Active, i2 to
                // Expired; any other value leaves the previous text in place.
                if (entry.getString("i").equals("i0")) {
                    viewHolder.account_stats.setText("Account Status: Inactive");
                }
                if (entry.getString("i").equals("i1")) {
                    viewHolder.account_stats.setText("Account Status: Active");
                }
                if (entry.getString("i").equals("i2")) {
                    viewHolder.account_stats.setText("Account Status: Expired");
                }

                // Type, duration, maximum device count and expiry come from keys t, d, m and e;
                // the first missing key skips all later lines, including the listeners and the QR
                // image.
                viewHolder.account_type.setText("Account Type: " + entry.getString("t"));
                viewHolder.account_duration.setText("Account Duration: " + entry.getString("d"));
                viewHolder.account_max.setText("Account Max Devices: " + entry.getString("m"));
                viewHolder.account_exp.setText("Expaired Date: " + entry.getString("e"));

                // The code itself is the button's label, and clicking that button copies it.
                viewHolder.button_code.setText(entry.getString("c"));

                // Listeners are set again on every bind, so a recycled panel always acts on the
                // entry it now shows and not on an earlier one.
                viewHolder.ShareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // If either key is missing the text stays null, and the share intent is
                        // still sent.
                        String waShare = null;
                        try {
                            waShare = "Your StreamBox APP: " + entry.getString("d") + " \nCode: " + entry.getString("c") + "\n#####################\nDownload App:\nhttps://streambox.example/download/";
                        } catch (JSONException ignored) {
                        }
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, waShare);
                        sendIntent.setType("text/plain");
                        // A plain ACTION_SEND without a chooser; the system decides which app
                        // receives the text.
                        startActivity(sendIntent);

                    }
                });


                // Passes expiry "e" so showRenewSub can refuse an entry whose expiry reads "not
                // yet", plus the group position for the reload afterwards.
                viewHolder.RenewButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            showRenewSub(entry.getString("c"), entry.getString("e"), groupPosition);

                        } catch (JSONException ignored) {
                        }
                    }
                });

                // Reset only needs the code; confirmation happens inside ResetCode.
                viewHolder.ResetButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            ResetCode(entry.getString("c"));
                        } catch (JSONException e) {
                            // Unlike the other handlers, a missing code here prints the stack
                            // trace rather than failing silently.
                            e.printStackTrace();
                        }
                    }
                });


                viewHolder.button_code.setOnClickListener(new View.OnClickListener() {
                    // The annotation only marks the API requirement for lint; setClipboard itself
                    // branches on the running version.
                    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
                    @Override
                    public void onClick(View v) {
                        try {
                            // Copies the code and then shows a green confirmation toast; both
                            // steps are skipped if "c" is missing.
                            setClipboard(getContext(), entry.getString("c"));

                            Toast toast = new Toast(getContext());
                            toast.setDuration(Toast.LENGTH_SHORT);
                            View CustomView = getLayoutInflater().inflate(R.layout.custom_toast2, null);

                            ((TextView) CustomView.findViewById(R.id.message)).setText("Code has been Copied!");
                            ((ImageView) CustomView.findViewById(R.id.icon)).setImageResource(R.drawable.ic_done);
                            ((CardView) CustomView.findViewById(R.id.parent_view)).setCardBackgroundColor(Color.parseColor("#4CAF50"));
                            toast.setView(CustomView);
                            toast.show();
                        } catch (JSONException ignored) {
                        }
                    }
                });

                // Remove only needs the code; confirmation, the request and the reload all happen
                // in RemoveCode.
                viewHolder.RemoveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        try {
                            RemoveCode(entry.getString("c"));
                        } catch (JSONException ignored) {
                        }

                    }
                });

                // Loads a QR image for this code from a remote image service, with golds_qr shown
                // while loading and if the load fails.
                Picasso
                        .get()
                        .load("https://www.streambox.example/QrCode/?s=5&c=" + entry.getString("c"))
                        .error(R.drawable.golds_qr)
                        .placeholder(R.drawable.golds_qr)
                        .into(viewHolder.qr);

            } catch (Exception ignored) {
            }


            return view;
        }

        @Override
        public boolean isChildSelectable(int i, int i1) {
            // Returning true lets the detail panel receive clicks.
            return true;
        }
    }

    /**
     * One holder type serves both layouts: group rows fill code, info and icon, while detail
     * panels fill the remaining fields and the five buttons.
     */
    static class ViewHolder {

        TextView code, info, account_stats, account_type, account_duration, account_max, account_exp;

        Button button_code, ResetButton, RenewButton, RemoveButton, ShareButton;

        ImageView icon, qr;

    }


}
