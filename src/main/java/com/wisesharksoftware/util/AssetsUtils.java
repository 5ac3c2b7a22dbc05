package com.wisesharksoftware.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetsUtils {
    /**
     * Copies all bytes of in to out; in is closed even when copying fails, out is left open.
     */
    public static void copyFileSecurity(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
    }
}
