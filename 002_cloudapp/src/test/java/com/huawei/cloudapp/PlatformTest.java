/*
 * Runs whole sessions through HostActivity against one PlatformStub started for the class. The
 * tests check the progress steps and errors that the callbacks report and the player's statistics.
 * The stub knows user alice in domain acme, app-1 with port 10300, and app-2 with none. Its
 * certificate is trusted by swapping HttpsURLConnection's static default socket factory for the
 * whole class and restoring it at the end. Each test sets fresh callbacks and closes its page
 * afterwards.
 */
package com.huawei.cloudapp;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cloudstub.PlatformStub;

import com.example.host.HostActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Sessions through the platform: IAM and the scheduler (their stand-in on this machine), then the
 * player, as HostActivity joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    private static PlatformStub platform;
    /**
     * Kept so the certificate test can fall back to system trust and so stopPlatform can restore
     * the JVM-wide default.
     */
    private static SSLSocketFactory systemSockets;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> steps = new CopyOnWriteArrayList<>();
    private final List<String> errors = new CopyOnWriteArrayList<>();
    private ActivityController<HostActivity> controller;

    @BeforeClass
    public static void startPlatform() throws Exception {
        platform = new PlatformStub("alice", "acme", "s3cret", "region-1", "app-1:10300", "app-2");
        // The device trusts the platform's certificate.
        systemSockets = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(platform.trustingSocketFactory());
    }

    @AfterClass
    public static void stopPlatform() throws Exception {
        HttpsURLConnection.setDefaultSSLSocketFactory(systemSockets);
        platform.close();
    }

    @Before
    public void listen() {
        // A step with an empty message is stored alone, otherwise as step, space, message, as in
        // the CVR.0010 refusal.
        IntentCVR.setMsgCallback((step, msg) -> steps.add(msg.isEmpty() ? step : step + " " + msg));
        IntentCVR.setErrCallback(new IntentCVR.CvrErrCallback() {
            @Override
            public void onErrMessage(String errCode, String msg) {
                errors.add(errCode + " " + msg);
            }

            @Override
            public void onTokenOutdated() {
            }
        });
    }

    @After
    public void endSession() {
        IntentCVR.setMsgCallback(null);
        IntentCVR.setErrCallback(null);
        // Every test must assign controller, since it is closed here without a null check.
        controller.close();
    }

    private IntentCVR.CVRParameter account(String password, String appId) {
        IntentCVR.CVRParameter parameter = new IntentCVR.CVRParameter("alice", "acme", password, "region-1");
        parameter.setIamDomain("localhost");
        parameter.setServiceDomain("localhost");
        parameter.setAppId(appId);
        return parameter;
    }

    private String step(int id) {
        return app.getString(id);
    }

    /**
     * After the player reports started at addr, checks that its token is the last link token the
     * stub issued and that it has a surface.
     */
    private void awaitPlayer(String addr) throws InterruptedException {
        HostPages.await(() -> IntentCVR.getCaPlayer() != null
                && IntentCVR.getCaPlayer().getStatistics().startsWith("state=started addr=" + addr));
        String statistics = IntentCVR.getCaPlayer().getStatistics();
        assertTrue(statistics, statistics.contains(" token=" + platform.getLastLinkToken() + " "));
        assertTrue(statistics, statistics.contains(" surface=1 "));
    }

    @Test
    public void anAccountSignsInGetsAGpuNodeAndStartsThePlayer() throws Exception {
        // Clearing the static player keeps the wait from accepting a player left by an earlier
        // test.
        IntentCVR.setCaPlayer(null);
        controller = HostPages.open(account("s3cret", "app-1"));
        awaitPlayer("127.0.0.1:10300");
        assertEquals(asList(step(R.string.cvr_step01), step(R.string.cvr_step03), step(R.string.cvr_step05),
                step(R.string.cvr_step07)), steps);
        assertEquals(asList(), errors);
    }

    @Test
    public void aGivenIamTokenSkipsSignIn() throws Exception {
        IntentCVR.setCaPlayer(null);
        IntentCVR.CVRParameter parameter = new IntentCVR.CVRParameter(platform.issueToken());
        parameter.setProjectID(platform.getProjectId());
        parameter.setIamDomain("localhost");
        parameter.setServiceDomain("localhost");
        parameter.setAppId("app-1");
        controller = HostPages.open(parameter);
        awaitPlayer("127.0.0.1:10300");
        // With a token and project ID given, step 01 is not reported.
        assertEquals(asList(step(R.string.cvr_step03), step(R.string.cvr_step05), step(R.string.cvr_step07)), steps);
    }

    @Test
    public void aReplyWithoutAPortLinksOnTheDefaultPort() throws Exception {
        IntentCVR.setCaPlayer(null);
        controller = HostPages.open(account("s3cret", "app-2"));
        // app-2 was registered without a port, so the player links on 10200, the port
        // SessionTest's direct session also shows.
        awaitPlayer("127.0.0.1:10200");
    }

    @Test
    public void aWrongPasswordIsRefusedAtSignIn() throws Exception {
        controller = HostPages.open(account("wrong", "app-1"));
        // Two steps arrive, 01 and then 02 in place of 03; the error carries status 401, then the
        // error text and IAM's code and message.
        HostPages.await(() -> steps.size() == 2);
        assertEquals(asList("401 连接错误: IAM.0001 The user name or password is wrong."), errors);
        assertEquals(asList(step(R.string.cvr_step01), step(R.string.cvr_step02)), steps);
    }

    @Test
    public void aPlatformWhoseCertificateIsNotTrustedIsNotSignedInto() throws Exception {
        // System trust makes the TLS handshake fail, ending at step 02 with no error callback; the
        // finally restores trust for later tests.
        HttpsURLConnection.setDefaultSSLSocketFactory(systemSockets);
        try {
            controller = HostPages.open(account("s3cret", "app-1"));
            HostPages.await(() -> steps.size() == 2);
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(platform.trustingSocketFactory());
        }
        assertEquals(asList(step(R.string.cvr_step01), step(R.string.cvr_step02)), steps);
        assertEquals(asList(), errors);
    }

    @Test
    public void aSchedulerReplyWithoutABodyEndsTheLink() throws Exception {
        // The scheduler then replies without a body, and the session stops at step 04 with no
        // error; the finally turns it back on.
        platform.setSchedulerDown(true);
        try {
            controller = HostPages.open(account("s3cret", "app-1"));
            HostPages.await(() -> steps.size() == 3);
        } finally {
            platform.setSchedulerDown(false);
        }
        assertEquals(asList(step(R.string.cvr_step01), step(R.string.cvr_step03), step(R.string.cvr_step04)), steps);
        assertEquals(asList(), errors);
    }

    @Test
    public void anUnknownAppIsRefusedByTheScheduler() throws Exception {
        // app-9 is not registered, so the scheduler answers 404 with CVR.0010, and the same
        // refusal text reaches both callbacks.
        controller = HostPages.open(account("s3cret", "app-9"));
        HostPages.await(() -> steps.size() == 3);
        String refusal = "连接错误: CVR.0010 " + app.getString(R.string.cvr_err_msg0010);
        assertEquals(asList("404 " + refusal), errors);
        assertEquals(asList(step(R.string.cvr_step01), step(R.string.cvr_step03),
                step(R.string.cvr_step04) + " " + refusal), steps);
    }
}
