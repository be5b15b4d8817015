/*
 * Fills the home screen's name, balance, order count and invoice count from
 * MainActivity.LoginData. It parses that string again each time the view is created, so the
 * figures are the ones saved at login.
 */
package com.vellaria.reseller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The first screen after login: the account at a glance from the login answer. The toolbar (search
 * hidden, menu icon opening the drawer, logout) is FragmentSetting's.
 */
public class FragmentHome extends FragmentSetting {

    public FragmentHome() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        TextView username = rootView.findViewById(R.id.username);
        TextView balance = rootView.findViewById(R.id.balance);
        TextView orders = rootView.findViewById(R.id.orders_);
        TextView invoices = rootView.findViewById(R.id.invoices_);

        try
        {
            // If parsing fails or a key is missing, the views from that one on keep their layout
            // text.
            JSONObject json_data = new JSONObject(MainActivity.LoginData);
            username.setText(json_data.getString("username"));
            // For example, currency_sym "$", credit "12.50" and currency "USD" give "Balance:
            // $12.50 USD".
            balance.setText("Balance: "+json_data.getString("currency_sym")+json_data.getString("credit")+" "+json_data.getString("currency"));
            orders.setText(json_data.getString("orders")+" Orders");
            invoices.setText(json_data.getString("invoices")+" Invoices");
        }
        catch (JSONException e)
        {}

        return rootView;
    }
}
