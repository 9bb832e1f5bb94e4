/*
 * Talks to a cloud platform over HTTPS. requestToken posts user, domain, password and project
 * names as JSON, then returns the token from the X-Subject-Token response header and the project
 * id from the body. fetchGpuInfo posts app and device details with that token in X-AUTH-TOKEN and
 * parses the GPU address and link token from the reply. Both build a JSON body, post it, then read
 * either the normal or the error stream depending on the status code. Error bodies become
 * ErrorResult objects handed to the caller's PlatformResultCallback, and ErrorResult maps known
 * codes to localized strings.
 */
package com.huawei.cloudapp.util;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.huawei.cloudapp.IntentCVR;
import com.huawei.cloudapp.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpsController {
    private static final String TAG = "HttpsController";

    /**
     * Returns parsed GpuInfo only on HTTP 200. It returns null when appId, deviceId or deviceName
     * is empty (no request is sent), on any other status, on URL or I/O errors, or when the
     * success body lacks required fields. On a non-200 status with an error body, the callback
     * receives the status and the parsed ErrorResult before null is returned, so the callback must
     * be non-null in that case. location must be non-null because buildLocationArray reads its
     * length.
     */
    public static GpuInfo fetchGpuInfo(
            String url, String appId, String deviceId, String deviceName, String token, String[] location, PlatformResultCallback platformResultCallback) {
        Log.d(TAG, "getGPUInfo() called with: url = [" + url + "], appId = [" + appId + "], deviceId = [" + deviceId + "], deviceBrand = [" + deviceName + "]");
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(deviceName)) {
            return null;
        }
        HttpsURLConnection conn;
        String parameterData = "";
        try {
            URL path = new URL(url);
            conn = (HttpsURLConnection) path.openConnection();
            // Redirects are not followed, so a 3xx reply lands in the non-200 branch below.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("X-AUTH-TOKEN", token);
            conn.setRequestProperty("accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");

            // Allows 15 s to connect and 60 s to read the response.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.connect();
            try {
                JSONObject obj = new JSONObject();
                obj.put("app_id", appId);
                obj.put("device_id", deviceId);
                obj.put("device_brand", deviceName);
                obj.put("location", buildLocationArray(location));
                obj.put("sandbox_enable", true);
                // Protocol and device type always come from the shared IntentCVR parameters.
                obj.put("protocol_type", IntentCVR.getCvrParameters().getProtocolType());
                obj.put("device_type", IntentCVR.getCvrParameters().getDeviceType());
                Log.d(TAG, "device type: " + IntentCVR.getCvrParameters().getDeviceType());
                // Optional fields are added only when non-empty, so the server sees them as absent
                // rather than as empty strings.
                if (!TextUtils.isEmpty(IntentCVR.getCvrParameters().getApplicationUser())) {
                    obj.put("application_user", IntentCVR.getCvrParameters().getApplicationUser());
                }
                if (!TextUtils.isEmpty(IntentCVR.getCvrParameters().getResolution())) {
                    obj.put("resolution", IntentCVR.getCvrParameters().getResolution());
                }
                if (!TextUtils.isEmpty(IntentCVR.getCvrParameters().getAppLaunchArgs())) {
                    obj.put("application_launch_args", IntentCVR.getCvrParameters().getAppLaunchArgs());
                }
                if (!TextUtils.isEmpty(IntentCVR.getCvrParameters().getGpuIpType())) {
                    obj.put("gpu_ip_type", IntentCVR.getCvrParameters().getGpuIpType());
                }
                parameterData = obj.toString();
                Log.d(TAG, "parameterData: " + parameterData);
            } catch (JSONException e) {
                Log.e(TAG, "getGPUInfo: erro", e);
            }
            OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
            out.write(parameterData);
            out.flush();
            out.close();
            // Reading the response code sends the request and waits for the status line.
            int responseCode = conn.getResponseCode();
            Log.d(TAG, "ResponseCode = " + responseCode);
            InputStream inputStream;
            String result;
            // Any status other than 200, including 201, counts as a failure here. When there is no
            // error stream, the callback is skipped.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                inputStream = conn.getErrorStream();
                if (inputStream != null) {
                    result = readStream(inputStream);
                    ErrorResult errorResult = parseErrorResult(result);
                    platformResultCallback.onResponse(responseCode, errorResult);
                }
                return null;
            }
            inputStream = conn.getInputStream();
            result = readStream(inputStream);
            return parseGpuInfo(result);
        } catch (MalformedURLException e) {
            Log.e(TAG, "getGPUInfo: MalformedURLException erro", e);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "getGPUInfo:UnsupportedEncodingException  erro", e);
        } catch (IOException e) {
            Log.e(TAG, "getGPUInfo: IOException erro", e);
        }
        return null;
    }

    /**
     * Builds the array by string concatenation. For {"a","b"} the loop yields ["a","b"," and
     * deleting the range [length-3, length-1) removes the trailing quote-comma pair but keeps the
     * final quote. Appending the bracket then gives ["a","b"]. An empty array short-circuits to []
     * because the delete would otherwise use a negative start index.
     */
    private static JSONArray buildLocationArray(String[] location) throws JSONException {
        if (location.length == 0) {
            return new JSONArray("[]");
        }
        StringBuilder jsonStringBuilder = new StringBuilder();
        jsonStringBuilder.append("[\"");
        for (String locationItem : location) {
            jsonStringBuilder.append(locationItem).append("\",\"");
        }
        jsonStringBuilder.delete(jsonStringBuilder.length() - 3, jsonStringBuilder.length() - 1);
        jsonStringBuilder.append("]");
        return new JSONArray(jsonStringBuilder.toString());
    }

    /**
     * gpu_ip and link_token are required, and protocol_secret is required whenever protocol_type
     * is present. A missing required field yields null rather than a partly filled object. Without
     * protocol_type the protocol defaults to udp, and port stays null when absent.
     */
    private static GpuInfo parseGpuInfo(String result) {
        JSONObject JsonObj = null;
        GpuInfo gpuInfo = new GpuInfo();
        try {
            JsonObj = new JSONObject(result);
            gpuInfo.ip = JsonObj.getString("gpu_ip");
            gpuInfo.linkToken = JsonObj.getString("link_token");
            if (JsonObj.has("protocol_type")) {
                gpuInfo.protocolType = JsonObj.getString("protocol_type");
                // Value unused; the lookup still fails the parse when the field is missing
                JsonObj.getString("protocol_secret");
            } else {
                gpuInfo.protocolType = "udp";
            }
            if (JsonObj.has("port")) {
                gpuInfo.port = JsonObj.getString("port");
            }
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            return null;
        }
        return gpuInfo;
    }

    /**
     * Never returns null. If the body isn't JSON or lacks either error_code or error_msg, both
     * fields stay null, because they are assigned only after both reads succeed.
     */
    private static ErrorResult parseErrorResult(String result) {
        JSONObject JsonObj = null;
        ErrorResult errorResult = new ErrorResult();
        try {
            JsonObj = new JSONObject(result);
            final String error_code = JsonObj.getString("error_code");
            final String error_msg = JsonObj.getString("error_msg");
            errorResult.code = error_code;
            errorResult.message = error_msg;
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
        }
        return errorResult;
    }

    /**
     * Avoids repeating the maker name, and the prefix test ignores case. Manufacturer Maker with
     * model Maker X1 gives Maker X1, and with model X1 it also gives Maker X1.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    /**
     * Returns a TokenResult that is never null. Its fields stay null when any input is empty (no
     * request is sent) or when the call fails early. On 200 or 201 the token comes from the
     * X-Subject-Token header and projectId comes from the body. On other statuses the error body's
     * error object is parsed and passed to the callback. Every exception, including JSON errors or
     * a missing header, is caught here and the partly filled result is returned.
     */
    public static TokenResult requestToken(
            String httpUrl, String userName, String domainName, String password, String projectName, PlatformResultCallback platformResultCallback) {
        Log.d(TAG, "getToken() called with: httpurl = [" + httpUrl + "]"
                + ",  projectName = [" + projectName + "]");
        HttpsURLConnection conn;
        TokenResult tokenResult = new TokenResult();
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(domainName) || TextUtils.isEmpty(password) || TextUtils.isEmpty(projectName)) {
            return tokenResult;
        }
        String parameterData = "";
        try {
            URL url = new URL(httpUrl);
            conn = (HttpsURLConnection) url.openConnection();
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.connect();
            // Body shape: {auth:{identity:{methods:[password], password:{user:{name, password,
            // domain:{name}}}}, scope:{project:{name}}}}.
            try {
                JSONObject obj = new JSONObject();
                JSONObject auth = new JSONObject();
                JSONObject Identity = new JSONObject();
                JSONObject scope = new JSONObject();
                JSONObject project = new JSONObject();
                JSONObject passWord = new JSONObject();
                JSONObject user = new JSONObject();
                JSONObject domainObj = new JSONObject();

                obj.put("auth", auth);
                auth.put("identity", Identity);
                auth.put("scope", scope);
                JSONArray methodArray = new JSONArray();
                methodArray.put("password");
                Identity.put("methods", methodArray);
                Identity.put("password", passWord);
                // password user
                passWord.put("user", user);
                user.put("name", userName);
                user.put("password", password);
                user.put("domain", domainObj);
                domainObj.put("name", domainName);
                // scope
                scope.put("project", project);
                project.put("name", projectName);
                parameterData = obj.toString();
            } catch (JSONException e) {
                Log.e(TAG, "getToken: erro", e);
            }
            OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
            out.write(parameterData);
            out.flush();
            out.close();
            InputStream inputStream;
            String result;
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK
                    || responseCode == HttpURLConnection.HTTP_CREATED) {
                Map<String, List<String>> map = conn.getHeaderFields();
                inputStream = conn.getInputStream();
                // If the header is missing, this lookup throws and the outer catch returns a
                // result with no token and no projectId.
                tokenResult.token = map.get("X-Subject-Token").get(0);
            } else {
                Log.i(TAG, "responseCode :" + responseCode);
                inputStream = conn.getErrorStream();
                if (inputStream != null) {
                    result = readStream(inputStream);
                    Log.i(TAG, "getToken failed: " + result);
                    // Expects {error:{code, message}}. A different shape throws into the outer
                    // catch, and the callback is then not called.
                    JSONObject obj = new JSONObject(result);
                    ErrorResult errorResult = new ErrorResult();
                    JSONObject error = (JSONObject) obj.get("error");
                    errorResult.code = error.getString("code");
                    errorResult.message = error.getString("message");
                    platformResultCallback.onResponse(responseCode, errorResult);
                }
                return tokenResult;
            }
            Log.d(TAG, "getToken: ContentLength" + conn.getContentLength());
            // Only reached on 200 or 201, with the token already set. A body without
            // token.project.id leaves projectId as an empty string.
            result = readStream(inputStream);
            tokenResult.projectId = parseProjectId(result);
        } catch (Exception e) {
            Log.e(TAG, "getToken: erro", e);
            Log.e(TAG, "exception", e);
        }
        return tokenResult;
    }

    /**
     * Joins lines with their line breaks dropped, decoding with the default charset. An I/O error
     * mid-read returns what was read so far. The stream is closed through the reader in every
     * case.
     */
    private static String readStream(InputStream inputStream) {
        InputStreamReader isr = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(isr);
        String line = "";
        StringBuilder rsb = new StringBuilder();
        try {
            while ((line = bufferedReader.readLine()) != null) {
                rsb.append(line);
            }
        } catch (IOException e) {
            Log.e(TAG, "exception", e);
        } finally {
            try {
                bufferedReader.close();
            } catch (IOException e) {
                Log.e(TAG, "exception", e);
            }
        }
        return rsb.toString();
    }

    /**
     * Reads token.project.id. Any JSON failure gives an empty string, never null.
     */
    private static String parseProjectId(String result) {
        JSONObject JsonObj = null;
        String id = "";
        try {
            JsonObj = new JSONObject(result);
            JSONObject token = JsonObj.getJSONObject("token");
            JSONObject project = token.getJSONObject("project");
            id = project.get("id").toString();
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
        }
        return id;
    }

    /**
     * Returns a TLS socket factory whose trust manager performs no checks on client or server
     * certificates and lists no accepted issuers. A setup failure from the security provider
     * becomes an AssertionError, so callers never receive null.
     */
    protected static SSLSocketFactory getTrustAllSocketFactory() {
        Log.d(TAG, "getDefaultSSLSocketFactory() called");
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{new X509TrustManager() {
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }

                public void checkClientTrusted(X509Certificate[] certs, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] certs, String authType) {
                }
            }}, null);
            return sslContext.getSocketFactory();
        } catch (GeneralSecurityException e) {
            Log.d(TAG, "getDefaultSSLSocketFactory() called e:" + e);
            throw new AssertionError();
        }
    }

    /**
     * Returns a verifier that returns true for every host name and session.
     */
    private static HostnameVerifier createAllowAllHostnameVerifier() {
        return new HostnameVerifier() {
            @Override
            public boolean verify(String hostName, SSLSession session) {
                return true;
            }
        };
    }

    /**
     * Called synchronously from fetchGpuInfo or requestToken, only when a failed response has an
     * error body that was read.
     */
    public interface PlatformResultCallback {
        void onResponse(int statusCode, ErrorResult errorResult);
    }

    /**
     * Filled by requestToken. toString prints the project id but leaves out the token value,
     * showing empty quotes in its place.
     */
    public static class TokenResult {
        public String token;
        public String projectId;

        @Override
        public String toString() {
            return "TokenResult{projectId='" + projectId + '\'' + ",token='" + '\'' + '}';
        }
    }

    /**
     * Filled by parseGpuInfo. port may be null and protocolType defaults to udp. toString omits
     * linkToken.
     */
    public static class GpuInfo {
        public String ip;
        public String port;
        public String protocolType;
        public String linkToken;

        @Override
        public String toString() {
            return "GpuInfo{" + "ip='" + ip + '\'' + ", protocol_type='" + protocolType + '\'' + ", port='" + port + '\'' + '}';
        }
    }

    /**
     * code and message come from error_code and error_msg in GPU replies, or from error.code and
     * error.message in token replies. Either may be null if parsing failed.
     */
    public static class ErrorResult {
        public String code;
        public String message;

        /**
         * Builds a fixed prefix, then the code, then the localized text. A null code prints as
         * null followed by an empty message.
         */
        public String getDisplayMessage(Context context) {
            return "连接错误: " + code + " " + getLocalizedMessage(context);
        }

        /**
         * The listed CVR codes and TOKEN_NULL map to string resources, and any other code falls
         * back to the server-sent message. A null context or null code yields an empty string.
         */
        public String getLocalizedMessage(Context context) {
            if (context == null || code == null) return "";
            StringBuilder msg;
            switch (code) {
                case "CVR.0001":
                    msg = new StringBuilder(context.getString(R.string.cvr_err_msg0001));
                    break;
                case "CVR.0005":
                    msg = new StringBuilder(context.getString(R.string.cvr_err_msg0005));
                    break;
                case "CVR.0010":
                    msg = new StringBuilder(context.getString(R.string.cvr_err_msg0010));
                    break;
                case "CVR.0012":
                    msg = new StringBuilder(context.getString(R.string.cvr_err_msg0012));
                    break;
                case "CVR.0013":
                    msg = new StringBuilder(context.getString(R.string.cvr_err_msg0013));
                    break;
                case "CVR.0014":
                    msg = new StringBuilder(context.getString(R.string.cvr_err_msg0014));
                    break;
                case "CVR.0016":
                    msg = new StringBuilder(context.getString(R.string.cvr_err_msg0016));
                    break;
                case "CVR.0030":
                    msg = new StringBuilder(context.getString(R.string.cvr_err_msg0030));
                    break;
                case "CVR.0036":
                    msg = new StringBuilder(context.getString(R.string.cvr_err_msg0036));
                    break;
                case "CVR.0040":
                    msg = new StringBuilder(context.getString(R.string.cvr_err_msg0040));
                    break;
                case "CVR.0041":
                    msg = new StringBuilder(context.getString(R.string.cvr_err_msg0041));
                    break;
                case "CVR.0060":
                    msg = new StringBuilder(context.getString(R.string.cvr_err_msg0060));
                    break;
                case "CVR.0194":
                    msg = new StringBuilder(context.getString(R.string.cvr_err_msg0194));
                    break;
                case "CVR.0195":
                    msg = new StringBuilder(context.getString(R.string.cvr_err_msg0195));
                    break;
                case "CVR.0196":
                    msg = new StringBuilder(context.getString(R.string.cvr_err_msg0196));
                    break;
                case "TOKEN_NULL":
                    msg = new StringBuilder(context.getString(R.string.cvr_err_iamnull));
                    break;
                default:
                    msg = new StringBuilder(message);
                    break;
            }
            return msg.toString();
        }
    }
}
