/*
 * Decides whether a key event came from a mouse. Events from unknown devices, from stylus devices,
 * or, on Android 10 and later, from built-in devices are rejected. Any other device counts only if
 * it reports every mouse source bit.
 */
package com.huawei.cloudapp.util;

import android.os.Build;
import android.view.InputDevice;
import android.view.KeyEvent;

public class InputDeviceUtil {
    public static final boolean isMouseEvent(KeyEvent event) {
        InputDevice device = InputDevice.getDevice(event.getDeviceId());
        if (device == null) {
            return false;
        }
        final boolean isStylus = ((device.getSources()
                & InputDevice.SOURCE_STYLUS)
                == InputDevice.SOURCE_STYLUS);

        if (isStylus) {
            return false;
        }

        // isExternal exists only from API 29, so older versions skip this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && !device.isExternal()) {
            return false;
        }

        return (InputDevice.SOURCE_MOUSE
                == (device.getSources() & InputDevice.SOURCE_MOUSE));
    }
}
