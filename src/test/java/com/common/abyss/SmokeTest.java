package com.common.abyss;

import static org.junit.Assert.assertEquals;

import com.brinotec.sdk.lib.YYSDKManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testkit.GameHarness;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void visitorLogin() throws Exception {
        GameHarness game = GameHarness.start();
        game.loginVisitor();
        YYSDKManager.get().getUserInfo();
        assertEquals("GetUserInfo VISITOR ok", game.await("GetUserInfo"));
    }

    @Test
    public void visitorLoginAgain() throws Exception {
        GameHarness game = GameHarness.start();
        game.loginVisitor();
    }
}
