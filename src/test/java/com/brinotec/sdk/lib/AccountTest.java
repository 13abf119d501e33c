/*
 * Tests the SDK manager's account flows under Robolectric against the SdkServer held by
 * GameHarness: visitor, password, Google, Facebook and Twitter login, binding a visitor to a
 * platform, logout, user info, token expiry and refresh, and guards against calls out of order.
 * Each test starts a harness, issues SDK calls, and compares the strings the harness's await
 * returns, such as "Login VISITOR ok" or an error with its SdkError. Social sign-in screens are
 * played by feeding a result intent to the activity for the request code the SDK used. Token
 * lifetimes on the server are changed to force expiry, and platform sessions are cleared before
 * and after each test.
 */
package com.brinotec.sdk.lib;

import static com.brinotec.sdk.lib.platform.Platform.FACEBOOK;
import static com.brinotec.sdk.lib.platform.Platform.GOOGLE;
import static com.brinotec.sdk.lib.platform.Platform.TWITTER;
import static com.brinotec.sdk.lib.platform.Platform.VISITOR;
import static com.brinotec.sdk.lib.platform.Platform.YU_YAN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.brinotec.sdk.lib.account.FacebookAccount;
import com.brinotec.sdk.lib.account.UserInfo;
import com.brinotec.sdk.lib.api.TokenExpireRetryFunc;
import com.brinotec.sdk.lib.api.TokenInfo;
import com.brinotec.sdk.lib.api.TokenManager;
import com.brinotec.sdk.lib.platform.Platform;
import com.brinotec.sdk.server.SdkServer;
import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.solmetec.base.net.ConvertException;
import com.solmetec.base.net.HttpResponse;
import com.solmetec.base.net.HttpResponseException;
import com.solmetec.base.util.PrefsUtil;
import com.twitter.sdk.android.core.TwitterCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import testkit.GameHarness;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private static YYSDKManager sdk() {
        return YYSDKManager.get();
    }

    private static String token() {
        return TokenManager.get().getToken();
    }

    /**
     * Reads a value the SDK saved. A key the SDK removed reads as null, which the logout test
     * relies on.
     */
    private static String pref(String key) {
        return PrefsUtil.get(RuntimeEnvironment.getApplication()).getString(key);
    }

    /** Plays the user on the sign-in screen that the SDK started. */
    private static void answer(GameHarness game, int requestCode, int resultCode, Intent data) {
        // Takes the next activity started for a result and checks its request code, which tells
        // which platform's screen the SDK opened. If nothing was started, started is null and the
        // test fails here.
        IntentForResult started = shadowOf(game.activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        // Delivers the result to the activity, as the platform's screen would when it closes.
        shadowOf(game.activity).receiveResult(started.intent, resultCode, data);
    }

    /**
     * Any platform other than Google and Facebook gets the Twitter extras. The long userId 42 is
     * the one twitterLogin expects as the third id "42".
     */
    private static Intent signedIn(Platform p) {
        if (p == GOOGLE) {
            return new Intent().putExtra("id", "g-1").putExtra("displayName", "Gina").putExtra("idToken", "g-token");
        } else if (p == FACEBOOK) {
            return new Intent().putExtra("token", "fb-token").putExtra("userId", "fb-1");
        }
        return new Intent().putExtra("userId", 42L).putExtra("userName", "tw").putExtra("token", "tw-token")
                .putExtra("secret", "tw-secret");
    }

    @After
    public void closeSdk() {
        // Dropping the manager makes each test's GameHarness.start begin with a new one.
        YYSDKManager.destroy();
        signOutEverywhere();
    }

    @Before
    public void signOutEverywhere() {
        GoogleSignIn.getClient(null, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        AccessToken.setCurrentAccessToken(null);
        try {
            TwitterCore.getInstance().getSessionManager().clearActiveSession();
        } catch (IllegalStateException notInitialized) {
            // no Twitter session without Twitter.initialize
        }
    }

    /** The next launch's setup() restores the last platform and the saved, still valid token. */
    @Test
    public void nextLaunchRestoresPlatformAndToken() throws Exception {
        // The first launch logs in. The manager is then destroyed, and the second launch does not
        // log in, so platform and token can only come from saved state.
        GameHarness.start().loginVisitor();
        String token = token();
        YYSDKManager.destroy();
        GameHarness next = GameHarness.start();
        assertEquals(VISITOR, sdk().getCurrentPlatform());
        assertEquals(token, token());
        assertFalse(TokenManager.get().isExpired());
        // The restored token is still valid, so user info succeeds without changing it.
        sdk().getUserInfo();
        assertEquals("GetUserInfo VISITOR ok", next.await("GetUserInfo"));
        assertEquals(token, token());
    }

    /** Visitor login; without a client id the server's 10001 reaches the listener. */
    @Test
    public void visitorLogin() throws Exception {
        GameHarness game = GameHarness.start();
        sdk().setClient_id(null).login(VISITOR);
        assertEquals("Login VISITOR error: SdkError{code=10001, msg=missing client_id}", game.await("Login"));
        sdk().setClient_id("game-client");
        game.loginVisitor();
        assertEquals(pref("visitorId"), game.lastAccount.getThirdId());
        assertFalse(TokenManager.get().isExpired());
        assertEquals("VISITOR", pref(YYSDKManager.SDKTHIRDPLATFORM));
    }

    /** A visitor sets a password, then logs in with it (wrong one: 10003), and again with no params. */
    @Test
    public void accountLoginWithVisitorsPassword() throws Exception {
        GameHarness game = GameHarness.start();
        game.loginVisitor();
        String id = game.lastAccount.getThirdId();
        // Binding YU_YAN with a password registers the visitor as an account. It is reported as
        // VisitorRegister, and the current platform becomes YU_YAN.
        sdk().bindPlatform(YU_YAN, "pw-1");
        assertEquals("VisitorRegister YU_YAN ok", game.await("VisitorRegister"));
        assertEquals(YU_YAN, sdk().getCurrentPlatform());
        // The visitor's third id serves as the account name.
        sdk().login(YU_YAN, id, "wrong");
        assertEquals("Login YU_YAN error: SdkError{code=10003, msg=wrong username or password}", game.await("Login"));
        // With a 60-second lifetime the issued token counts as expired at once, since tokens
        // expire two minutes early (see the test at 1180): 60 s left minus 120 s is below zero.
        GameHarness.server.setTokenLifetime(60);
        sdk().login(YU_YAN, id, "pw-1");
        assertEquals("Login YU_YAN ok", game.await("Login"));
        String expired = token();
        assertTrue(TokenManager.get().isExpired());
        GameHarness.server.setTokenLifetime(7200);
        // Login without credentials reuses the saved ones. Here the token was expired, so a new
        // token is issued; the next login, with a valid token, keeps it.
        sdk().login(YU_YAN);
        assertEquals("Login YU_YAN ok", game.await("Login"));
        String fresh = token();
        assertNotEquals(expired, fresh);
        sdk().login(YU_YAN);
        assertEquals("Login YU_YAN ok", game.await("Login"));
        assertEquals(fresh, token());
        assertEquals(id, game.lastAccount.getThirdId());
    }

    /** Cancels the platform's sign-in screen, then signs in with it, then logs out. */
    private static void socialLogin(Platform p, int requestCode, String cancelled, String thirdId) throws Exception {
        GameHarness game = GameHarness.start();
        sdk().login(p);
        answer(game, requestCode, Activity.RESULT_CANCELED, null);
        // A cancelled sign-in screen becomes code -1 with the platform's own cancel message.
        assertEquals("Login " + p + " error: SdkError{code=-1, msg=" + cancelled + "}", game.await("Login"));
        sdk().login(p);
        answer(game, requestCode, Activity.RESULT_OK, signedIn(p));
        assertEquals("Login " + p + " ok", game.await("Login"));
        assertEquals(thirdId, game.lastAccount.getThirdId());
        assertFalse(TokenManager.get().isExpired());
        sdk().logout();
        assertEquals("Logout " + p + " ok", game.await("Logout"));
    }

    /** Google login; logout signs out of Google. */
    @Test
    public void googleLogin() throws Exception {
        // Google login's sign-in screen uses request code 9001; binding uses 9002 (see 1039).
        socialLogin(GOOGLE, 9001, "12501: Sign in canceled.", "g-1");
        assertNull(GoogleSignIn.getLastSignedInAccount(RuntimeEnvironment.getApplication()));
    }

    /** Facebook login; logout clears the Facebook token. */
    @Test
    public void facebookLogin() throws Exception {
        socialLogin(FACEBOOK, 64206, "Login canceled.", "fb-1");
        assertNull(AccessToken.getCurrentAccessToken());
        assertNull(new FacebookAccount(null).getThirdToken());
    }

    /** Twitter login; logout clears the Twitter session. */
    @Test
    public void twitterLogin() throws Exception {
        // The third id is the Twitter user id 42, read from a long extra and compared as text.
        socialLogin(TWITTER, 140, "Authorize canceled.", "42");
        assertNull(TwitterCore.getInstance().getSessionManager().getActiveSession());
    }

    /** A visitor bound to each social platform; that platform's next login reaches the visitor's user. */
    @Test
    public void bindVisitorToSocialPlatforms() throws Exception {
        GameHarness game = GameHarness.start();
        // Request codes parallel to platforms: Google binding uses 9002, while Facebook and
        // Twitter use the same codes as for login.
        int[] codes = {9002, 64206, 140};
        Platform[] platforms = {GOOGLE, FACEBOOK, TWITTER};
        for (int i = 0; i < platforms.length; i++) {
            Platform p = platforms[i];
            game.loginVisitor();
            sdk().bindPlatform(p);
            answer(game, codes[i], Activity.RESULT_OK, signedIn(p));
            assertEquals("BindVisitor " + p + " ok", game.await("BindVisitor"));
            // After a bind, the saved platform is the bound one, not VISITOR.
            assertEquals(p.name(), pref(YYSDKManager.SDKTHIRDPLATFORM));
            sdk().force_logout();
            // No sign-in screen is answered here, so this login completes from the platform
            // session left in place by force_logout.
            sdk().login(p);
            assertEquals("Login " + p + " ok", game.await("Login " + p));
            sdk().getUserInfo();
            assertEquals("GetUserInfo " + p + " ok", game.await("GetUserInfo"));
            // The user's name is the visitor id, which shows the platform login reached the
            // visitor's user.
            assertEquals(pref("visitorId"), game.lastAccount.getSdkUserInfo().getName());
            sdk().force_logout();
        }
    }

    /** Signs in with Google once; the one result gives one Login, and no other within a second (retries included). */
    private static void signInOnce(GameHarness game, Intent google) {
        sdk().login(GOOGLE);
        answer(game, 9001, Activity.RESULT_OK, google);
        assertEquals("Login GOOGLE ok", game.await("Login"));
        // Idles for one more second, then fails if any event starting with Login is still in
        // game.events. A second delivery of the same sign-in result would show up here.
        long settled = System.currentTimeMillis() + 1000;
        GameHarness.idleUntil(() -> System.currentTimeMillis() > settled);
        assertFalse(game.events.toString(), game.events.stream().anyMatch(e -> e.startsWith("Login")));
    }

    /** A bind helper hears activity results only while its bind runs, whether it ends bound or cancelled. */
    @Test
    public void bindHelperLeavesWithItsBind() throws Exception {
        GameHarness game = GameHarness.start();
        Intent google = new Intent().putExtra("id", "g-7").putExtra("idToken", "g-token-7");
        game.loginVisitor();
        sdk().bindPlatform(GOOGLE);
        answer(game, 9002, Activity.RESULT_OK, google);
        assertEquals("BindVisitor GOOGLE ok", game.await("BindVisitor"));
        sdk().logout();
        game.await("Logout GOOGLE ok");
        // After a bind that ended bound, a Google login must give exactly one Login.
        signInOnce(game, google);
        sdk().logout();
        game.await("Logout GOOGLE ok");
        game.loginVisitor();
        sdk().bindPlatform(GOOGLE);
        // The same check after a bind that ended cancelled.
        answer(game, 9002, Activity.RESULT_CANCELED, null);
        assertEquals("BindVisitor GOOGLE error: SdkError{code=-1, msg=12501: Sign in canceled.}", game.await("BindVisitor"));
        signInOnce(game, google);
    }

    /** A bind whose token refresh fails reports the error and closes the loading dialog. */
    @Test
    public void bindWithFailedRefresh() throws Exception {
        GameHarness game = GameHarness.start();
        // The short lifetime makes the visitor's token expired, so the bind needs a refresh. The
        // null client id then makes that refresh fail with 10001.
        GameHarness.server.setTokenLifetime(60);
        game.loginVisitor();
        sdk().setClient_id(null).bindPlatform(GOOGLE);
        // Taken right after the bind call, this is the loading dialog that the error path must
        // close.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertEquals("BindVisitor GOOGLE error: SdkError{code=10001, msg=missing client_id}", game.await("BindVisitor"));
        assertFalse(loading.isShowing());
    }

    /**
     * Calls the server's user info endpoint directly with the token. A 401 means the server no
     * longer accepts that token.
     */
    private static int infoStatus(String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(GameHarness.server.url() + "api/authz/user/info.json").openConnection();
        c.setRequestProperty("Authorization", token);
        return c.getResponseCode();
    }

    /** Logout revokes the token on the server and forgets the platform; force_logout drops them at once. */
    @Test
    public void logoutAndForceLogout() throws Exception {
        GameHarness game = GameHarness.start();
        game.loginVisitor();
        String token = token();
        sdk().logout();
        assertEquals("Logout VISITOR ok", game.await("Logout"));
        // The token was revoked on the server, not only forgotten on the client.
        assertEquals(401, infoStatus(token));
        assertFalse(sdk().isLogined());
        assertNull(token());
        assertNull(pref(YYSDKManager.SDKTHIRDPLATFORM));
        game.loginVisitor();
        // force_logout also reports Logout to the listener.
        sdk().force_logout();
        assertEquals("Logout VISITOR ok", game.await("Logout"));
        assertNull(sdk().getCurrentPlatform());
        assertNull(token());
        assertNull(pref(YYSDKManager.SDKTHIRDPLATFORM));
    }

    /** The server's user info of a visitor, named by the visitor id. */
    @Test
    public void getUserInfo() throws Exception {
        GameHarness game = GameHarness.start();
        game.loginVisitor();
        sdk().getUserInfo();
        assertEquals("GetUserInfo VISITOR ok", game.await("GetUserInfo"));
        UserInfo info = game.lastAccount.getSdkUserInfo();
        assertEquals(pref("visitorId"), info.getName());
        assertEquals("visitor", info.getUserType());
    }

    /** An expired token is refreshed first; a token the server expired gets 10002, a refresh and a retry. */
    @Test
    public void tokenRefreshAndRetryAfter10002() throws Exception {
        GameHarness game = GameHarness.start();
        GameHarness.server.setTokenLifetime(60);
        game.loginVisitor();
        String first = token();
        assertTrue(TokenManager.get().isExpired());
        GameHarness.server.setTokenLifetime(7200);
        sdk().getUserInfo();
        assertEquals("GetUserInfo VISITOR ok", game.await("GetUserInfo"));
        String second = token();
        assertNotEquals(first, second);
        assertFalse(TokenManager.get().isExpired());
        // Reflection sets the server's expiry for the current token to 0. The server now rejects
        // it while the client still thinks it valid, so getUserInfo meets 10002, refreshes and
        // retries.
        Field tokens = SdkServer.class.getDeclaredField("accessTokens");
        tokens.setAccessible(true);
        Object held = ((Map<?, ?>) tokens.get(GameHarness.server)).get(second);
        Field expiresAt = held.getClass().getDeclaredField("expiresAt");
        expiresAt.setAccessible(true);
        expiresAt.setLong(held, 0);
        assertEquals(401, infoStatus(second));
        sdk().getUserInfo();
        assertEquals("GetUserInfo VISITOR ok", game.await("GetUserInfo"));
        assertNotEquals(second, token());
        assertEquals(pref("visitorId"), game.lastAccount.getSdkUserInfo().getName());
    }

    @Test
    public void platformFromStringTakesExactNamesOnly() {
        // Only the exact constant names map back. A different case, a missing underscore or null
        // gives null.
        for (Platform p : Platform.values()) {
            assertEquals(p, Platform.fromString(p.name()));
        }
        assertNull(Platform.fromString("visitor"));
        assertNull(Platform.fromString("YUYAN"));
        assertNull(Platform.fromString(null));
    }

    private static TokenInfo issued(int expiresIn) {
        return TokenInfo.create("{\"access_token\":\"a\",\"refresh_token\":\"r\",\"expires_in\":" + expiresIn + "}");
    }

    @Test
    public void tokenExpiresTwoMinutesEarlyAndRecoverKeepsTheDeadline() throws Exception {
        // Tokens expire two minutes early, so 100 s of lifetime is already expired while 180 s
        // leaves 60 s. recover restores the same deadline from toJSON rather than starting a new
        // one.
        assertTrue(issued(100).isExpired());
        TokenInfo token = issued(180);
        assertFalse(token.isExpired());
        TokenInfo recovered = TokenInfo.recover(token.toJSON());
        assertFalse(recovered.isExpired());
        assertEquals(token.toJSON(), recovered.toJSON());
    }

    private static HttpResponseException httpError(int code) {
        return new HttpResponseException("error", HttpResponse.create(400, "{\"code\":" + code + "}"));
    }

    @Test
    public void tokenExpireRetryFuncDecisions() throws Exception {
        GameHarness.start().loginVisitor();
        // Budget of 2. A ConvertException is refused, and so is 10001 while the token is valid
        // (the token stays the same). After the lifetime drops to 60 s, 10002 and then 10001 each
        // refresh and allow a retry. The third such error is refused without a refresh, as is an
        // IOException.
        TokenExpireRetryFunc retry = new TokenExpireRetryFunc(2);
        assertFalse(retry.call(new ConvertException()));
        String token = token();
        assertFalse(retry.call(httpError(10001)));
        assertEquals(token, token());
        GameHarness.server.setTokenLifetime(60);
        assertTrue(retry.call(httpError(10002)));
        assertNotEquals(token, token = token());
        assertTrue(retry.call(httpError(10001)));
        assertNotEquals(token, token = token());
        assertFalse(retry.call(httpError(10002)));
        assertEquals(token, token());
        assertFalse(retry.call(new IOException()));
        // With a budget of 1, an IOException is retried once, and the second one is refused.
        retry = new TokenExpireRetryFunc(1);
        assertTrue(retry.call(new IOException()));
        assertFalse(retry.call(new IOException()));
        // With no one logged in, even 10002 is not retried.
        sdk().force_logout();
        assertFalse(new TokenExpireRetryFunc(2).call(httpError(10002)));
    }

    @Test
    public void sdkGuards() throws Exception {
        // After reset, setup throws.
        GameHarness.reset();
        assertThrows(RuntimeException.class, () -> sdk().setup());
        GameHarness.start();
        // Logout and bind throw while no one is logged in. Bind still throws after a Facebook
        // login whose screen was never answered, and a password login with a single credential
        // throws.
        assertThrows(RuntimeException.class, () -> sdk().logout());
        assertThrows(RuntimeException.class, () -> sdk().bindPlatform(GOOGLE));
        sdk().login(FACEBOOK);
        assertThrows(RuntimeException.class, () -> sdk().bindPlatform(GOOGLE));
        assertThrows(RuntimeException.class, () -> sdk().login(YU_YAN, "only-one"));
    }
}
