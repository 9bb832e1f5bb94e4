package com.huawei.cloudapp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.UUID;

/**
 * 获取或生成唯一序列号。
 * <ol>
 * <li>获取序列号。首先读取外部存储（sdcard）中的序列号文件，有直接返回。</li>
 * <li>没有生成一个新的序列号并保存到外部存储（sdcard）和SharedPrefermences，返回序列号。</li>
 * </ol>
 */
public class SerialNumberManager {
    /**
     * Shared by all calls and reassigned on every read and save.
     */
    private static String saveDir;
    private static final String TAG = SerialNumberManager.class.getName();

    /**
     * Get Serial Number. If null, generate new serial number.
     *
     * @param context
     * @return Serial Number.
     */
    public static String getSerialNumber(Context context) {
        // Read from external storage file.
        String serialNum = readSerialNumberFile(context);

        Log.d(TAG, "getSerialNumbyFile gen: " + serialNum);
        // 36 is the length of UUID.toString(), e.g. "xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx". An
        // empty, truncated or longer file value is replaced with a fresh UUID.
        if (serialNum != null && serialNum.length() == 36) {
            return serialNum;
        }
        // If previous step is null, generate new serial number.
        serialNum = UUID.randomUUID().toString();
        Log.d(TAG, "serialNumber gen: " + serialNum);
        // Save serial Number to shared pref and external storage file.
        saveSerialNumber(context, serialNum);
        Log.d(TAG, "serialNum:" + serialNum);
        return serialNum;
    }

    /**
     * read from external storage file
     *
     * @return Serial Number. If read file failed or not found, return null.
     */
    private static String readSerialNumberFile(Context cx) {
        Log.d(TAG, "getSerialNumbyFile() called with: " + "cx = [" + cx + "]");
        String serialNumber = null;
        // When external storage is not mounted this returns null, so every call to getSerialNumber
        // produces a new number.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String sdCardDir = Environment.getExternalStorageDirectory() + "/";
            saveDir = sdCardDir + "cloudvr";
            File file = new File(saveDir + "/" + "sn");
            if (!file.exists()) return null;
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(file));
                // Only the first line is read. An empty file yields null.
                serialNumber = br.readLine();
            } catch (FileNotFoundException e) {
                // return what has been read so far
            } catch (IOException e) {
                // return what has been read so far
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        Log.e(TAG, "exception", e);
                    }
                }
            }

        }
        return serialNumber;
    }

    /**
     * save the serial number to shared pref.
     * and save to external storage file
     *
     * @param serialNum
     * @return if save successfully returns true, else returns false;.
     */
    private static boolean saveSerialNumber(Context cx, String serialNum) {
        Log.d(TAG, "setSerialNumber() called with: " + "cx = [" + cx + "], serialNum = [" + serialNum + "]");
        // The preference is written before the value is validated and whatever happens to the
        // file. This class never reads it back.
        SharedPreferences sharedPref = cx.getSharedPreferences(SerialNumberManager.class.getName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("serialnum", serialNum);
        // commit() writes synchronously on the calling thread.
        editor.commit();
        boolean isWriteFileSuccess = false;
        if (serialNum == null || "".equals(serialNum) || 36 != serialNum.length()) return false;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String sdCardDir = Environment.getExternalStorageDirectory() + "/";
            saveDir = sdCardDir + "cloudvr";

            if (!createDirectory(saveDir)) {
                Log.i(TAG, "build path failed：" + saveDir);
                return false;
            }
            // An existing "sn" file is deleted and recreated before writing.
            boolean isCreateSuccess = createFile(saveDir, "sn");
            if (!isCreateSuccess) {
                Log.i(TAG, "创建文件失败");
                return false;
            }
            FileWriter fw = null;
            try {
                fw = new FileWriter(saveDir + "/" + "sn");
                fw.write(serialNum);
                fw.close();
                isWriteFileSuccess = true;
            } catch (IOException e) {
                Log.e(TAG, "exception", e);
            } finally {
                if (fw != null) {
                    try {
                        fw.close();
                    } catch (IOException e) {
                        Log.e(TAG, "exception", e);
                    }
                }
            }

        } else {
            Log.i(TAG, "ExportToCSV: SD card not mounted.");
        }

        // getSerialNumber ignores this result. If the file write fails, the next call generates a
        // different number.
        return isWriteFileSuccess;
    }


    private static boolean createDirectory(String filePath) {
        File destDir = new File(filePath);
        if (!destDir.exists()) {
            boolean result = destDir.mkdirs();
            if (!result) {
                return false;
            }
        }
        return true;
    }

    /**
     * 创建新文件名为mFileName的文件
     *
     * @param mSavePath 文件要存储的文件夹路径
     * @param mFileName 文件名
     * @return 返回是否文件创建成功
     */
    private static boolean createFile(String mSavePath, String mFileName) {
        // The results of delete() and createNewFile() are not checked, so true only means no
        // IOException was thrown.
        boolean isSuccess = false;
        File file = null;
        try {
            file = new File(mSavePath, mFileName);
            if (!file.exists()) {
                file.createNewFile();
                isSuccess = true;
            } else {
                file.delete();
                file.createNewFile();
                isSuccess = true;
            }
        } catch (IOException e) {
            Log.i(TAG, "创建文件失败");
        } finally {
            // Any other failure is swallowed; the result so far is returned.
            return isSuccess;
        }
    }
}
