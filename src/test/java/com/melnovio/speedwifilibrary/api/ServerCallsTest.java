package com.melnovio.speedwifilibrary.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melnovio.speedwifilibrary.server.SpeedWiFiServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The library's server calls against the server's replacement on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {
    private SpeedWiFiServer server;
    private final List<Object[]> answers = new ArrayList<>();
    private final ResultCallback callback = new ResultCallback() {
        @Override
        public void onResult(String data, boolean success) {
            answers.add(new Object[]{data, success});
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new SpeedWiFiServer(0, SpeedWiFiServer.OUI_FILE, SpeedWiFiServer.DATA_DIR);
        System.setProperty(SpeedWiFiManager.SERVER_PROPERTY, "http://127.0.0.1:" + server.getPort() + "/");
        SpeedWiFiManager.init(RuntimeEnvironment.getApplication(), null, null);
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(SpeedWiFiManager.SERVER_PROPERTY);
    }

    private Object[] answer() throws InterruptedException {
        SpeedWiFiManagerTest.awaitSize(answers, 1);
        return answers.remove(0);
    }

    @Test
    public void queryAllNamesTheManufacturerOfEachMac() throws Exception {
        List<String> macs = Arrays.asList("60:8b:0e:11:22:33", "02:00:00:00:00:01", "00:1b:21:aa:bb:cc");
        SpeedWiFiManager.queryAll(macs, callback);
        Object[] got = answer();
        assertTrue((Boolean) got[1]);
        JSONArray array = new JSONArray((String) got[0]);
        assertEquals(3, array.length());
        assertEquals("Apple, Inc.", array.getJSONObject(0).optString(macs.get(0)));
        assertEquals("", array.getJSONObject(1).optString(macs.get(1)));
        assertEquals("Intel Corporate", array.getJSONObject(2).optString(macs.get(2)));
    }

    @Test
    public void requestConnectStoresTheRemarkAndFailsWhenRefused() throws Exception {
        SpeedWiFiManager.requestConnect("Cafe & Co", "window seat", callback);
        assertTrue((Boolean) answer()[1]);
        assertEquals("window seat", server.getRemark("Cafe & Co"));

        SpeedWiFiManager.requestConnect("", "no network", callback);
        Object[] refused = answer();
        assertFalse((Boolean) refused[1]);
        assertNull(refused[0]);
    }

    @Test
    public void requireSpeedTestConfigGivesThePromotedApps() throws Exception {
        SpeedWiFiManager.requireSpeedTestConfig(callback);
        Object[] got = answer();
        assertTrue((Boolean) got[1]);
        JSONArray gp = new JSONObject((String) got[0]).getJSONArray("gp");
        assertTrue(gp.length() > 0);
        for (int i = 0; i < gp.length(); i++) {
            JSONObject app = gp.getJSONObject(i);
            for (String key : new String[]{"pkg", "name", "description", "url"}) {
                assertFalse(app.getString(key).isEmpty());
            }
            assertEquals("http://127.0.0.1:" + server.getPort() + "/icon.png", app.getString("icon"));
        }
    }

    @Test
    public void serverCallsFailWithoutAServerAddress() throws Exception {
        System.clearProperty(SpeedWiFiManager.SERVER_PROPERTY);
        SpeedWiFiManager.requireSpeedTestConfig(callback);
        Object[] got = answer();
        assertFalse((Boolean) got[1]);
        assertNull(got[0]);
    }
}
