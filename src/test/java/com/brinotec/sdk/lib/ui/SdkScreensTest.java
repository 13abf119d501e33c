/*
 * Checks the SDK's on-screen pieces through a launched game activity: the account view, the FAQ
 * web page, the support mail intent, cache clearing after a Google sign-in, the loading dialog and
 * FacebookLoginButton. Each test starts the harness, calls a YYSDKManager entry point, then looks
 * at the views the SDK added to the activity window, or at the intents and dialogs Robolectric
 * recorded. Login, register and logout results are awaited as event strings through
 * GameHarness.await, and view state is checked only after those events. decorView returning null
 * is how a test sees that a screen has closed.
 */
package com.brinotec.sdk.lib.ui;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.brinotec.sdk.lib.R;
import com.brinotec.sdk.lib.YYSDKManager;
import com.brinotec.sdk.lib.api.TokenManager;
import com.brinotec.sdk.lib.platform.Platform;
import com.brinotec.sdk.lib.widget.FacebookLoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testkit.GameHarness;

@RunWith(RobolectricTestRunner.class)
public class SdkScreensTest {

    /** Closes what a test leaves open (loading dialog) while its activity still lives. */
    @After
    public void release() {
        YYSDKManager.destroy();
    }

    /**
     * Looks the id up in the whole window, so it finds views the SDK attached to the activity and
     * returns null once they are removed.
     */
    private static View decorView(GameHarness game, int id) {
        return game.activity.getWindow().getDecorView().findViewById(id);
    }

    /**
     * Each failure message is the view's resource entry name, so a failed check names the view
     * whose visibility was wrong.
     */
    private static void assertShown(View root, int visibility, int... ids) {
        for (int id : ids) {
            assertEquals(root.getResources().getResourceEntryName(id), visibility, root.findViewById(id).getVisibility());
        }
    }

    /** The user centre, AccountView's three states, its buttons and its empty-password toast. */
    @Test
    public void userCentre() throws Exception {
        GameHarness game = GameHarness.start();
        YYSDKManager.get().launchUserCenter();
        View view = decorView(game, R.id.account_view_id);
        // Logged-out state: only the visitor button and platform layout are shown.
        assertShown(view, VISIBLE, R.id.btn_visitor, R.id.platform_layout);
        assertShown(view, GONE, R.id.info_layout, R.id.pwd_layout, R.id.btn_logout);

        view.findViewById(R.id.btn_visitor).performClick();
        game.await("Login VISITOR ok");
        // Visitor state adds the info, password and logout parts and hides the visitor button.
        assertShown(view, VISIBLE, R.id.info_layout, R.id.platform_layout, R.id.pwd_layout, R.id.btn_logout);
        assertShown(view, GONE, R.id.btn_visitor);
        // The user id field shows the logged-in account's third-party id.
        assertEquals(game.lastAccount.getThirdId(), ((TextView) view.findViewById(R.id.tv_user_id)).getText().toString());

        view.findViewById(R.id.btn_register).performClick();
        // With the password field still empty, register stops at a toast.
        assertEquals("password is empty", ShadowToast.getTextOfLatestToast());
        ((EditText) view.findViewById(R.id.et_pwd)).setText("secret-7");
        view.findViewById(R.id.btn_register).performClick();
        game.await("VisitorRegister YU_YAN ok");
        // After registering, the platform and password parts are hidden, leaving info and logout.
        assertShown(view, VISIBLE, R.id.info_layout, R.id.btn_logout);
        assertShown(view, GONE, R.id.platform_layout, R.id.pwd_layout);

        view.findViewById(R.id.btn_logout).performClick();
        game.await("Logout YU_YAN ok");
        assertShown(view, VISIBLE, R.id.btn_visitor, R.id.platform_layout);
        assertShown(view, GONE, R.id.info_layout, R.id.btn_logout, R.id.pwd_layout);

        view.findViewById(R.id.btn_visitor).performClick();
        game.await("Login VISITOR ok");
        // force_logout resets the open view to the logged-out state without any click on it.
        YYSDKManager.get().force_logout();
        assertShown(view, VISIBLE, R.id.btn_visitor, R.id.platform_layout);
        assertShown(view, GONE, R.id.info_layout, R.id.btn_logout, R.id.pwd_layout);

        view.findViewById(R.id.btnBack).performClick();
        // The back button removes the account view from the window.
        assertNull(decorView(game, R.id.account_view_id));
    }

    /** The FAQ page with the token, its file chooser answered through BaseActivity, and its exit. */
    @Test
    public void faq() throws Exception {
        GameHarness game = GameHarness.start();
        YYSDKManager.get().addFaqUrl("http://127.0.0.1/faq");
        // Login comes first so TokenManager holds the token that the FAQ URL carries.
        game.loginVisitor();
        YYSDKManager.get().launchFagView("&lang=ja");
        WebView web = decorView(game, R.id.faq_view_id).findViewById(R.id.faq_webview);
        assertEquals("http://127.0.0.1/faq?access_token=" + TokenManager.get().getToken() + "&lang=ja",
                shadowOf(web).getLastLoadedUrl());

        // A one-element outer array lets the callback lambda store the chosen URIs, since a lambda
        // cannot assign a local variable.
        Uri[][] chosen = new Uri[1][];
        // onShowFileChooser answers true and starts a chooser for result; BaseActivity's result
        // handling passes the picked URI to the callback as a one-element array.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> chosen[0] = uris, null));
        IntentForResult chooser = shadowOf(game.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(game.activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, chosen[0]);

        shadowOf(web).pushEntryToHistory("http://127.0.0.1/faq/a");
        shadowOf(web).pushEntryToHistory("http://127.0.0.1/faq/b");
        FaqView faq = (FaqView) decorView(game, R.id.faq_view_id);
        // With history present, one down-and-up pair leads to exactly one goBack and the FAQ view
        // stays open.
        pressBack(faq, web);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertNotNull(decorView(game, R.id.faq_view_id));
        shadowOf(web).setCanGoBack(false);
        pressBack(faq, web);
        // Once the web view cannot go back, the same press closes the FAQ view.
        assertNull(decorView(game, R.id.faq_view_id));
    }

    /** One back press, as the WebView hands its key events to the FAQ view's key listener. */
    private static void pressBack(FaqView faq, WebView web) {
        // Sends the key down then the key up, as a real press would.
        faq.onKeyListenerr.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        faq.onKeyListenerr.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** SendEmail opens a mail app with the support fields. */
    @Test
    public void sendEmail() throws Exception {
        GameHarness game = GameHarness.start();
        YYSDKManager.get().sendEmail("help@example.com", "user-42", "server-3", "1.2.3");
        // The mail intent is started as a plain activity, not for result.
        Intent mail = shadowOf(game.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:help@example.com"), mail.getData());
        assertEquals("【アビス・ホライズン】お問い合わせ", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // Each support value appears in the body text; the failure message shows the whole body.
        assertTrue(text, text.contains("user-42") && text.contains("server-3") && text.contains("1.2.3"));
    }

    /** ClearCache after a Google login signs the Google account out. */
    @Test
    public void clearCache() throws Exception {
        GameHarness game = GameHarness.start();
        // Signing out first means the not-null check below can only come from this login.
        GoogleSignIn.getClient(game.activity, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        YYSDKManager.get().login(Platform.GOOGLE);
        IntentForResult screen = shadowOf(game.activity).getNextStartedActivityForResult();
        // The extras stand in for the account the sign-in screen returns: id, display name and id
        // token.
        shadowOf(game.activity).receiveResult(screen.intent, Activity.RESULT_OK,
                new Intent().putExtra("id", "g-1").putExtra("displayName", "G").putExtra("idToken", "id-token-g1"));
        game.await("Login GOOGLE ok");
        assertNotNull(GoogleSignIn.getLastSignedInAccount(game.activity));
        YYSDKManager.get().clearCache();
        // clearCache leaves no last signed-in account.
        assertNull(GoogleSignIn.getLastSignedInAccount(game.activity));
    }

    /** The loading dialog shows during login and closes with its result. */
    @Test
    public void loadingDialog() throws Exception {
        GameHarness game = GameHarness.start();
        YYSDKManager.get().login(Platform.VISITOR);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog is showing as soon as login is called, before its result is awaited.
        assertTrue(dialog.isShowing());
        assertEquals("Loading...", ((TextView) dialog.findViewById(R.id.tv_loading_msg)).getText().toString());
        game.await("Login VISITOR ok");
        // The dialog is closed once the login result has been delivered.
        assertFalse(dialog.isShowing());
    }

    /** FacebookLoginButton's click starts no Facebook login. */
    @Test
    public void facebookLoginButton() throws Exception {
        GameHarness game = GameHarness.start();
        new FacebookLoginButton(game.activity).performClick();
        // The click starts no activity for result.
        assertNull(shadowOf(game.activity).getNextStartedActivityForResult());
    }
}
