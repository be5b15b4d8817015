package com.vellaria.reseller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * The provider's resellers page, the one the login screen's Buy button opens, in a WebView. The
 * toolbar (search hidden, menu icon opening the drawer, logout) is FragmentSetting's.
 */
public class FragmentReseller extends FragmentSetting {

    public FragmentReseller() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The layout's root is the WebView itself, so it is the screen's view, and tests read
        // getView() as a WebView.
        WebView webView = (WebView) inflater.inflate(R.layout.fragment_reseller, container, false);
        // Loaded again on every onCreateView.
        webView.loadUrl("https://www.tvpanel.example/resellers.html");
        return webView;
    }
}
