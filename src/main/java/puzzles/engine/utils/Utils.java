package puzzles.engine.utils;

import com.wisesharksoftware.util.AssetsUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {
    private static String lastDateName;
    private static int sameDateCount;

    /**
     * A file name from the current date and time; a second name within the same second gets a
     * counter, so two saves never clash.
     */
    public static synchronized String getDateFileName() {
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        sameDateCount = name.equals(lastDateName) ? sameDateCount + 1 : 0;
        lastDateName = name;
        return sameDateCount == 0 ? name : name + "_" + sameDateCount;
    }

    public static void copy(File file, OutputStream out) throws IOException {
        AssetsUtils.copyFileSecurity(new FileInputStream(file), out);
    }
}
