/*
 * Loads the "url" argument into a WebView with JavaScript enabled, shows a progress bar from each
 * page's start to its finish, and destroys the WebView when the fragment's view goes.
 */
package com.miderel.wowchat;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

/**
 * Shows the page of the "url" argument inside the app; links on the page open here too.
 */
public class OpenLink_F extends Fragment {

    View view;
    WebView webView;
    ProgressBar progress_bar;
    /**
     * Stays null when there are no arguments or no "url" key.
     */
    String url;

    public OpenLink_F() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_open_link, container, false);

        Bundle bundle = getArguments();
        if (bundle != null) {
            url = bundle.getString("url");
        }

        progress_bar = view.findViewById(R.id.progress_bar);
        webView = view.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // Both callbacks fire for every page loaded, including pages reached from links, so the
        // bar reappears on each navigation.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progress_bar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progress_bar.setVisibility(View.GONE);
            }
        });

        // With a missing or empty url nothing loads, the page stays blank and the bar keeps
        // whatever visibility the layout gives it.
        if (url != null && !url.equals("")) {
            webView.loadUrl(url);
        }

        view.findViewById(R.id.GoBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (webView != null) {
            // Releases the WebView with the view it belongs to; a new one is inflated and
            // configured on the next onCreateView.
            webView.destroy();
        }
    }
}
