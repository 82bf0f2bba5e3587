/*
 * Robolectric tests of the login screen, run against the test server's seeded users. Each test
 * fills the user name and password, taps login and checks what follows: a saved session and
 * RESULT_OK, a toast with the server's message, or errors on the fields with nothing sent.
 */
package com.quavelio.ppwn.act.aut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.quavelio.ppwn.AppTestBase;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.hlp.PrefManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LgnActTest extends AppTestBase {

    /**
     * setup() brings the screen to resume before the fields are filled and the button is tapped.
     */
    private LgnAct login(String username, String password) {
        LgnAct activity = Robolectric.buildActivity(LgnAct.class).setup().get();
        ((EditText) activity.findViewById(R.id.lists_username)).setText(username);
        ((EditText) activity.findViewById(R.id.lists_password)).setText(password);
        activity.findViewById(R.id.lists_login).performClick();
        return activity;
    }

    /**
     * A successful login finishes with RESULT_OK and saves the bearer token and a freshly issued
     * user token.
     */
    @Test
    public void goodPasswordKeepsTheTokensAndReturnsOk() throws Exception {
        LgnAct activity = login("alice", "alice-pass");
        assertTrue(idleUntil(activity::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        PrefManager prefManager = new PrefManager(activity);
        assertTrue(prefManager.isLoggedIn());
        assertEquals("bearer-alice", prefManager.getBearerToken());
        // The seed token "tok-alice" must not be reused; the new one is expected first in the
        // user's token list on the server.
        assertNotEquals("a new token", "tok-alice", prefManager.getUserToken());
        assertEquals(prefManager.getUserToken(), server.store.find("users", "username", "alice").getJSONArray("tokens").getString(0));
    }

    /**
     * The toast has to show the message the server returns, and the button has to come back
     * enabled after the request.
     */
    @Test
    public void wrongPasswordShowsTheServerMessage() {
        LgnAct activity = login("bob", "alice-pass");
        assertTrue(idleUntil(() -> "Wrong user name or password.".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(idleUntil(() -> activity.findViewById(R.id.lists_login).isEnabled()));
        assertFalse(activity.isFinishing());
        assertFalse(new PrefManager(activity).isLoggedIn());
    }

    /**
     * A password of one space counts as empty: only the password field gets an error, and the
     * button stays enabled, taken as the sign that no request went out.
     */
    @Test
    public void emptyFieldsAreRefusedBeforeSending() {
        LgnAct activity = login("alice", " ");
        EditText username = activity.findViewById(R.id.lists_username);
        EditText password = activity.findViewById(R.id.lists_password);
        assertNull(username.getError());
        assertEquals("Password must be filled in.", password.getError().toString());
        assertTrue("nothing sent", activity.findViewById(R.id.lists_login).isEnabled());

        // With both fields empty, the user name field gets its own error as well.
        username.setText("");
        password.setText("");
        activity.findViewById(R.id.lists_login).performClick();
        assertEquals("User name must be filled in.", username.getError().toString());
        assertTrue(activity.findViewById(R.id.lists_login).isEnabled());
        assertFalse(activity.isFinishing());
    }
}
