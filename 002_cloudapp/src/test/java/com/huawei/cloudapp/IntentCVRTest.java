/*
 * Checks IntentCVR's static state and CVRParameter's rules without any platform. It covers how
 * initiateLoad stores the parameter and launches the page, and how it refuses bad input while
 * keeping the earlier parameter. It also covers where the device ID is kept, and CVRParameter's
 * clamping, device detection, defaults and toString. A static error callback set before each test
 * gathers reported errors into a list, and it is removed afterwards because static state outlives
 * the test.
 */
package com.huawei.cloudapp;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.example.host.HostActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Opening the page, the device ID and the parameter rules. */
@RunWith(RobolectricTestRunner.class)
public class IntentCVRTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> errors = new CopyOnWriteArrayList<>();

    @Before
    public void listen() {
        IntentCVR.setErrCallback(new IntentCVR.CvrErrCallback() {
            @Override
            public void onErrMessage(String errCode, String msg) {
                errors.add(errCode + ": " + msg);
            }

            @Override
            public void onTokenOutdated() {
            }
        });
    }

    @After
    public void stopListening() {
        IntentCVR.setErrCallback(null);
    }

    @Test
    public void initiateLoadStoresTheParametersAndOpensThePage() {
        IntentCVR.CVRParameter parameter = new IntentCVR.CVRParameter("alice", "acme", "s3cret", "region-1");
        assertEquals("Succeed", new IntentCVR(app).initiateLoad(parameter, HostActivity.class));
        assertSame(parameter, IntentCVR.getCvrParameters());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(HostActivity.class.getName(), started.getComponent().getClassName());
        // The flags must be exactly FLAG_ACTIVITY_NEW_TASK, which starting an activity from an
        // Application context needs; any extra flag fails here.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
    }

    @Test
    public void initiateLoadRefusesIncompleteOrMalformedInputAndKeepsTheEarlierParameters() {
        IntentCVR intentCVR = new IntentCVR(app);
        IntentCVR.CVRParameter earlier = new IntentCVR.CVRParameter("127.0.0.1", "gpu-token");
        assertEquals("Succeed", intentCVR.initiateLoad(earlier, HostActivity.class));
        // Drops the launch from the first load, so the null check below sees only launches caused
        // by the refused calls.
        shadowOf(app).clearNextStartedActivities();

        // An empty password is refused, and so is a lone IAM token without a project ID, as the
        // later success after setProjectID shows.
        assertEquals("Failed : Empty input", intentCVR.initiateLoad(
                new IntentCVR.CVRParameter("alice", "acme", "", "region-1"), HostActivity.class));
        assertEquals("Failed : Empty input", intentCVR.initiateLoad(
                new IntentCVR.CVRParameter("iam-token"), HostActivity.class));
        IntentCVR.CVRParameter withPort = new IntentCVR.CVRParameter("127.0.0.1", "gpu-token");
        // A domain carrying a port is malformed, and so is a user name with a space, while
        // bob_smith with an underscore passes.
        withPort.setIamDomain("iam.example.com:8443");
        assertEquals("Failed : Error input format", intentCVR.initiateLoad(withPort, HostActivity.class));
        IntentCVR.CVRParameter badUser = new IntentCVR.CVRParameter("127.0.0.1", "gpu-token");
        badUser.setApplicationUser("bob smith");
        assertEquals("Failed : Error input format", intentCVR.initiateLoad(badUser, HostActivity.class));

        assertSame(earlier, IntentCVR.getCvrParameters());
        assertNull(shadowOf(app).getNextStartedActivity());

        IntentCVR.CVRParameter token = new IntentCVR.CVRParameter("iam-token");
        token.setProjectID("project-1");
        token.setApplicationUser("bob_smith");
        assertEquals("Succeed", intentCVR.initiateLoad(token, HostActivity.class));
    }

    @Test
    public void deviceIdIsTheStoredSerialNumberOnceStorageIsGranted() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // No load happens in this test, so it needs getCvrParameters to return an instance anyway.
        IntentCVR.CVRParameter parameter = IntentCVR.getCvrParameters();

        String deviceId = parameter.getDeviceID(app);
        assertEquals(36, deviceId.length());
        // A second call gives the same value, so the ID is made once and then read back from file
        // cloudvr/sn and preference serialnum.
        assertEquals(deviceId, parameter.getDeviceID(app));
        File sn = new File(Environment.getExternalStorageDirectory(), "cloudvr/sn");
        assertEquals(deviceId, new String(Files.readAllBytes(sn.toPath()), "UTF-8"));
        assertEquals(deviceId, app.getSharedPreferences("com.huawei.cloudapp.util.SerialNumberManager",
                Context.MODE_PRIVATE).getString("serialnum", null));
        assertEquals(asList(), errors);
    }

    @Test
    public void deviceIdIsRefusedWithoutPermissionOrContext() {
        IntentCVR.CVRParameter parameter = IntentCVR.getCvrParameters();
        // Read permission alone is not enough: the call returns an empty string and reports
        // ERROR_PER_DENIED, and a null context returns an empty string and reports
        // ERROR_INPUT_INVALID, in that order.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertEquals("", parameter.getDeviceID(app));
        assertEquals("", parameter.getDeviceID(null));
        assertEquals(asList(IntentCVR.ERROR_PER_DENIED + ": " + app.getString(R.string.cvr_err_perdenied),
                IntentCVR.ERROR_INPUT_INVALID + ": Context value is null."), errors);
    }

    @Test
    public void parameterRules() {
        IntentCVR.CVRParameter parameter = new IntentCVR.CVRParameter("127.0.0.1", "gpu-token");
        // A negative limit falls back to 60 and reports an error, while 200 is capped at 150.
        parameter.setTimeLimit(-1);
        assertEquals(60, parameter.getTimeLimit());
        assertEquals(asList(IntentCVR.ERROR_INPUT_INVALID + ": TimeLimit value is invalid."), errors);
        parameter.setTimeLimit(200);
        assertEquals(150, parameter.getTimeLimit());

        assertEquals("mobile", parameter.getDeviceType());
        // With manufacturer Acme and model IFP-UG 86 the type becomes ideahub and the brand joins
        // both as Acme IFP-UG 86; with model ACME Board the brand is the model alone.
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("IFP-UG 86");
        assertEquals("ideahub", parameter.getDeviceType());
        assertEquals("Acme IFP-UG 86", parameter.getBrand());
        ShadowBuild.setModel("ACME Board");
        assertEquals("ACME Board", parameter.getBrand());

        assertEquals("public", parameter.getGpuIpType());
        parameter.setGpuIpType("private");
        assertEquals("private", parameter.getGpuIpType());
        // An empty IAM domain falls back to DOMAIN_NORMAL, and the GPU IP type reads public until
        // set.
        parameter.setIamDomain("");
        assertEquals(IntentCVR.DOMAIN_NORMAL, parameter.getIamDomain());

        parameter.setAppId("app-1");
        parameter.setUserPassWord("s3cret");
        // toString leaves out the GPU token and the password, and the exact string pins the field
        // order and the null shown for unset fields.
        assertFalse(parameter.toString().contains("gpu-token"));
        assertFalse(parameter.toString().contains("s3cret"));
        assertEquals("CVRParameter{, serviceDomain='null', appID='app-1', projectName='null', appName='null',"
                + " gpuIp='127.0.0.1'}", parameter.toString());
    }
}
