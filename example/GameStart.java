/*
 * Runs the SDK end to end under Robolectric. One JUnit test starts a local SdkServer, launches the
 * app's launcher activity from its launch intent, then configures the SDK manager against that
 * server and drives it as game scripts would. The listener records each SDKAction it hears in
 * results, and waitFor polls that list while idling the main looper, so each asynchronous step
 * (visitor login, then user info) is reported before the next call is made. It then shows and
 * hides the user centre, calls the common helper methods, writes a main OBB file and runs the OBB
 * check and the download service. main runs the test outside a test runner and turns the outcome
 * into the exit code.
 */
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.brinotec.sdk.lib.YYSDKManager;
import com.brinotec.sdk.lib.account.BaseAccount;
import com.brinotec.sdk.lib.platform.Platform;
import com.brinotec.sdk.lib.platform.PlatformListener;
import com.brinotec.sdk.lib.platform.SDKAction;
import com.brinotec.sdk.lib.platform.SdkError;
import com.brinotec.sdk.server.SdkServer;
import com.common.abyss.SDKCommonMethod;
import com.unity3d.player.UnityPlayer;
import com.unity3d.plugin.downloader.GoogleObbDownloadListener;
import com.unity3d.plugin.downloader.ObbDownloadPlugin;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Android (Robolectric here) launches the game's launcher activity, and this class then
 * does what the game's Unity scripts would do, with the stand-in SDK server on 127.0.0.1.
 * Run with: mvn -q test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {

    /**
     * Actions reported by onResult or onError, in arrival order. waitFor only checks whether an
     * action is present, so once an action has arrived, every later wait for that same action
     * returns at once.
     */
    private final List<SDKAction> results = new ArrayList<>();

    public static void main(String[] args) {
        // JUnitCore runs the Robolectric test as usual. Each failure's trace is printed, and the
        // exit code is 0 only if every test passed, otherwise 1.
        Result result = JUnitCore.runClasses(GameStart.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        SdkServer server = SdkServer.start(0);
        Application app = RuntimeEnvironment.getApplication();
        // The intent comes from the manifest's launcher entry. getLaunchIntentForPackage returns
        // null for a package without one, and the next line would then throw.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("launching " + launch.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and becoming visible. The SDK
        // below is given UnityPlayer.currentActivity, which is read only after this launch.
        Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();

        // The client id matters: without one the server answers a login with 10001, as
        // AccountTest.visitorLogin shows.
        YYSDKManager.get().withActivity(UnityPlayer.currentActivity)
                .setClient_id("game-client")
                .addSDKUrl(server.url())
                .setGooglePublicKey("game-google-play-key")
                .setGoogleServerClientId("game-server-client-id")
                .setup();
        // Both callbacks add the action, so a failed step ends waitFor just as a success does. The
        // outcome is only printed and never asserted.
        YYSDKManager.get().addActionListener(new PlatformListener<BaseAccount>() {
            @Override
            public void onResult(SDKAction action, Platform platform, BaseAccount account) {
                System.out.println("onResult " + action + " " + platform + " id=" + (account == null ? null : account.getThirdId())
                        + (account != null && account.getSdkUserInfo() != null ? " user=" + account.getSdkUserInfo() : ""));
                results.add(action);
            }

            @Override
            public void onError(SDKAction action, Platform platform, SdkError error) {
                System.out.println("onError " + action + " " + platform + " " + error);
                results.add(action);
            }
        });
        // Only prints; this run makes no purchase, so nothing is expected here.
        YYSDKManager.get().addPayListener((action, success, description, o) ->
                System.out.println("onPayResult " + action + " " + success + " " + description));

        YYSDKManager.get().login(Platform.VISITOR);
        // Login completes asynchronously, so getUserInfo is issued only after Login has been
        // reported or about five seconds have passed.
        waitFor(SDKAction.Login);
        YYSDKManager.get().getUserInfo();
        waitFor(SDKAction.GetUserInfo);
        YYSDKManager.get().launchUserCenter();
        // True if the user centre's view was attached to the current activity.
        System.out.println("user centre shown: " + (UnityPlayer.currentActivity.findViewById(com.brinotec.sdk.lib.R.id.account_view_id) != null));
        YYSDKManager.get().exitUserCenter();

        SDKCommonMethod.copyTextMethod("player-1", "GameManager", "OnCopied");
        System.out.println("getUniqueId: " + SDKCommonMethod.getUniqueId());

        // The main OBB that Google Play would have put on the device: the placeholder that the
        // README describes.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The expansion-file name is main.<versionCode>.<package>.obb in Android/obb/<package>.
        // For example, version code 7 of com.example.game gives
        // Android/obb/com.example.game/main.7.com.example.game.obb. Marking storage as mounted
        // first makes the external directory usable.
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + app.getPackageName()
                + "/main." + SDKCommonMethod.getPackageVersionCode() + "." + app.getPackageName() + ".obb");
        // FileOutputStream cannot create missing folders, so the parent path is created first.
        obb.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(obb)) {
            out.write("main expansion file placeholder\n".getBytes("UTF-8"));
        }
        System.out.println("checkMainObbState: " + ObbDownloadPlugin.checkMainObbState(false));
        ObbDownloadPlugin.startDownloadIfNeeded();
        // getNextStartedService returns the intent that startDownloadIfNeeded started, or null if
        // nothing was started. Robolectric does not run started services by itself, so the service
        // is built, created and given start id 1 here.
        Robolectric.buildService(GoogleObbDownloadListener.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Runs the work the service posted to the main thread before the server goes away.
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    /**
     * Polls up to 500 times, 10 ms apart (about five seconds), idling the main looper each time so
     * that posted callbacks run. On timeout it returns silently, and the next step runs anyway.
     */
    private void waitFor(SDKAction action) throws InterruptedException {
        for (int i = 0; i < 500 && !results.contains(action); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
