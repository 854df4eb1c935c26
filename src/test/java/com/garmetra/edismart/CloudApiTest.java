/*
 * Tests CloudApi's log-in, token and device-list calls against the local CloudServer, which is
 * started, with CloudApi initialised, before each test. The login and deviceList helpers turn the
 * asynchronous callbacks into CompletableFutures and wait at most 10 s for each. The last test
 * moves the token's saved time back, so the next request has to log in again with the account
 * saved in AuthPrefs.
 */
package com.garmetra.edismart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import api.model.DeviceListRequest;
import api.model.DeviceListResponse;
import prefs.AuthPrefs;
import standin.CloudServer;
import standin.DeviceRegistry;

/** The account's log-in and device list at the cloud (the stand-in cloud). */
@RunWith(RobolectricTestRunner.class)
public class CloudApiTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        CloudServer.start();
        CloudApi.init();
    }

    @Test
    public void rightPasswordLogsIn() throws Exception {
        // A successful login leaves a token that getToken returns.
        assertEquals("ok", login(DeviceRegistry.ACCOUNT_PASSWORD));
        assertNotNull(CloudApi.getToken());
    }

    @Test
    public void wrongPasswordIsAnIncorrectAccount() throws Exception {
        // On failure the callback's message carries the cloud's text, which the helper returns in
        // place of "ok".
        assertTrue(login("wrong").contains("incorrect account information"));
    }

    @Test
    public void deviceListHoldsTheAccountsDevices() throws Exception {
        login(DeviceRegistry.ACCOUNT_PASSWORD);
        assertTrue(hasPlug(deviceList()));
    }

    @Test
    public void expiredTokenLogsInAgainWithTheSavedAccount() throws Exception {
        AuthPrefs.setUsername(context, DeviceRegistry.ACCOUNT);
        AuthPrefs.setPassword(context, DeviceRegistry.ACCOUNT_PASSWORD);
        login(DeviceRegistry.ACCOUNT_PASSWORD);
        String first = CloudApi.getToken();
        // lastTokenTime is a private static field, so it is set by reflection with a null target;
        // 121 000 ms back is just over two minutes, which the test expects to count as expired.
        Field time = CloudApi.class.getDeclaredField("lastTokenTime");
        time.setAccessible(true);
        time.setLong(null, System.currentTimeMillis() - 121_000);
        assertTrue(hasPlug(deviceList()));
        // The list still arrives and the token differs from the first, so the request logged in
        // again with the saved username and password.
        assertNotEquals(first, CloudApi.getToken());
    }

    private static boolean hasPlug(List<DeviceListResponse> list) {
        // Looks for the plug with MAC 74DA38A00001 among the first response entry's devices.
        return list.get(0).getDevices().stream().anyMatch(d -> d.getMac().equals("74DA38A00001"));
    }

    private String login(String password) throws Exception {
        CompletableFuture<String> result = new CompletableFuture<>();
        // Maps success to "ok" and failure to the cloud's message, so one string serves both
        // log-in tests.
        new CloudApi().login(DeviceRegistry.ACCOUNT, password, (ok, msg) -> result.complete(ok ? "ok" : msg));
        return result.get(10, TimeUnit.SECONDS);
    }

    private List<DeviceListResponse> deviceList() throws Exception {
        CompletableFuture<String> json = new CompletableFuture<>();
        new CloudApi().send(new DeviceListRequest(CloudApi.getToken()), (s, e) -> json.complete(s));
        // The reply text is parsed with Gson as a list of DeviceListResponse.
        return new Gson().fromJson(json.get(10, TimeUnit.SECONDS), new TypeToken<List<DeviceListResponse>>() {}.getType());
    }
}
