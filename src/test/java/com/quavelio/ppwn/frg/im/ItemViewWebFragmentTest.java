/*
 * Robolectric tests for ItmVActivity when an item is shown in a WebView. A widget item (item_w1)
 * has its HTML filled with the logged-in user's data and loaded through loadDataWithBaseURL.
 * Without a login, that content gives a toast and nothing is loaded, while content that has no
 * placeholders is shown as it stands. A link item (item_l1) loads a page from the fixture server,
 * and its WebViewClient decides, URL by URL, whether to start another screen, dial, finish with a
 * result, load the URL in place or ignore it. The download listener and a form opened from a page
 * are checked through to the DownloadManager and the stored form answers.
 */
package com.quavelio.ppwn.frg.im;

import static com.quavelio.ppwn.act.itm.ItmVActivityTest.launch;
import static com.quavelio.ppwn.act.itm.ItmVActivityTest.started;
import static com.quavelio.ppwn.act.itm.ItmVActivityTest.target;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.material.textfield.TextInputLayout;
import com.quavelio.ppwn.AppTestBase;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.act.crt.chact;
import com.quavelio.ppwn.act.form.FormViewActivity;
import com.quavelio.ppwn.act.itm.ItmVActivity;
import com.quavelio.ppwn.act.msg.msgcvnac;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.Utility;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ItemViewWebFragmentTest extends AppTestBase {

    private static WebView web(ItmVActivity activity) {
        // Every test looks the WebView up again by id, so no reference to an earlier view outlives
        // a rebuilt layout.
        return activity.findViewById(R.id.web_view);
    }

    @Test
    public void widgetFillsTheUsersBalance() {
        new PrefManager(RuntimeEnvironment.getApplication()).setLogin("tok-alice", "bearer-alice");
        // The login must be stored before launch, because the widget's placeholders are filled
        // from the user's data while the item loads.
        ItmVActivity activity = launch("item_w1");
        assertEquals("My wallet", ((android.widget.TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        assertTrue(idleUntil(() -> shadowOf(web(activity)).getLastLoadDataWithBaseURL() != null));
        String html = shadowOf(web(activity)).getLastLoadDataWithBaseURL().data;
        // The expected text combines the user's full name, username and formatted balance; passing
        // html as the assertion message prints the whole page when the check fails.
        assertTrue(html, html.contains("Hello Alice Moss (alice), your balance is USD 35,000."));
        // The filled content is wrapped in an html document rather than loaded as a bare fragment.
        assertTrue(html.startsWith("<html>"));
    }

    @Test
    public void widgetLoggedOutAsksForTheLoginAndShowsNothing() {
        ItmVActivity activity = launch("item_w1");
        // Without a login the widget gives the not_login_error toast and never calls
        // loadDataWithBaseURL, so the shadow holds no data.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.not_login_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(web(activity)).getLastLoadDataWithBaseURL());
    }

    @Test
    public void widgetWithoutPlaceholdersShowsItsHtml() throws Exception {
        // The fixture item's content is replaced with HTML that has no placeholders before launch;
        // no login is stored in this test.
        server.store.find("items", "view_uid", "item_w1").put("content", "<b>Open daily</b>");
        ItmVActivity activity = launch("item_w1");
        // This is checked right after launch, with no wait, yet the plain HTML is loaded even
        // though no user is logged in.
        assertTrue(shadowOf(web(activity)).getLastLoadDataWithBaseURL().data.contains("<b>Open daily</b>"));
    }

    @Test
    public void linkItemLoadsItsPageAndRoutesItsLinks() {
        ItmVActivity activity = launch("item_l1");
        WebView web = web(activity);
        // A link item loads server.base plus pages/item_hours as a URL instead of loading HTML
        // data, and it shows the loading view meanwhile.
        assertEquals(server.base + "pages/item_hours", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading).getVisibility());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Robolectric's WebView loads no real page, so onPageFinished is called by hand to check
        // that it hides the loading view.
        client.onPageFinished(web, server.base + "pages/item_hours");
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());

        // A PATTERN_LINK_VIEW URL followed by a uid opens another ItmVActivity for that uid, with
        // EXTRA_SELECTED_LINK_VIEW_OPEN set to true.
        client.shouldOverrideUrlLoading(web, Utility.PATTERN_LINK_VIEW + "item_p1");
        Intent item = started(activity);
        assertEquals(ItmVActivity.class.getName(), target(item));
        assertEquals("item_p1", item.getStringExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID));
        assertTrue(item.getBooleanExtra(Utility.EXTRA_SELECTED_LINK_VIEW_OPEN, false));

        client.shouldOverrideUrlLoading(web, Utility.PATTERN_ACTION_ADMIN);
        Intent admin = started(activity);
        assertEquals(msgcvnac.class.getName(), target(admin));
        // The admin action opens msgcvnac with the admin flag at 1; the default of 0 passed here
        // would show that the extra was missing.
        assertEquals(1, admin.getIntExtra(Utility.EXTRA_SELECTED_MESSAGE_ADMIN_FLAG, 0));
        client.shouldOverrideUrlLoading(web, Utility.PATTERN_ACTION_CART);
        assertEquals(chact.class.getName(), target(started(activity)));

        // The text after PATTERN_FORM_VIEW, here f1, is passed on as EXTRA_SELECTED_FORM_ID.
        client.shouldOverrideUrlLoading(web, Utility.PATTERN_FORM_VIEW + "f1");
        Intent form = started(activity);
        assertEquals(FormViewActivity.class.getName(), target(form));
        assertEquals("f1", form.getStringExtra(Utility.EXTRA_SELECTED_FORM_ID));

        client.shouldOverrideUrlLoading(web, "tel:123");
        assertEquals(Intent.ACTION_DIAL, started(activity).getAction());

        // A string that is not a link starts nothing and leaves the WebView on its last URL.
        client.shouldOverrideUrlLoading(web, "not a link");
        assertNull(started(activity));
        assertEquals(server.base + "pages/item_hours", shadowOf(web).getLastLoadedUrl());

        // An ordinary URL on the server is loaded in the same WebView and shows the loading view
        // again.
        client.shouldOverrideUrlLoading(web, server.base + "pages/other");
        assertEquals(server.base + "pages/other", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading).getVisibility());

        // A PATTERN_COMPONENT_VIEW URL ends the screen with RESULT_OK and returns the uid that
        // follows it, here c2, under RESULT_MENU_VIEW_UID.
        client.shouldOverrideUrlLoading(web, Utility.PATTERN_COMPONENT_VIEW + "c2");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("c2", shadowOf(activity).getResultIntent().getStringExtra(Utility.RESULT_MENU_VIEW_UID));
    }

    @Test
    public void aFileLinkStartsADownload() {
        ItmVActivity activity = launch("item_l1");
        // The listener is called directly with the URL, user agent, content disposition, MIME type
        // and a length of 10.
        shadowOf(web(activity)).getDownloadListener().onDownloadStart(server.base + "files/menu.pdf", "customapp",
                "attachment; filename=menu.pdf", "application/pdf", 10);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The DownloadManager shadow counts the enqueued requests; exactly one is expected for one
        // file link.
        assertEquals(1, shadowOf(manager).getRequestCount());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dl_downloading2), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPagesFormShowsItsFieldsAndSendsTheAnswers() throws Exception {
        new PrefManager(RuntimeEnvironment.getApplication()).setLogin("tok-alice", "bearer-alice");
        ItmVActivity page = launch("item_l1");
        // The form link is routed through the page's WebViewClient, and the intent it starts is
        // then used to build FormViewActivity.
        shadowOf(web(page)).getWebViewClient().shouldOverrideUrlLoading(web(page), Utility.PATTERN_FORM_VIEW + "form-feedback");
        FormViewActivity form = org.robolectric.Robolectric.buildActivity(FormViewActivity.class, started(page)).setup().get();
        ViewGroup frame = form.findViewById(R.id.container_form);
        // The form is built only after its definition arrives: the container gets one group
        // holding two fields, and the second of these is the comment input.
        assertTrue(idleUntil(() -> frame.getChildCount() > 0 && ((ViewGroup) frame.getChildAt(0)).getChildCount() == 2));
        TextInputLayout comment = (TextInputLayout) ((ViewGroup) frame.getChildAt(0)).getChildAt(1);
        assertEquals("Comment", comment.getHint().toString());
        comment.getEditText().setText("More bread, please");
        form.findViewById(R.id.send_button).performClick();
        assertTrue(idleUntil(form::isFinishing));
        // The answer is stored in form_answers under the form's uid, with each field's value
        // inside the values object and keyed by the field name.
        assertEquals("More bread, please", server.store.find("form_answers", "form_view_uid", "form-feedback").getJSONObject("values").getString("comment"));
    }
}
