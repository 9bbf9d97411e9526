/*
 * Shows the bundled EULA page in a WebView held in a field, so the loaded page is reused when the
 * fragment's view is rebuilt.
 */
package com.cyteria.home.companion.presentation.legal;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.presentation.BaseFragment;

public class LegalFragment extends BaseFragment {

    private WebView webView;
    private ViewGroup container;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_legal, container, false);
        // The inflated root view itself hosts the WebView.
        this.container = (ViewGroup) view;

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // First time only: create, attach and load the page.
        if (webView == null) {
            webView = new WebView(getActivity().getApplicationContext());
            container.addView(webView);
            webView.loadUrl("file:///android_asset/eula.html");
            webView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            // A view made again, back from the back stack, takes the loaded page over.
            ((ViewGroup) webView.getParent()).removeView(webView);
            container.addView(webView);
        }
    }
}
