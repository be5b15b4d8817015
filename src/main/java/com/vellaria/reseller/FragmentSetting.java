/*
 * Shows the signed-in reseller's account screen. onCreateView fills the labels and editable fields
 * from the login response JSON kept in MainActivity.LoginData, and the save button posts the
 * edited profile to the remote account API. The credentials for that request come from the values
 * stored under the keys user and pass. The logout action clears those same keys before sending the
 * user back to MainActivity. The options menu adds a drawer toggle on the home item, a logout
 * confirmation, and a search action whose item is hidden when the menu is built.
 */
package com.vellaria.reseller;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentSetting extends Fragment {

    /**
     * Bundle keys shared by newInstance and onCreate; both places must use the same key or the
     * value reads back as null.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Created on the save click and dismissed later in onResponse or onError, so it lives in a
     * field the anonymous callbacks can reach after onClick returns.
     */
    ProgressDialog dialog;

    private String mParam1;
    private String mParam2;

    private SearchView searchView = null;
    private SearchView.OnQueryTextListener queryTextListener;

    public FragmentSetting() {
    }

    /**
     * Packs both strings into the arguments bundle, which the framework keeps across recreation so
     * onCreate can read them again; the framework recreates the fragment through the empty
     * constructor above.
     */
    public static FragmentSetting newInstance(String param1, String param2) {
        FragmentSetting fragment = new FragmentSetting();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // called.
        setHasOptionsMenu(true);
        // Arguments are null when the fragment was built with the bare constructor, and both
        // fields then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_notif_setting, menu);

        // Hidden at once, so the search item is not shown in this screen's toolbar.
        MenuItem item = menu.findItem(R.id.search);
        item.setVisible(false);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The drawer is looked up in the hosting activity by id, so this fragment only works
        // inside an activity whose layout has R.id.drawer.
        if(item.getItemId() == android.R.id.home)
        {
            DrawerLayout drawer = getActivity().findViewById(R.id.drawer);
            drawer.openDrawer(GravityCompat.START);
        }
        else
        {
            // Items are matched by title text, not by id, and the comparison is case-sensitive: a
            // title "Logout" would not match.
            if(item.getTitle().equals("logout"))
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme);
                TextView title = new TextView(builder.getContext());
                title.setText("Logout Confirmation");
                title.setBackgroundColor(Color.parseColor("#CB000000"));
                title.setPadding(10, 10, 10, 10);
                title.setGravity(Gravity.CENTER);
                title.setTextColor(Color.WHITE);
                title.setTextSize(20);
                builder.setCustomTitle(title);
                builder.setMessage("\n Do you want to logout now?");
                // Not cancelable, so neither back nor a tap outside closes it; only the two
                // buttons do.
                builder.setCancelable(false);

                builder.setPositiveButton(
                        "Logout",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Clearing both stored values leaves MainActivity nothing to
                                // auto-login with when it starts.
                                functions.SetData(getContext(), "user", null);
                                functions.SetData(getContext(), "pass", null);

                                Intent i = new Intent(getContext(), MainActivity.class);
                                // FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an
                                // existing MainActivity in the task and brings it forward, instead
                                // of stacking a new login screen on top of the dashboard.
                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivityForResult(i, 0);
                            }
                        });

                // The listener is empty because AlertDialog closes itself after any button click,
                // so Cancel only closes the dialog.
                builder.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });

                builder.show();
            }

            if(item.getTitle().equals("Search"))
            {
                item.setOnActionExpandListener(new MenuItem.OnActionExpandListener()
                {

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem p1)
                    {
                        Toast.makeText(getContext(), "ActionExpand", Toast.LENGTH_LONG).show();
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem p1)
                    {
                        Toast.makeText(getContext(), "ctionCollapse", Toast.LENGTH_LONG).show();
                        return true;
                    }
                });

                final SearchManager manager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
                // The action view is taken from the item, so the menu resource must declare a
                // SearchView action view or this cast fails.
                SearchView searchView = (SearchView) item.getActionView();
                // Ties the view to the searchable configuration of the hosting activity's
                // component.
                searchView.setSearchableInfo(manager.getSearchableInfo(getActivity().getComponentName()));
                searchView.setQueryHint("Searching for the latest news ...");
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
                {
                    @Override
                    public boolean onQueryTextChange(String p1)
                    {
                        Toast.makeText(getContext(), p1, Toast.LENGTH_SHORT).show();
                        return true;
                    }

                    @Override
                    public boolean onQueryTextSubmit(String p1)
                    {
                        return true;
                    }



                });
                item.getIcon().setVisible(false,false);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_setting, container, false);

        // Both show the username: user_ with the credit appended, username on its own.
        final TextView username = rootView.findViewById(R.id.user_);
        final TextView username0 = rootView.findViewById(R.id.username);
        final TextView orders = rootView.findViewById(R.id.orders_);
        final TextView invoices = rootView.findViewById(R.id.invoices_);
        final EditText full_name = rootView.findViewById(R.id.full_name);
        final EditText phone = rootView.findViewById(R.id.phone);
        final EditText email = rootView.findViewById(R.id.email);
        final EditText password = rootView.findViewById(R.id.password);
        final EditText password2 = rootView.findViewById(R.id.password2);


        Button save_button = rootView.findViewById(R.id.save_button);
        save_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A mismatch is only checked when a new password was typed. For example, "abc"
                // against "abd" shakes both fields and shows a red toast without sending anything.
                // An empty first field sends the request with an empty newpassword, whatever the
                // second field holds.
                if(password.getText().length()>0 && !password.getText().toString().equals(password2.getText().toString()))
                {
                    YoYo.with(Techniques.Tada)
                            .duration(700)
                            .playOn(password);

                    YoYo.with(Techniques.Tada)
                            .duration(700)
                            .playOn(password2);

                    // The custom toast layout has three parts filled in below: message text, icon
                    // and card color. The server error and success branches build the same toast.
                    Toast toast = new Toast(getContext());
                    toast.setDuration(Toast.LENGTH_SHORT);
                    View layout = getLayoutInflater().inflate(R.layout.custom_toast2, null);

                    TextView message = layout.findViewById(R.id.message);
                    message.setText("invalid password!");

                    ImageView icon = layout.findViewById(R.id.icon);
                    icon.setImageResource(R.drawable.ic_clear);

                    CardView parent_view = layout.findViewById(R.id.parent_view);
                    parent_view.setCardBackgroundColor(Color.parseColor("#FE0000"));

                    toast.setView(layout);

                    toast.show();
                }
                else
                {
                    // Indeterminate dialog that stays up until onResponse or onError dismisses it.
                    dialog = ProgressDialog.show(getContext(), "", "Loading...", true);

                    // The credentials come from storage, not from the screen, so they are the ones
                    // saved by the last successful login or password change.
                    final String user = functions.GetData(getContext(), "user");
                    final String pass = functions.GetData(getContext(), "pass");

                    // The check value is built from functions.key, the stored user and pass, and a
                    // fixed suffix, in the same order MainActivity.DoLogin uses. It depends on the
                    // key already being loaded, which MainActivity waits for before it logs in.
                    String check = functions.CRC32(functions.key + user + pass + "YOUR_CHECK_SALT");


                    // Uri.encode escapes characters such as & or = in the user or pass so they
                    // cannot split the query string; the edited profile fields travel in the form
                    // body.
                    AndroidNetworking.post("http://apk.tvpanel.example/r_api.php?user="+Uri.encode(user)+"&pass="+Uri.encode(pass)+"&method=UpdateMyAccount")
                            .addBodyParameter("check", check)
                            .addBodyParameter("full_name", full_name.getText().toString())
                            .addBodyParameter("newpassword", password.getText().toString())
                            .addBodyParameter("phone", phone.getText().toString())
                            .addBodyParameter("email", email.getText().toString())
                            .setUserAgent("your user agent")
                            .addHeaders("Cookie", "Your Cookie")
                            .build()
                            .getAsJSONObject(new JSONObjectRequestListener()
                            {
                                @Override
                                public void onResponse(JSONObject response)
                                {
                                    // the screen is gone, its activity's windows with it (e.g. made anew on turning): nothing to update
                                    if (getView() == null) return;
                                    dialog.dismiss();

                                    try
                                    {
                                        // "statu" selects the outcome. Any value other than error
                                        // or success only closes the dialog, and a missing key
                                        // throws into the catch below.
                                        if (response.getString("statu").equals("error"))
                                        {
                                            Toast toast = new Toast(getContext());
                                            toast.setDuration(Toast.LENGTH_SHORT);
                                            View layout = getLayoutInflater().inflate(R.layout.custom_toast2, null);

                                            TextView message = layout.findViewById(R.id.message);

                                            message.setText(response.getString("msg"));

                                            ImageView icon = layout.findViewById(R.id.icon);
                                            icon.setImageResource(R.drawable.ic_clear);

                                            CardView parent_view = layout.findViewById(R.id.parent_view);
                                            parent_view.setCardBackgroundColor(Color.parseColor("#FE0000"));

                                            toast.setView(layout);

                                            toast.show();
                                        }

                                        // The stored password has to follow the change, otherwise
                                        // the next save or auto-login would send the old one.
                                        if (response.getString("statu").equals("success"))
                                        {
                                            //save the new password, when one was typed
                                            if(password.getText().length()>0)
                                                functions.SetData(getContext(), "pass", password.getText().toString());

                                            Toast toast = new Toast(getContext());
                                            toast.setDuration(Toast.LENGTH_LONG);
                                            View layout = getLayoutInflater().inflate(R.layout.custom_toast2, null);

                                            TextView message = layout.findViewById(R.id.message);

                                            message.setText(response.getString("msg"));

                                            ImageView icon = layout.findViewById(R.id.icon);
                                            icon.setImageResource(R.drawable.ic_done);

                                            CardView parent_view = layout.findViewById(R.id.parent_view);
                                            parent_view.setCardBackgroundColor(Color.parseColor("#4CAF50"));

                                            toast.setView(layout);

                                            toast.show();
                                        }
                                    }
                                    catch (JSONException e)
                                    {
                                        // Reached when the response lacks "statu" or "msg".
                                        Toast.makeText(getContext(), "Network Request Failed" , Toast.LENGTH_SHORT).show();
                                        dialog.dismiss();
                                    }



                                }
                                @Override
                                public void onError(ANError error)
                                {
                                    if (getView() == null) return;
                                    Toast.makeText(getContext(), "Network Request Failed" , Toast.LENGTH_SHORT).show();
                                    dialog.dismiss();
                                }
                            });
                }


            }
        });


        // Read fresh each time the view is created, from the raw string MainActivity kept after
        // its last successful login.
        final JSONObject json_data;
        // Keys are read in turn and the empty catch stops at the first missing one: earlier fields
        // keep their text, while that field and all later ones stay as the layout defines them.
        try
        {
            json_data = new JSONObject(MainActivity.LoginData);
            // Example: username "shop1", currency_sym "$", credit "12.50", currency "USD" shows
            // "shop1 ($12.50 USD)".
            username.setText(json_data.getString("username")+" ("+json_data.getString("currency_sym")+json_data.getString("credit")+" "+json_data.getString("currency")+")");

            full_name.setText(json_data.getString("full_name"));
            orders.setText(json_data.getString("orders")+" Orders");
            invoices.setText(json_data.getString("invoices")+" Invoices");
            phone.setText(json_data.getString("phone"));
            email.setText(json_data.getString("email"));
            username0.setText(json_data.getString("username"));

        }
        catch (JSONException e)
        {}


        return rootView;
    }
}
