/*
 * Walks through sign-in from the launcher. With nobody signed in, MainActivity starts
 * SigninActivity and finishes, and the login button then signs in as the account named in a system
 * property. A known account leads to MainActivity, stores the user name and secret, and starts the
 * push registration service. No account, an account the server refuses, or a stopped server each
 * leave the user on the sign-in screen with the button enabled. The property is cleared after each
 * test so the next one starts with no account.
 */
package com.garrovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import standin.StandInServer;

public class SigninTest extends AppTestCase {

    @After
    public void clearAccount() {
        System.clearProperty(TwitterLoginButton.ACCOUNT_PROPERTY);
    }

    SigninActivity openSigninFromLauncher() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SigninActivity.class.getName(), next.getComponent().getClassName());
        // Nobody is signed in yet, so the launcher hands over to sign-in and finishes.
        assertTrue(main.isFinishing());
        return Robolectric.buildActivity(SigninActivity.class, next).setup().get();
    }

    @Test
    public void loginButtonSignsInAndRegistersPush() throws Exception {
        // The login button signs in as the account this property names.
        System.setProperty(TwitterLoginButton.ACCOUNT_PROPERTY, "alice");
        final SigninActivity signin = openSigninFromLauncher();
        signin.findViewById(R.id.login_button).performClick();

        // Peeking leaves the intent queued, so the poll can check it again and again without
        // taking it off the queue.
        waitFor("MainActivity", () -> shadowOf(signin).peekNextStartedActivity() != null
                && shadowOf(signin).peekNextStartedActivity().getComponent().getClassName().equals(MainActivity.class.getName()));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        assertEquals("alice", prefs.getString(PubnubHandler.USERNAME_KEY, null));
        // The stored secret starts with the user name and a colon.
        assertTrue(prefs.getString(PubnubHandler.AUTH_TOKEN_SECRET_KEY, "").startsWith("alice:"));

        // The host runs the registration service that sign-in started.
        Intent service = shadowOf(signin).getNextStartedService();
        assertEquals(GCMRegistrationIntentService.class.getName(), service.getComponent().getClassName());
        // The service is built and its onHandleIntent called directly, so registration runs on
        // this thread and the token is stored once the call returns.
        Robolectric.buildIntentService(GCMRegistrationIntentService.class, service).create().get().onHandleIntent(service);
        final String token = prefs.getString(GCMRegistrationIntentService.GCM_TOKEN_KEY, null);
        assertNotNull(token);
        // Registration is confirmed by listing the channels for the token and looking for alice.
        waitFor("device registration", () -> ((JSONArray) call("GET",
                "https://pubsub.pubnub.com/v1/push/sub-key/YOUR_PUBNUB_SUBSCRIBE_KEY/devices/" + token, "type", "gcm"))
                .toString().contains("\"alice\""));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Once signed in, the launcher stays and shows its main container.
        assertNotNull(main.findViewById(R.id.main_container));
    }

    @Test
    public void noAccountBringsTheButtonBack() {
        SigninActivity signin = openSigninFromLauncher();
        signin.findViewById(R.id.login_button).performClick();
        // With no account property the click fails at once, and the button stays enabled and
        // visible.
        assertTrue(signin.findViewById(R.id.login_button).isEnabled());
        assertEquals(View.VISIBLE, signin.findViewById(R.id.login_button_layout).getVisibility());
    }

    @Test
    public void unknownAccountStaysOnSignin() throws Exception {
        System.setProperty(TwitterLoginButton.ACCOUNT_PROPERTY, "mallory");
        final SigninActivity signin = openSigninFromLauncher();
        signin.findViewById(R.id.login_button).performClick();
        // Sign-in against an account the server knows, to know that the first answer has come.
        waitFor("the server's answer", () -> call("GET", "https://api.backend.example/twitter_login",
                "token", "mallory", "secret", "x").toString().contains("err"));
        // The pause and the idle main looper let the app's callback for the refused sign-in run
        // before the checks.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The refused sign-in gives the button back.
        waitFor("the button back", () -> signin.findViewById(R.id.login_button).isEnabled());
        assertNull(shadowOf(signin).peekNextStartedActivity());
        // Nothing was stored for the refused account.
        assertNull(PreferenceManager.getDefaultSharedPreferences(app()).getString(PubnubHandler.USERNAME_KEY, null));
        assertEquals(View.VISIBLE, signin.findViewById(R.id.login_button_layout).getVisibility());
        assertEquals(View.INVISIBLE, signin.findViewById(R.id.signin_progress_bar).getVisibility());
    }

    @Test
    public void unreachableServerBringsTheButtonBack() throws Exception {
        System.setProperty(TwitterLoginButton.ACCOUNT_PROPERTY, "alice");
        final SigninActivity signin = openSigninFromLauncher();
        // With the server stopped the login request cannot connect; the finally block starts it
        // again so later tests have a server even if the wait fails.
        StandInServer.stop();
        try {
            signin.findViewById(R.id.login_button).performClick();
            waitFor("the button back", () -> signin.findViewById(R.id.login_button).isEnabled());
        } finally {
            StandInServer.start();
        }
        assertEquals(View.VISIBLE, signin.findViewById(R.id.login_button_layout).getVisibility());
        // The progress bar is back to INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, signin.findViewById(R.id.signin_progress_bar).getVisibility());
        assertNull(shadowOf(signin).peekNextStartedActivity());
    }
}
