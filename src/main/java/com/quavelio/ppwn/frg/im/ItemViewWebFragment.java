/*
 * Renders one item in a WebView, taking the item from the hosting ItmVActivity. Widget items are
 * inline HTML wrapped in HTML_HEAD and HTML_FOOT. If that HTML contains the {saldo} placeholder,
 * the account profile is fetched first and the placeholders are substituted before loading. Other
 * items are treated as a URL and go through openURL, which also receives every link tapped inside
 * the page: phone, WhatsApp and maps links go to other apps, app-specific prefixes open item
 * views, forms or call-to-action handlers or return a result, and only the remaining valid URLs
 * load in the WebView.
 */
package com.quavelio.ppwn.frg.im;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.act.form.FormViewActivity;
import com.quavelio.ppwn.act.itm.ItmVActivity;
import com.quavelio.ppwn.hlp.AppController;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.SmartWebView;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.Account;
import com.quavelio.ppwn.model.CTAButton;
import com.quavelio.ppwn.model.Item;

import java.net.URISyntaxException;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemViewWebFragment extends Fragment {
    private static final String TAG = ItemViewWebFragment.class.getSimpleName();
    /**
     * Log prefix and queue tag for the balance request.
     */
    private static final String TAG_VIEW_ACCOUNT_BALANCE = "view_account_balance";
    private static final String TAG_LIKE_ITEM = "like_item";
    private static final String TAG_FLAG_LIKE = "flag_like";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_PROFILE = "profile";
    /**
     * Log tag used only when a link fails the URL format check.
     */
    private static final String TAG_WEB_VIEW = "web_view";

    // Wrapper around inline HTML content
    private static final String HTML_HEAD = "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><link rel=\"stylesheet\" href=\"https://www.w3schools.com/w3css/4/w3pro.css\"></head><body><style type=\"text/css\">body,* {font-size: large;}img{display: inline;height: auto;max-width: 100% !important;}</style>";
    /**
     * Closes the document opened by HTML_HEAD. Every inline load concatenates HTML_HEAD, the
     * content and this footer.
     */
    private static final String HTML_FOOT = "</body></html>";
    private static final String HTML_CONTENT_TYPE = "text/html";

    /* Activation Settings */
    static boolean ASWP_JSCRIPT  = SmartWebView.ASWP_JSCRIPT;
    /**
     * These flags are copied from SmartWebView when the class is initialised. setSmartWebView
     * reads the zoom, offline, JavaScript, form-saving and location flags from here.
     */
    static boolean ASWP_MULFILE  = SmartWebView.ASWP_MULFILE;
    static boolean ASWP_LOCATION = SmartWebView.ASWP_LOCATION;
    static boolean ASWP_RATINGS  = SmartWebView.ASWP_RATINGS;
    static boolean ASWP_PBAR     = SmartWebView.ASWP_PBAR;
    static boolean ASWP_ZOOM     = SmartWebView.ASWP_ZOOM;
    static boolean ASWP_SFORM    = SmartWebView.ASWP_SFORM;
    static boolean ASWP_OFFLINE  = SmartWebView.ASWP_OFFLINE;
    static boolean ASWP_EXTURL   = SmartWebView.ASWP_EXTURL;

    private View rootView;
    private StringRequest strReq;
    private ViewHolder viewHolder;
    private Item itm;
    private PrefManager prefManager;
    /**
     * Guards taking the item from the activity so it happens only on the first onCreateView of
     * this instance. It is set back to true in onDestroy.
     */
    private Boolean isFirst = true;

    public static class ViewHolder {
        public final TextView toolbarText;
        public final WebView webView;
        public final RelativeLayout loadingLayout;

        public ViewHolder(final View rootView, Activity activity) {
            // The toolbar title lives in the host activity's layout, so it is found through the
            // activity rather than rootView.
            toolbarText = activity.findViewById(R.id.toolbar_title);
            webView = rootView.findViewById(R.id.web_view);
            loadingLayout = rootView.findViewById(R.id.loading);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frg_web, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        init();

        // A view rebuilt on the same instance reuses the itm already held instead of asking the
        // activity again.
        if (isFirst) {
            isFirst = false;

            // Only an ItmVActivity host supplies the item.
            if (getActivity() instanceof ItmVActivity) {
                itm = ((ItmVActivity) getActivity()).getItm();
            }
        }
        // every new view is filled, also one rebuilt on this instance
        loadItem();

        return rootView;
    }

    private void init() {
        prefManager = new PrefManager(getContext());
    }

    private void loadItem() {
        viewHolder.toolbarText.setText(itm.title);

        // Third-party cookie acceptance can only be set per WebView from API 21 onward.
        if (Build.VERSION.SDK_INT >= 21) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(viewHolder.webView, true);
        }

        // Settings and clients are applied before any content is loaded, so the first page already
        // uses them.
        setSmartWebView();

        // Widget items carry inline HTML in content. Every other type treats content as a URL and
        // routes it through openURL.
        if (itm.type == Item.TYPE_WIDGET) {
            // Only content with the {saldo} placeholder needs the network. Without it the HTML is
            // loaded directly with an empty base URL.
            if (itm.content.contains("{saldo}")) {
                viewBalance();
            } else {
                viewHolder.webView.loadDataWithBaseURL("",
                        HTML_HEAD + itm.content + HTML_FOOT,
                        HTML_CONTENT_TYPE, "UTF-8", "");
            }
        } else {
            openURL(itm.content);
        }
    }

    private void viewBalance() {
        // When offline or not logged in, only a toast is shown and nothing is loaded, so the
        // WebView keeps no widget content.
        if (Utility.isOnline(getActivity())) {
            prefManager = new PrefManager(getActivity());

            if (prefManager.isLoggedIn()) {
                viewBalanceOnline();
            } else {
                Toast.makeText(getActivity(), R.string.not_login_error,
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(), R.string.no_connection_error,
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void viewBalanceOnline() {
        strReq = new StringRequest(Request.Method.POST,
                Utility.URL_ACCOUNT_BALANCE_VIEW, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_BALANCE, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jsonObject = new JSONObject(response);

                    if (!jsonObject.getBoolean(Utility.TAG_ERROR)) {
                        // String.replace substitutes every occurrence of each placeholder. For
                        // example, with currency "C", balance_total 1234567 and a US default
                        // locale, "{saldo}" becomes "C 1,234,567".
                        if (!jsonObject.isNull(TAG_PROFILE)) {
                            JSONObject actObject = jsonObject.getJSONObject(TAG_PROFILE);
                            Account act = new Account(actObject, Account.FROM_PROFILE);

                            String content = itm.content
                                    .replace("{saldo}", String.format(Locale.getDefault(), "%s %s", act.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(act.balance_total)))
                                    .replace("{nama}", act.name)
                                    .replace("{username}", act.username);

                            viewHolder.webView.loadDataWithBaseURL("",
                                    HTML_HEAD + content + HTML_FOOT,
                                    HTML_CONTENT_TYPE, "UTF-8", "");

                        } else {
                            // Without a profile the balance shows as "0", and both name
                            // placeholders show the anonymous-user label.
                            String content = itm.content
                                    .replace("{saldo}", "0")
                                    .replace("{nama}", getString(R.string.user_anonymous))
                                    .replace("{username}", getString(R.string.user_anonymous));
                            viewHolder.webView.loadDataWithBaseURL("",
                                    HTML_HEAD +  content + HTML_FOOT,
                                    HTML_CONTENT_TYPE, "UTF-8", "");
                        }
                    } else {
                        // Error in return. Get the error message
                        String errorMsg = jsonObject.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_BALANCE, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse failure hides the loading overlay and tells the user, but nothing is
                    // loaded into the WebView.
                    viewHolder.loadingLayout.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), R.string.reply_error, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_BALANCE, Utility.TAG_LOG_ERROR, error.getMessage()));
                viewHolder.loadingLayout.setVisibility(View.GONE);
                Toast.makeText(getActivity(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            }

        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                // The token is sent unconditionally, since viewBalance only calls this method
                // after confirming the user is logged in. The app view uid comes from a string
                // resource.
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));

                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_ACCOUNT_BALANCE);
    }

    @Override
    public void onDestroyView() {
        // Cancelling stops a pending balance response from reaching a destroyed view. strReq is
        // null if no balance request was ever sent.
        if (strReq != null) {
            strReq.cancel();
        }

        super.onDestroyView();
    }

    /** SmartWebView related features */
    private void setSmartWebView() {
        /* WebView configuration */
        final WebSettings webSettings = viewHolder.webView.getSettings();
        // Runs on every view build from loadItem, reconfiguring the new WebView instance from
        // scratch.
        webSettings.setLoadWithOverviewMode(true);

        // A positive item style disables zoom completely. Otherwise the built-in controls are on,
        // but zoom support follows ASWP_ZOOM.
        if (itm.style > 0) {
            webSettings.setBuiltInZoomControls(false);
            webSettings.setSupportZoom(false);
        } else {
            webSettings.setBuiltInZoomControls(true);
            webSettings.setSupportZoom(ASWP_ZOOM);
        }

        // JavaScript is only configured when the offline flag is off. Otherwise the WebView keeps
        // its default for that setting.
        if (!ASWP_OFFLINE) {
            webSettings.setJavaScriptEnabled(ASWP_JSCRIPT);
        }

        webSettings.setSaveFormData(ASWP_SFORM);
        webSettings.setGeolocationEnabled(ASWP_LOCATION);

        // Plain file access stays on. Scripts in file URLs may not read other files or other
        // origins.
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        webSettings.setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        // Servers see this fixed string instead of the default WebView user agent.
        webSettings.setUserAgentString("customapp");

        /* WebView Download support */
        viewHolder.webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // The page's cookies and user agent are copied onto the download, so the server
                // sees the same session as the WebView. The file name is guessed from the same
                // URL, disposition and MIME type for both the title and the destination.
                DownloadManager.Request dlReq = new DownloadManager.Request(Uri.parse(url));
                dlReq.setMimeType(mimetype);
                dlReq.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url));
                dlReq.addRequestHeader("User-Agent", userAgent);
                dlReq.setDescription(getString(R.string.dl_downloading));
                dlReq.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));
                dlReq.allowScanningByMediaScanner();
                dlReq.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                dlReq.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
                DownloadManager dlManager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);

                // The request is built first, but it is only enqueued when storage permission is
                // granted. Otherwise the user just gets a failure toast.
                if (Utility.isStoragePermissionGranted(getContext())) {
                    dlManager.enqueue(dlReq);
                    Toast.makeText(getContext(), getString(R.string.dl_downloading2), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getContext(), getString(R.string.list_download_failed_permission), Toast.LENGTH_LONG).show();
                }
            }
        });

        /* Hardware-accelerated layer on KitKat and newer; mixed content allowed on Lollipop and newer */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, the layer is hardware-backed and HTTP resources are allowed on
            // HTTPS pages. KitKat gets only the hardware layer.
            viewHolder.webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { viewHolder.webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null); }

        viewHolder.webView.setVerticalScrollBarEnabled(false);
        viewHolder.webView.setWebViewClient(new WebViewClient() {
            // Every navigation inside the page is intercepted and returns true, so the WebView
            // never follows a link on its own. openURL decides, and only reloads the WebView for
            // generic valid URLs.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                openURL(url);

                return true;
            }

            // Same routing for the request-based callback used on newer API levels.
            @TargetApi(24)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                final String url = request.getUrl().toString();
                openURL(url);

                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Undoes the overlay that openURL shows before loading a URL, revealing the page
                // once it has finished.
                viewHolder.loadingLayout.setVisibility(View.GONE);
                viewHolder.webView.setVisibility(View.VISIBLE);
            }
        });

        // Inside a fragment, getContext returns the host activity. That activity then supplies the
        // chrome client and keeps a reference to this WebView.
        if (getContext() instanceof ItmVActivity) {
            viewHolder.webView.setWebChromeClient(((ItmVActivity) getContext()).getWebChromeClient());
            ((ItmVActivity) getContext()).setWebView(viewHolder.webView);
        }
    }

    private void openURL(String url) {
        // Connectivity is checked before any scheme, so when offline even tel: links only produce
        // a toast.
        if (Utility.isOnline(getActivity())) {
            // Check if there is tel: in the url
            if (url.startsWith("tel:")) {
                // ACTION_DIAL only opens the dialer with the number filled in. It does not place
                // the call.
                Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                getContext().startActivity(dial);
            } else if (url.startsWith("whatsapp:")) {
                try {
                    // The URL is parsed as an intent URI and started only if some activity
                    // resolves it. Parse errors are just logged.
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                        getContext().startActivity(intent);
                    }
                } catch (URISyntaxException e) {
                    Log.e(TAG, e.getMessage());
                }
            }  else if (url.startsWith("https://www.google.com/maps")) {
                // Map links are pinned to the maps app package instead of loading in the WebView.
                Uri gmmIntentUri = Uri.parse(url);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                getContext().startActivity(mapIntent);
            } else {
                // Links that fail the validity check are logged and otherwise ignored.
                if (Utility.isValidUrl(url)) {
                    if (url.startsWith(Utility.PATTERN_LINK_VIEW)) {
                        // open the linked item view
                        String view_uid = url.substring(Utility.PATTERN_LINK_VIEW.length());
                        // The text after the prefix becomes the uid, so the prefix followed by
                        // "abc" opens the item "abc". The extra flag marks the view as opened from
                        // a link.
                        Intent viewItem = new Intent(getContext(), ItmVActivity.class);
                        viewItem.putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID, view_uid);
                        viewItem.putExtra(Utility.EXTRA_SELECTED_LINK_VIEW_OPEN, true);
                        if (getContext() != null) {
                            getContext().startActivity(viewItem);
                        }
                    } else if (url.startsWith(Utility.PATTERN_COMPONENT_VIEW)) {
                        // return the component view uid to the calling activity
                        String view_uid = url.substring(Utility.PATTERN_COMPONENT_VIEW.length());

                        // The component uid is handed back to the caller and this screen closes,
                        // instead of opening anything here.
                        Intent intent = new Intent();
                        intent.putExtra(Utility.RESULT_MENU_VIEW_UID, view_uid);
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        getActivity().finish();
                    } else if (url.startsWith(Utility.PATTERN_ACTION_VIEW)) {
                        // run the call-to-action matching the url
                        CTAButton action = new CTAButton();
                        // The type starts at 10, so an action URL matching none of the patterns
                        // below is handled like the admin action.
                        action.value = null;
                        action.type = 10;

                        if (url.equals(Utility.PATTERN_ACTION_ADMIN)) {
                            action.type = 10;
                        } else if (url.equals(Utility.PATTERN_ACTION_TOPUP)) {
                            action.type = 8;
                        } else if (url.equals(Utility.PATTERN_ACTION_WITHDRAW)) {
                            action.type = 9;
                        } else if (url.startsWith(Utility.PATTERN_ACTION_NEARME)) {
                            action.type = 12;

                            // The +1 skips one separator character after the prefix. A label is
                            // taken only if at least one character follows it, so prefix + "/foo"
                            // gives "foo" while prefix + "/" leaves the label unset.
                            if (url.length() > Utility.PATTERN_ACTION_NEARME.length()+1) {
                                action.label = url.substring(Utility.PATTERN_ACTION_NEARME.length() + 1);
                            }
                        } else if (url.equals(Utility.PATTERN_ACTION_CART)) {
                            action.type = 13;
                        } else if (url.equals(Utility.PATTERN_ACTION_ACCOUNT)) {
                            action.type = 14;
                        } else if (url.startsWith(Utility.PATTERN_ACTION_SEARCH)) {
                            action.type = 15;

                            if (url.length() > Utility.PATTERN_ACTION_SEARCH.length()+1) {
                                // The text after the separator is split on "/". For example,
                                // "shoes/Red" sets value "shoes" and label "Red", while "shoes"
                                // alone sets only the value.
                                final String searchText = url.substring(Utility.PATTERN_ACTION_SEARCH.length() + 1);
                                if (searchText.length() > 0) {
                                    final String[] searchTexts = searchText.split("/");
                                    if (searchTexts.length >= 1) action.value = searchTexts[0];
                                    if (searchTexts.length >= 2) action.label = searchTexts[1];
                                }
                            }
                        } else if (url.equals(Utility.PATTERN_ACTION_REGISTER_DRIVER)) {
                            action.type = 16;
                        } else if (url.equals(Utility.PATTERN_ACTION_REGISTER_PARTNER)) {
                            action.type = 17;
                        }

                        // The assembled action and the current strReq are handed to the shared
                        // call-to-action handler.
                        Utility.CTAOnClick(getContext(), action, prefManager, strReq, null);
                    } else if (url.startsWith(Utility.PATTERN_FORM_VIEW)) {
                        // open the form view
                        String view_uid = url.substring(Utility.PATTERN_FORM_VIEW.length());

                        // The text after the form prefix is passed on as the form id.
                        Intent viewForm = new Intent(getContext(), FormViewActivity.class);
                        viewForm.putExtra(Utility.EXTRA_SELECTED_FORM_ID, view_uid);
                        getContext().startActivity(viewForm);
                    } else {
                        // The WebView is hidden behind the loading overlay until onPageFinished
                        // swaps them back.
                        viewHolder.loadingLayout.setVisibility(View.VISIBLE);
                        viewHolder.webView.setVisibility(View.GONE);
                        viewHolder.webView.loadUrl(url);
                    }
                } else {
                    Log.d(TAG_WEB_VIEW, getString(R.string.wrong_url_format));
                }
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resetting the flag makes a later onCreateView on this instance take the item from the
        // activity again.
        isFirst = true;
    }
}
