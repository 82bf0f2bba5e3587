package com.quavelio.ppwn.hlp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.toolbox.StringRequest;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.model.App;
import com.quavelio.ppwn.model.Component;

/**
 * Builds the view of one component: a web page for web components. The caller adds the view to
 * the container.
 */
public class componentgenerator {

    public static View generateView(Context context, ViewGroup container, final Component component, int header, App app, StringRequest strReq) {
        LayoutInflater inflater = LayoutInflater.from(context);
        if (component.category == Component.CATEGORY_WEB || component.category == Component.CATEGORY_WEB_PREMIUM && app.premium_flag) {
            View view = inflater.inflate(R.layout.component_web, container, false);
            component.webView = view.findViewById(R.id.web_view);
            component.loadingLayout = view.findViewById(R.id.loading_layout);
            component.webView.getSettings().setJavaScriptEnabled(true);
            component.webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    component.loadingLayout.setVisibility(View.GONE);
                    view.setVisibility(View.VISIBLE);
                }
            });
            component.webView.loadUrl(component.attr1);
            return view;
        }
        return inflater.inflate(R.layout.component_empty, container, false);
    }
}
