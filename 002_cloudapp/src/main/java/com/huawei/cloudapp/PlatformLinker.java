/*
 * Obtains connection details for a remote GPU node from a cloud platform and passes them to a
 * caller-supplied callback. checkDirectConnection reads the preset app ID, GPU IP and GPU token
 * from the shared IntentCVR parameters, and starts the platform exchange only when one of them is
 * missing. linkPlatform runs the exchange on a new thread while holding the lock. It gets an IAM
 * token unless one is preset, asks the scheduler for a GPU node, writes any returned port back
 * into the shared parameters, and calls initTokenMessage with host, port and link token. Progress
 * and failures go out through IntentCVR's message and error callbacks.
 */
package com.huawei.cloudapp;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.huawei.cloudapp.util.HttpsController;
import com.huawei.cloudapp.util.HttpsController.ErrorResult;
import com.huawei.cloudapp.util.HttpsController.GpuInfo;
import com.huawei.cloudapp.util.HttpsController.TokenResult;
import com.huawei.cloudapp.util.Log;
import com.huawei.cloudapp.util.SerialNumberManager;

/**
 * 云平台连接
 */
public class PlatformLinker extends ClassNameHolder {
    private static final String TAG = PlatformLinker.class.getSimpleName();

    /**
     * Held for the whole platform exchange, so a second linkPlatform call waits until the first
     * has finished or returned early.
     */
    protected final Object lock = new Object();

    /**
     * 记录最后的平台回调失败信息
     */
    protected ErrorResult lastResponse = null;

    /**
     * Receives the GPU node's host, port and link token once the platform has assigned one.
     */
    private ConnectCallback callback = null;

    /**
     * 云平台交互类构造方法
     *
     * @param callback 链接建立完成后的回调接口
     */
    public PlatformLinker(ConnectCallback callback) {
        this.callback = callback;
    }

    /**
     * 回调接口，处理链接过程中的消息
     */
    public interface ConnectCallback extends CvrSDK.CvrSdkCallback {
    }

    /**
     * The brand string sent to the scheduler is simply HttpsController's device name.
     */
    protected static String getDeviceBrand() {
        return HttpsController.getDeviceName();
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so any missing or blank value among app ID, GPU
     * IP and GPU token triggers linkPlatform; when all three are present the method only logs and
     * returns.
     */
    public void checkDirectConnection(final Context context) {
        Log.d(TAG, "checkOutDirectConnection() called with: context = [" + context + "]");
        String appid = IntentCVR.getCvrParameters().getAppID();
        String ip = IntentCVR.getCvrParameters().getGpuIp();
        String token = IntentCVR.getCvrParameters().getGpuToken();

        Log.d(TAG, "checkOutDirectConnection appID:"+appid+" gpuIp:"+ip);
        if (TextUtils.isEmpty(ip) || TextUtils.isEmpty(token) || TextUtils.isEmpty(appid)) {
            linkPlatform(context);
        }
    }

    /**
     * 对接云平台，获取链接信息的方法
     *
     * @param context Android Context
     */
    public void linkPlatform(final Context context) {
        Log.d(TAG, "linkPlatform() called with: context = [" + context + "]");
        // The exchange makes blocking HTTPS requests, so it runs on a fresh thread and this method
        // returns at once; results arrive only through callbacks.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each call creates a new thread, so prepare runs once per thread; it gives the
                // worker a Looper for the Looper.loop call at the end.
                Looper.prepare();
                synchronized (lock) {
                    // Cleared for each attempt so that the step-04 detail reflects only errors
                    // from this run, not from a previous one.
                    lastResponse = null;
                    IntentCVR.CVRParameter cvrParameter = IntentCVR.getCvrParameters();
                    String appid = cvrParameter.getAppID();
                    Log.d(TAG, "appid is " + appid);

                    String serviceDomain = cvrParameter.getServiceDomain();
                    Log.d(TAG, "serviceDomain is " + serviceDomain);

                    // The serial number is sent to the scheduler as the device ID.
                    String deviceId = SerialNumberManager.getSerialNumber(context);
                    Log.d(TAG, "deviceId is " + deviceId);

                    String deviceBrand = getDeviceBrand();
                    Log.d(TAG, "deviceBrand is " + deviceBrand);

                    String projectName = cvrParameter.getProjectName();
                    String projectId = cvrParameter.getProjectID();
                    // With a preset IAM token, authentication is skipped and projectId keeps its
                    // configured value; otherwise both token and projectId are replaced by the
                    // token request's result.
                    String token = cvrParameter.getIamToken();
                    // 如果先前没有提供IAM token
                    if (TextUtils.isEmpty(token)) {
                        // 平台认证，获取token
                        if (IntentCVR.getMsgCallback() != null) {
                            // Step 01 is reported only when a token actually has to be requested.
                            IntentCVR.getMsgCallback().onStepUpdated(context.getString(R.string.cvr_step01), "");
                        }
                        String requestUrl = "https://" + cvrParameter.getIamDomain() + "/v3/auth/tokens?nocatalog=true&noroles=true";

                        TokenResult tokenResult = HttpsController.requestToken(requestUrl, cvrParameter.getUserName(), cvrParameter.getUserDomain(),
                                cvrParameter.getUserPassWord(), projectName, new HttpsController.PlatformResultCallback() {
                                    @Override
                                    public void onResponse(int responseCode, ErrorResult errorResult) {
                                        // Runs when the request fails. The error is stored for the
                                        // later step-04 message and also shown at once through the
                                        // error callback, with the HTTP response code turned into
                                        // a string.
                                        lastResponse = errorResult;
                                        IntentCVR.getErrCallback().onErrMessage(responseCode + "", errorResult.getDisplayMessage(context));
                                    }
                                });

                        token = tokenResult.token;
                        projectId = tokenResult.projectId;
                    }
                    // An empty token here means either authentication failed or its result carried
                    // no token; the thread then ends without reaching Looper.loop.
                    if (TextUtils.isEmpty(token)) {
                        Log.d(TAG, "run:get token failed");
                        if (IntentCVR.getMsgCallback() != null) {
                            IntentCVR.getMsgCallback().onStepUpdated(context.getString(R.string.cvr_step02), "");
                        }
                        return;
                    }
                    if (IntentCVR.getMsgCallback() != null) {
                        IntentCVR.getMsgCallback().onStepUpdated(context.getString(R.string.cvr_step03), "");
                    }
                    Log.d(TAG, "run:after get token");
                    String schedulerUrl;

                    GpuInfo gpuInfo = null;
                    // One fixed service domain uses a scheduler path without a project ID,
                    // /v1/cvr/nodes/scheduler. Any other domain embeds projectId, giving
                    // /v1/<projectId>/cvr/node/scheduler, so projectId must be set on that branch.
                    // Both branches send the same request fields.
                    if ("cvr.myhuaweicloud.com".equals(serviceDomain)) {
                        schedulerUrl = "https://" + serviceDomain + "/v1/cvr/nodes/scheduler"; 
                        gpuInfo = HttpsController.fetchGpuInfo(schedulerUrl, appid, deviceId, deviceBrand, token, cvrParameter.getLocation(),
                                new HttpsController.PlatformResultCallback() {
                                    @Override
                                    public void onResponse(int responseCode, ErrorResult errorResult) {
                                        lastResponse = errorResult;
                                        IntentCVR.getErrCallback().onErrMessage(responseCode + "", errorResult.getDisplayMessage(context));
                                    }
                                });
                    } else {
                        schedulerUrl = "https://" + serviceDomain + "/v1/" + projectId + "/cvr/node/scheduler";
                        gpuInfo = HttpsController.fetchGpuInfo(schedulerUrl, appid, deviceId, deviceBrand, token, cvrParameter.getLocation(),
                                new HttpsController.PlatformResultCallback() {
                                    @Override
                                    public void onResponse(int responseCode, ErrorResult errorResult) {
                                        lastResponse = errorResult;
                                        IntentCVR.getErrCallback().onErrMessage(responseCode + "", errorResult.getDisplayMessage(context));
                                    }
                                });
                    }
                    // A null GpuInfo means scheduling failed. The step-04 message carries
                    // lastResponse's display text, or an empty string when no error callback ran.
                    if (gpuInfo == null) {
                        if (IntentCVR.getMsgCallback() != null) {
                            // lastResponse holds the error from whichever request of this attempt
                            // failed last. It stays null when no error callback fired.
                            IntentCVR.getMsgCallback().onStepUpdated(context.getString(R.string.cvr_step04), lastResponse == null ? "" : lastResponse.getDisplayMessage(context));
                        }
                        Log.d(TAG, "run:getGpuInfo() failed");
                        return;
                    }
                    Log.i(TAG, "gpuInfo: " + gpuInfo.toString());

                    // 设置端口
                    if (!TextUtils.isEmpty(gpuInfo.port)) {
                        // Written into the shared parameters, so later readers, including the
                        // getPort call below, see the scheduler's port; parseInt accepts only a
                        // decimal integer string.
                        IntentCVR.getCvrParameters().setPort(Integer.parseInt(gpuInfo.port));
                    }

                    // 根据是否返回协议类型更新步骤信息
                    if (!TextUtils.isEmpty(gpuInfo.protocolType)) {
                        // Exactly one of steps 05 and 06 is reported, depending on whether the
                        // reply named a protocol type; step 07 follows in both cases.
                        if (IntentCVR.getMsgCallback() != null) {
                            IntentCVR.getMsgCallback().onStepUpdated(context.getString(R.string.cvr_step05), "");
                        }
                    } else {
                        if (IntentCVR.getMsgCallback() != null) {
                            IntentCVR.getMsgCallback().onStepUpdated(context.getString(R.string.cvr_step06), "");
                        }
                    }

                    if (IntentCVR.getMsgCallback() != null) {
                        IntentCVR.getMsgCallback().onStepUpdated(context.getString(R.string.cvr_step07), "");
                    }

                    // 记录新的ip列表
                    if (!TextUtils.isEmpty(gpuInfo.ip)) {
                        // The ip field is only logged here, but it is also the host passed to
                        // initTokenMessage below, even when it is empty.
                        Log.d(TAG, "new ip list: " + gpuInfo.ip);
                    }

                    // Links with the parameters' port, set above from the reply when it gave one,
                    // else the default.
                    String linkToken = gpuInfo.linkToken;

                    // token或appid为空时不建立链接
                    if (!TextUtils.isEmpty(linkToken) && !TextUtils.isEmpty(appid)) {
                        // 建立新链接
                        int port = IntentCVR.getCvrParameters().getPort();
                        // appid is checked even though the callback receives only ip, port and
                        // linkToken; if either value is empty, no connection callback fires and
                        // the thread goes on to Looper.loop.
                        callback.initTokenMessage(gpuInfo.ip, port, linkToken);
                        Log.d(TAG, "initTokenMessage : appid:" + appid);
                        // Only the token's length is logged, not its value.
                        Log.d(TAG, "initTokenMessage : linkToken length:" + linkToken.length());
                    } else {
                        Log.d(TAG, "not initTokenMessage");
                    }
                }
                // Keeps the worker thread alive to process messages posted to its Looper; it
                // returns only when that Looper is quit, and the early returns above never get
                // here.
                Looper.loop();
            }
        }).start();
    }
}
