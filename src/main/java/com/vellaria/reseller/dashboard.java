/*
 * Hosts the reseller dashboard: a toolbar, a side drawer and a bottom navigation bar that all swap
 * fragments into one container. Both menus end up in navListener, which sets the toolbar title and
 * replaces the container's fragment. Drawer choices also move the bottom bar's selection, so the
 * two menus stay in step. onCreate fills the drawer header's balance line from the login JSON held
 * by MainActivity, then opens on the home tab by selecting it in the bottom bar.
 */
package com.vellaria.reseller;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONException;
import org.json.JSONObject;

public class dashboard extends AppCompatActivity {
    DrawerLayout drawer;
    /**
     * Static, so these fields keep the views of the most recently created dashboard until another
     * one is created.
     */
    static NavigationView nav_view;
    FrameLayout fragment_container;
    static TextView balance;

    static BottomNavigationView bottomNav;
    /**
     * Maps each bottom item to a toolbar title and a new fragment instance; every selection builds
     * a fresh fragment, so no tab state survives switching.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener navListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            Fragment selectedFragment=null;
            switch (item.getItemId())
            {
                case R.id.nav_home:
                    getSupportActionBar().setTitle("Home");
                    selectedFragment=new FragmentHome();
                    break;
                case R.id.nav_history:
                    getSupportActionBar().setTitle("History");
                   selectedFragment=new FragmentHistory();
                    break;
                case R.id.nav_reseller:
                    getSupportActionBar().setTitle("Resellers");
                    selectedFragment=new FragmentReseller();
                    break;
                case R.id.nav_setting:
                    getSupportActionBar().setTitle("Settings");
                    selectedFragment=new FragmentSetting();
                    break;
                case R.id.nav_shop:
                    getSupportActionBar().setTitle("Shop");
                    selectedFragment=new FragmentShop();
                    break;
            }
            // replace drops whatever fragment is in the container, so only one screen is shown at
            // a time.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,selectedFragment).commit();
            return true;
        }};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        // The toolbar must become the support action bar before getSupportActionBar is called
        // below, or that call returns null.
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Home");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        drawer=findViewById(R.id.drawer);
        nav_view=findViewById(R.id.nav_view);
        // The balance view lives in the drawer's first header view, not in the activity layout, so
        // it is found through getHeaderView(0).
        balance=nav_view.getHeaderView(0).findViewById(R.id.balance);
        try {
            // LoginData is parsed afresh here; for example currency_sym "$", credit "10" and
            // currency "USD" give "Balance: $10 USD". If the JSON is malformed or a key is absent,
            // the text keeps its layout value.
            JSONObject JO=new JSONObject(MainActivity.LoginData);
            balance.setText("Balance: "+JO.getString("currency_sym")+JO.getString("credit")+" "+JO.getString("currency"));
        } catch (JSONException e) {
        }
        nav_view.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                switch (item.getItemId())
                {
                    case R.id.nav_home2:
                        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,new FragmentHome()).commit();
                        // Selecting the matching bottom item runs navListener too, which sets the
                        // toolbar title and replaces the fragment again. bottomNav is only read on
                        // a click, after onCreate has assigned it.
                        bottomNav.setSelectedItemId(R.id.nav_home);
                        break;
                    case R.id.nav_history2:
                        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,new FragmentHistory()).commit();
                        bottomNav.setSelectedItemId(R.id.nav_history);
                        break;
                    case R.id.nav_resellers2:
                        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,new FragmentReseller()).commit();
                        bottomNav.setSelectedItemId(R.id.nav_reseller);
                        break;
                    case R.id.nav_settings2:
                        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,new FragmentSetting()).commit();
                        bottomNav.setSelectedItemId(R.id.nav_setting);
                        break;
                    case R.id.nav_shop2:
                        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,new FragmentShop()).commit();
                        bottomNav.setSelectedItemId(R.id.nav_shop);
                        break;
                    // Help opens the support page in a browser instead of a fragment, so the
                    // bottom selection is left as it was.
                    case R.id.nav_help2:
                        Intent browserIntent = new Intent();
                        browserIntent.setAction(Intent.ACTION_VIEW);
                        browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                        browserIntent.setData(Uri.parse("https://www.support-portal.example/submitticket.php"));
                        startActivity(browserIntent);
                        break;
                }
                // Every drawer choice, help included, closes the drawer.
                drawer.close();
                return true;
            }});
        fragment_container=findViewById(R.id.fragment_container);
        bottomNav= findViewById(R.id.bottomNav);
        // The listener is attached before the home item is selected, so that selection triggers it
        // and loads FragmentHome with the Home title.
        bottomNav.setOnNavigationItemSelectedListener(navListener);
        bottomNav.setSelectedItemId(R.id.nav_home);

    }
}
