package puzzles.engine.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.concurrent.TimeUnit;

public class MarketingHelper {
    /**
     * Keeps the date of the first launch and logs how many days have passed since it.
     * @param tag optional, may be null
     * @return the days since the first launch
     */
    public static long reportRetention(Context context, String tag) {
        SharedPreferences prefs = context.getSharedPreferences("marketing", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long first = prefs.getLong("first_launch", 0);
        if (first == 0) {
            first = now;
            prefs.edit().putLong("first_launch", first).commit();
        }
        long days = TimeUnit.MILLISECONDS.toDays(now - first);
        Log.i("Retention", "day " + days + (tag == null ? "" : " " + tag));
        return days;
    }
}
