package cn.net.solvono.sharetracesdk;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AppStartTest extends SdkTestBase {

    @Test
    public void gameInitReachesTheGame() throws Exception {
        startActivity();
        GameBridge.init();
        awaitCallback("loginSuccess ");
        assertTrue(callbacks.toString(), callbacks.contains("onPluginInitSuccess 0.0.1"));
    }
}
