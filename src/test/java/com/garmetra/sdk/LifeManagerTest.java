/*
 * Runs LifeManager against a plug from DeviceRegistry and checks what comes back in its callback.
 * setUp installs a callback whose onMain puts each answer on a queue, and answer() takes them off
 * in order, so each request must be followed by its answer() before the next. A session goes
 * connect, then login, then customCGI requests, each built and parsed with the app's JSON classes.
 * One test switches the plug on and reads its state back; the other shows that a refused login
 * also makes later requests fail.
 */
package com.garmetra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.config.DeviceState;
import app.device2.CameraDevice;
import app.device2.CredentialDevice;
import app.device2.CustomDevice;
import app.net.json.DeviceData;
import app.net.json.DeviceFeatures;
import app.net.json.DeviceInfo;
import app.net.json.JsonCodec;
import app.util2.JsonUtil;
import standin.DeviceRegistry;

/** A plug reached through LifeManager: connect, login, and custom CGI requests built and parsed by the app's classes. */
@RunWith(RobolectricTestRunner.class)
public class LifeManagerTest {

    private static final String MAC = "74DA38A00001";

    /**
     * Filled on the callback's thread and drained by the test thread.
     */
    private final BlockingQueue<Object[]> answers = new LinkedBlockingQueue<>();
    private LifeManager manager;

    @Before
    public void setUp() {
        DeviceRegistry.reset();
        manager = LifeManager.getInstance();
        manager.setLifeCallbackListener(new LifeManager.LifeCallback() {
            @Override
            public void onMain(String duid, int job, int customId, byte[] data, int size, int result) {
                // Keeps job, custom id, the reply as text from the first size bytes, and the
                // result code.
                answers.add(new Object[]{job, customId, new String(data, 0, size), result});
            }

            @Override
            public void onVideo(String duid, byte[] data, int size, int format, int iFrame, int width, int height, long time) {
            }

            @Override
            public void onAudio(String duid, byte[] data, int size, int format, long time) {
            }
        });
    }

    @After
    public void tearDown() {
        // Releases the singleton after each test.
        manager.releaseInstance();
    }

    /** The next answer: job, custom id and result checked, reply text returned. */
    private String answer(int job, int customId, int result) throws InterruptedException {
        // Waits up to five seconds; a missing answer fails at the null check.
        Object[] answer = answers.poll(5, TimeUnit.SECONDS);
        assertNotNull(answer);
        assertEquals(job, answer[0]);
        assertEquals(customId, answer[1]);
        assertEquals(result, answer[3]);
        return (String) answer[2];
    }

    @Test
    public void customCgiSwitchesThePlugOnAndItsStateReadsBack() throws Exception {
        manager.connect(new CameraDevice(MAC, "GARMETRA", manager.LIFE_CLOUD_DOMAIN, MAC, "admin", "1234", 5).toJson());
        DeviceInfo tunnel = (DeviceInfo) JsonCodec.parseObject(answer(LifeManager.LIFE_JOB_CONNECT, 0, LifeManager.LIFE_ERR_SUCCESS), DeviceInfo.class);
        // A tunnel of type LAN is expected for this plug.
        assertEquals("LAN", tunnel.tunnelType);

        manager.login(new CredentialDevice(MAC, "admin", "1234", "/edilife.cgi").toJson(),
                JsonCodec.toRequestJson("GARMETRA", MAC, MAC, "get", new DeviceData()));
        // The login reply carries the plug's basic data and status; the plug starts switched off.
        DeviceData login = JsonUtil.parseCommand(answer(LifeManager.LIFE_JOB_LOGIN, 0, LifeManager.LIFE_ERR_SUCCESS), DeviceData.class);
        assertEquals("SP-2101W", login.basic.model);
        assertEquals(0, login.status.powerSwitch);

        DeviceFeatures on = new DeviceFeatures();
        on.feature.powerSwitch = 1;
        manager.customCGI(new CustomDevice(MAC, "/edilife.cgi", 1001).toJson(), JsonCodec.toRequestJson("GARMETRA", MAC, MAC, "set", on));
        // The custom id 1001 comes back in the callback, and the command result code is expected
        // to be 1.
        assertEquals(1, JsonCodec.parseCommandResultCode(answer(LifeManager.LIFE_JOB_CUSTOM_CGI, 1001, LifeManager.LIFE_ERR_SUCCESS)));

        manager.customCGI(new CustomDevice(MAC, "/edilife.cgi", 1200).toJson(), JsonUtil.buildCommandJson("GARMETRA", MAC, MAC, "get", new DeviceState()));
        DeviceState state = (DeviceState) JsonCodec.parseCommandObject(answer(LifeManager.LIFE_JOB_CUSTOM_CGI, 1200, LifeManager.LIFE_ERR_SUCCESS), DeviceState.class);
        assertEquals(1, state.status.switchState);
        // After switching on, the plug reports its switch on and a positive wattage.
        assertTrue(state.status.watt > 0);
    }

    @Test
    public void aWrongPasswordIsRefusedAndTheTunnelTakesNoRequests() throws Exception {
        manager.connect(new CameraDevice(MAC, "GARMETRA", manager.LIFE_CLOUD_DOMAIN, MAC, "admin", "1234", 5).toJson());
        answer(LifeManager.LIFE_JOB_CONNECT, 0, LifeManager.LIFE_ERR_SUCCESS);
        // 4321 is not the plug's password.
        manager.login(new CredentialDevice(MAC, "admin", "4321", "/edilife.cgi").toJson(),
                JsonCodec.toRequestJson("GARMETRA", MAC, MAC, "get", new DeviceData()));
        answer(LifeManager.LIFE_JOB_LOGIN, 0, LifeManager.LIFE_ERR_PASSWORD);
        manager.customCGI(new CustomDevice(MAC, "/edilife.cgi", 1001).toJson(),
                JsonCodec.toRequestJson("GARMETRA", MAC, MAC, "set", new DeviceFeatures()));
        // After the refused login, a custom request also fails with the password error.
        answer(LifeManager.LIFE_JOB_CUSTOM_CGI, 1001, LifeManager.LIFE_ERR_PASSWORD);
    }
}
