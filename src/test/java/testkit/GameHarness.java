package testkit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.brinotec.sdk.lib.YYSDKManager;
import com.brinotec.sdk.lib.account.BaseAccount;
import com.brinotec.sdk.lib.api.TokenManager;
import com.brinotec.sdk.lib.platform.Platform;
import com.brinotec.sdk.lib.platform.PlatformListener;
import com.brinotec.sdk.lib.platform.SDKAction;
import com.brinotec.sdk.lib.platform.SdkError;
import com.brinotec.sdk.server.SdkServer;
import com.common.abyss.BaseActivity;
import com.solmetec.base.util.PrefsUtil;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's and Unity's part for the tests: launches the manifest's launcher activity,
 * configures the SDK as the game's scripts do against the stand-in SDK server, records what the
 * listeners hear, and waits for asynchronous results while running the main looper.
 */
public final class GameHarness {

    public static SdkServer server;

    /** The game's Google Play public key, given to setGooglePublicKey (GooglePayHelper throws without one). */
    public static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtDD2yQU/GrGVZa3mHlAD1EXKZjbE8oxUBgzf5ftwWbYVhsDiwlg+u7nfUti9E7E1LQxuxEsxavNCss8yi7P00zUdIWLHFnns3XAHJGKsBg58/0bGafQ2ouZntKkxTwMh+ZREXoWnd1XAFOmvcT/rl3Us/RqqCbSW0V2MYAJGgbYLCmveaLmxPM8UB/InSaSpexDF+GdO+pStzCQQ42xIjchlZpT4BiWF6r/bU82UWS9yZPgO/Y1t28MdHJzfXePrQ1pFYFjyfoWwTzqJVwA2SEVVDqh08fEDtah+kGLmHeKlPtcOwnePkJhJ0H8qa7pgnTH78RpEOId6YB7S+8a1bQIDAQAB";

    /** Each listener event as "Action PLATFORM ok|error: detail", in order. */
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    public final List<String> payEvents = Collections.synchronizedList(new ArrayList<>());
    public BaseAccount lastAccount;
    public SdkError lastError;
    public BaseActivity activity;

    /** Clears what one test leaves in the process-wide singletons, as a fresh app start would. */
    public static void reset() throws Exception {
        clear(YYSDKManager.class, "ourInstance");
        clear(TokenManager.class, "ourInstance");
        clear(PrefsUtil.class, "instance");
        UnityPlayer.messages.clear();
        if (server == null) {
            server = SdkServer.start(0);
        }
        server.setTokenLifetime(7200);
    }

    private static void clear(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Launches the activity that the manifest names as launcher, as Android starts the game. */
    public static BaseActivity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return (BaseActivity) Robolectric.buildActivity(type, launch).setup().get();
    }

    /** Launches the game and configures the SDK as the game's scripts do, then calls setup(). */
    public static GameHarness start() throws Exception {
        reset();
        GameHarness game = new GameHarness();
        game.activity = launch();
        game.configure();
        return game;
    }

    public void configure() {
        YYSDKManager.get().withActivity(UnityPlayer.currentActivity)
                .setClient_id("game-client")
                .addSDKUrl(server.url())
                .setGooglePublicKey(PUBLIC_KEY)
                .setGoogleServerClientId("server-client-id")
                .setTwitterKeySecret("twitter-key", "twitter-secret")
                .setup();
        YYSDKManager.get().addActionListener(new PlatformListener<BaseAccount>() {
            @Override
            public void onResult(SDKAction action, Platform platform, BaseAccount result) {
                lastAccount = result;
                events.add(action + " " + platform + " ok");
            }

            @Override
            public void onError(SDKAction action, Platform platform, SdkError error) {
                lastError = error;
                events.add(action + " " + platform + " error: " + error);
            }
        });
        YYSDKManager.get().addPayListener((action, success, description, o) ->
                payEvents.add(action + " " + success + " " + description));
    }

    /** Waits for the next event that starts with prefix, and returns it. */
    public String await(String prefix) {
        String[] found = new String[1];
        idleUntil(() -> {
            synchronized (events) {
                for (String e : events) {
                    if (e.startsWith(prefix)) {
                        found[0] = e;
                        events.remove(e);
                        return true;
                    }
                }
            }
            return false;
        });
        return found[0];
    }

    /** Logs in as a visitor and waits for the result. */
    public void loginVisitor() {
        YYSDKManager.get().login(Platform.VISITOR);
        assertTrue(await("Login VISITOR").endsWith("ok"));
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The last message that the plug-in sent to Unity: {gameObject, method, message}. */
    public static String[] lastUnityMessage() {
        idleUntil(() -> !UnityPlayer.messages.isEmpty());
        return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
    }
}
