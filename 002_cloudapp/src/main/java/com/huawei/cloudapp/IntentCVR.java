package com.huawei.cloudapp;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.huawei.cloudapp.util.HttpsController;
import com.huawei.cloudapp.util.Log;
import com.huawei.cloudapp.util.SerialNumberManager;

/**
 * Use intent to open the CVR page.
 */
public class IntentCVR {

    // error code
    public static final String ERROR_INPUT_INVALID = "ERROR_INPUT_INVALID";

    private static final String TAG = IntentCVR.class.getSimpleName();

    // default IAM domain
    public static final String DOMAIN_NORMAL = "iam.myhuaweicloud.com";

    // models of some types of IdeaHub
    private static final String[] MODELS_OF_IDEA_HUB = {"ifp-ug", "plat-", "hege-",
                                                        "ideahub"};
    /**
     * Process-wide default built with the private constructor; getCvrParameters returns this same
     * object until initiateLoad swaps it.
     */
    private static CVRParameter cvrParameter = new CVRParameter();
    private static CaPlayer player;
    private static CvrErrCallback errCallback;
    private static CvrMsgCallback msgCallback;
    /**
     * context of a class that use IntentCVR to enter the CVR page
     */
    private final Context context;

    public IntentCVR(Context context) {
        this.context = context;
    }

    public static void setCaPlayer(CaPlayer player) {
        IntentCVR.player = player;
    }

    public static CaPlayer getCaPlayer() {
        return player;
    }

    public static CvrErrCallback getErrCallback() {
        return errCallback;
    }

    /**
     * Set the CVR error information callback.
     * @param errCallback CVR error information callback.
     */
    public static void setErrCallback(CvrErrCallback errCallback) {
        IntentCVR.errCallback = errCallback;
    }

    public static CvrMsgCallback getMsgCallback() {
        return msgCallback;
    }

    /**
     * The callback is stored in a static field on CaPlayer, not in this class, so the last caller
     * replaces it for all users.
     */
    public static void setAppClosedCallback(CaPlayer.ICaAppClosedCallback appClosedCallback) {
        CaPlayer.appClosedCallback = appClosedCallback;
    }

    public static CaPlayer.ICaAppClosedCallback getAppClosedCallback() {
        return CaPlayer.appClosedCallback;
    }

    /**
     * Set the CVR init progress information callback.
     * @param msgCallback CVR init progress information callback.
     */
    public static void setMsgCallback(CvrMsgCallback msgCallback) {
        IntentCVR.msgCallback = msgCallback;
    }

    /**
     * Get CVR load parameters.
     * @return CVR load parameters.
     */
    public static CVRParameter getCvrParameters() {
        return cvrParameter;
    }

    /**
     * Does nothing until setCaPlayer has supplied a player; the same holds for resume and restart.
     */
    public static void pauseCVR() {
        if (player != null) {
            player.pause();
        }
    }

    /**
     * Resume CVR load job.
     */
    public static void resumeCVR() {
        if (player != null) {
            player.resume();
        }
    }

    /**
     * Restart the CVR app.
     */
    public static void restartCVR() {
        if (player != null) {
            player.restart();
        }
    }

    /**
     * Check whether input parameters are vacant.
     *
     * @param customParameter CVRParameter
     * @return existed true , otherwise false
     */
    private boolean checkInputEmpty(CVRParameter customParameter) {
        boolean cvrAccountEmpty =
            TextUtils.isEmpty(customParameter.getUserName())
                || TextUtils.isEmpty(customParameter.getUserDomain())
                || TextUtils.isEmpty(customParameter.getUserPassWord())
                || TextUtils.isEmpty(customParameter.getProjectName());

        boolean cvrTokenEmpty = TextUtils.isEmpty(customParameter.getIamToken())
            || TextUtils.isEmpty(customParameter.getProjectID());

        boolean cvrGpuInfoEmpty = TextUtils.isEmpty(customParameter.getGpuIp())
            || TextUtils.isEmpty(customParameter.getGpuToken());

        // True when at least one credential set is complete: all four account fields, token plus
        // project ID, or GPU IP plus GPU token. Fails only when all three are incomplete.
        return !(cvrAccountEmpty && cvrTokenEmpty && cvrGpuInfoEmpty);
    }

    /**
     * Check whether input parameters are satisfied.
     *
     * @param customParameter CVRParameter
     * @return existed true , otherwise false
     */
    private boolean checkInputFormat(CVRParameter customParameter) {
        final String regex = "^[a-zA-Z0-9.-]{0,40}$";
        final String regexUserName = "^[a-zA-Z0-9_]{0,40}$";

        final String iamDomain = customParameter.getIamDomain();
        // getIamDomain falls back to the default when the field is null or empty, so matches()
        // never sees null. Allows letters, digits, dots and hyphens, at most 40 characters.
        if (!iamDomain.matches(regex)) {
            Log.i(TAG, "iamDomain format error :" + iamDomain);
            return false;
        }
        final String applicationUser = customParameter.getApplicationUser();
        // Application user is optional; when given it may hold only letters, digits and
        // underscores, at most 40 characters.
        if (!TextUtils.isEmpty(applicationUser) && !applicationUser.matches(regexUserName)) {
            Log.i(TAG, "applicationUser format error :" + applicationUser);
            return false;
        }
        return true;
    }

    /**
     * Use intent to open page.
     *
     * @param customParameter CVR Parameter
     * @param classActivity CVR main class name
     * @return string return by the result of open result
     */
    public String initiateLoad(CVRParameter customParameter, Class<?> classActivity) {
        Log.d(TAG, "initiateLoad()");
        if (!checkInputEmpty(customParameter)) {
            Log.i(TAG, "Empty input");
            return "Failed : Empty input";
        }
        if (!checkInputFormat(customParameter)) {
            Log.i(TAG, "Error input format");
            return "Failed : Error input format";
        }

        // The shared parameters are replaced only after both checks pass, so a rejected call
        // leaves the previous values in place. The last successful call wins for every instance.
        cvrParameter = customParameter;
        final Intent intent = new Intent(context, classActivity);
        // From API 24 to 27 no flag is ever added; on other levels FLAG_ACTIVITY_NEW_TASK is added
        // only for a non-Activity context, which Android requires to start an activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
            && Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
            // this FLAG is not set from N(24) to O_MR1(27)
        } else {
            if (!(context instanceof Activity)) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }
        context.startActivity(intent);
        // Reports only that the intent was sent, not that the page opened.
        return "Succeed";
    }

    /**
     * getDeviceID checks every entry and stops at the first one not granted.
     */
    public static String[] permissions =
        new String[] {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

    public static final String ERROR_PER_DENIED = "ERROR_PER_DENIED";

    /**
     * onErrMessage receives codes such as ERROR_INPUT_INVALID and ERROR_PER_DENIED;
     * onTokenOutdated has no arguments.
     */
    public interface CvrErrCallback {
        void onErrMessage(String errCode, String msg);

        void onTokenOutdated();
    }

    public interface CvrMsgCallback {
        // init context progress
        void onStepUpdated(String step, String msg);
    }

    public static class CVRParameter {
        // IAM domain
        String iamDomain = DOMAIN_NORMAL;
        // user name
        String userName;
        // IAM user password
        String userPassWord;
        // IAM token
        String iamToken;
        // project ID
        String projectID;
        // IAM user's domain name
        String userDomain;
        // service domain
        String serviceDomain;
        // cloud app ID
        String appID;
        // project name
        String projectName;
        //  cloud app name
        String appName;
        // gpu farm ip address
        String gpuIp;
        // gpu farm Token
        String gpuToken;
        //  Link port of session
        int port = 10200;
        // time limit (range 0-150)
        int timeLimit = 60;
        // user location
        String[] location = new String[0];
        // user sub user
        String applicationUser;
        // app arguments
        String appLaunchArgs;
        // gpu ip type
        String gpuIpType;
        String resolution;

        boolean bRestartVisible = true;
        boolean bPlayVisible = true;
        boolean bKeyboardVisible = true;

        // this constructor used to init in iam and project way
        public CVRParameter(String iamToken) {
            this.iamToken = iamToken;
        }

        // this constructor used to init in Account mode
        public CVRParameter(String userName, String userDomain, String userPassWord,
            String projectName) {
            this.userName = userName;
            this.userDomain = userDomain;
            this.userPassWord = userPassWord;
            this.projectName = projectName;
        }

        // this constructor used to init in GPU mode
        public CVRParameter(String gpuIp, String gpuToken) {
            this.gpuIp = gpuIp;
            this.gpuToken = gpuToken;
        }

        /**
         * Used only for the static default; it keeps all field defaults: port 10200, time limit
         * 60, empty location.
         */
        private CVRParameter() {
        }

        public void setResolution(String resolution) {
            this.resolution = resolution;
        }

        /**
         * Get resolution.
         * @return Resolution.
         */
        public String getResolution() {
            return resolution;
        }

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public String getUserPassWord() {
            return userPassWord;
        }

        public void setUserPassWord(String userPassWord) {
            this.userPassWord = userPassWord;
        }

        public String getIamToken() {
            return iamToken;
        }

        public void setIamToken(String iamToken) {
            this.iamToken = iamToken;
        }

        public String getProjectID() {
            return projectID;
        }

        public void setProjectID(String projectID) {
            this.projectID = projectID;
        }

        public String getUserDomain() {
            return userDomain;
        }

        public void setUserDomain(String userDomain) {
            this.userDomain = userDomain;
        }

        public String getServiceDomain() {
            return serviceDomain;
        }

        public void setServiceDomain(String serviceDomain) {
            this.serviceDomain = serviceDomain;
        }

        public void setAppId(String appID) {
            this.appID = appID;
        }

        public String getAppID() {
            return appID;
        }

        public String getProjectName() {
            return projectName;
        }

        public void setProjectName(String projectName) {
            this.projectName = projectName;
        }

        public String getAppName() {
            return appName;
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }

        public void setIamDomain(String iamDomain) {
            this.iamDomain = iamDomain;
        }

        public String getIamDomain() {
            if (TextUtils.isEmpty(iamDomain)) {
                return DOMAIN_NORMAL;
            }
            return iamDomain;
        }

        @Override
        public String toString() {
            // Lists only these five fields; user name, password, IAM token, project ID and GPU
            // token are left out.
            return "CVRParameter{"
                + ", serviceDomain='"
                + serviceDomain
                + '\''
                + ", appID='"
                + appID
                + '\''
                + ", projectName='"
                + projectName
                + '\''
                + ", appName='"
                + appName
                + '\''
                + ", gpuIp='"
                + gpuIp
                + '\''
                + '}';
        }

        public void setPort(int port) {
            this.port = port;
        }

        public int getPort() {
            return port;
        }

        /**
         * Set time limit.
         * @param timeLimit time limit, negative values are rejected and values above 150 are clamped
         */
        public void setTimeLimit(int timeLimit) {
            // A negative value is reported through the error callback, if one is set, and the
            // previous limit is kept.
            if (timeLimit < 0) {
                if (getErrCallback() != null) {
                    getErrCallback().onErrMessage(ERROR_INPUT_INVALID,
                        "TimeLimit value is invalid.");
                }
                return;
            }
            // Values above 150 are clamped, so 200 becomes 150; 0 through 150 are stored
            // unchanged.
            if (timeLimit > 150) {
                timeLimit = 150;
            }
            this.timeLimit = timeLimit;
        }

        public int getTimeLimit() {
            return timeLimit;
        }

        public String getGpuIp() {
            return gpuIp;
        }

        public void setGpuIp(String gpuIp) {
            this.gpuIp = gpuIp;
        }

        public String getGpuToken() {
            return gpuToken;
        }

        public void setGpuToken(String gpuToken) {
            this.gpuToken = gpuToken;
        }

        public String[] getLocation() {
            return location;
        }

        public void setLocation(String[] location) {
            this.location = location;
        }

        /**
         * Get SN.
         * @param context Activity context
         * @return SN
         */
        public String getDeviceID(Context context) {
            // An empty string marks failure for both a null context and a missing permission, so
            // callers cannot tell them apart from the result alone.
            if (context == null) {
                if (getErrCallback() != null) {
                    getErrCallback().onErrMessage(ERROR_INPUT_INVALID,
                        "Context value is null.");
                }
                return "";
            }
            for (int i = 0; i < permissions.length; i++) {
                if (ActivityCompat.checkSelfPermission(context, permissions[i])
                    != PackageManager.PERMISSION_GRANTED) {
                    if (getErrCallback() != null) {
                        getErrCallback()
                            .onErrMessage(ERROR_PER_DENIED,
                                context.getString(R.string.cvr_err_perdenied));
                    }
                    return "";
                }
            }
            // Reached only when every listed permission is granted.
            return SerialNumberManager.getSerialNumber(context);
        }

        /**
         * Get device brand name.
         * @return devices brand name
         */
        public String getBrand() {
            return HttpsController.getDeviceName();
        }

        /**
         * Get device protocolType.
         * @return Device protocolType
         */
        public String getProtocolType() {
            return "webrtc";
        }

        /**
         * Get device type.
         * @return "mobile" is general device; "ideahub" is IdeaHub
         *     device.
         */
        public String getDeviceType() {
            // Matching is by substring of the lowercased model, so a key may appear anywhere in
            // it: "IdeaHub Pro" contains "ideahub".
            final String model = Build.MODEL.toLowerCase();
            Log.d(TAG, "model of this device is " + model);
            for (String strKey : MODELS_OF_IDEA_HUB) {
                if (model.contains(strKey)) {
                    return "ideahub";
                }
            }
            return "mobile";
        }

        /**
         * Set application user.
         * @param applicationUser application user
         */
        public void setApplicationUser(String applicationUser) {
            this.applicationUser = applicationUser;
        }

        public String getApplicationUser() {
            return applicationUser;
        }

        /**
         * Set app arguments.
         * @param appLaunchArgs app launch arguments
         */
        public void setAppLaunchArgs(String appLaunchArgs) {
            this.appLaunchArgs = appLaunchArgs;
        }

        public String getAppLaunchArgs() {
            return appLaunchArgs;
        }

        /**
         * set gpu ip type.
         * @param gpuIpType empty/public/private,
         * if empty, default value is public
         */
        public void setGpuIpType(String gpuIpType) {
            this.gpuIpType = gpuIpType;
        }

        /**
         * get gpu ip type.
         * @return gpuIpType
         */
        public String getGpuIpType() {
            // A null or empty type reads as "public", so callers never see an empty value.
            if (TextUtils.isEmpty(gpuIpType)) {
                return "public";
            }
            return gpuIpType;
        }

        /**
         * All three controls default to visible when this is never called.
         */
        public void setVisibility(boolean bRestartVisible, boolean bPlayVisible,
            boolean bKeyboardVisible) {
            this.bRestartVisible = bRestartVisible;
            this.bPlayVisible = bPlayVisible;
            this.bKeyboardVisible = bKeyboardVisible;
        }

        public boolean isKeyboardVisible() { return bKeyboardVisible; }

        public boolean isPlayVisible() { return bPlayVisible; }

        public boolean isRestartVisible() { return bRestartVisible; }
    }
}
