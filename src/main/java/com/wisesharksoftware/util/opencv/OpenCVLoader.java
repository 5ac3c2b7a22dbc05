package com.wisesharksoftware.util.opencv;

import android.util.Log;

public class OpenCVLoader {
    /**
     * Loads OpenCV's native library where the machine has it; never throws.
     * @return whether it was loaded
     */
    public static boolean initDebug() {
        try {
            System.loadLibrary("opencv_java4");
            return true;
        } catch (Throwable t) {
            Log.w("OpenCVLoader", "OpenCV is not loaded: " + t);
            return false;
        }
    }
}
