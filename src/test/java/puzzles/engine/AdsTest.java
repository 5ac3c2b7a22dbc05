/*
 * Robolectric tests of the interstitial flow. A gallery screen initializes the ads SDK, records
 * preloaded placements as settings flags, and opens LoadingAdsActivity with an interstitialId
 * extra. The loading screen finishes with result 100 when no ad is loaded, 101 when the SDK isn't
 * initialized, and 102 after showing a loaded ad. Before each test, the SDK's static initialized
 * flag is reset by reflection and a fresh gallery is built.
 */
package puzzles.engine;

import android.content.Intent;

import com.unity3d.ads.UnityAds;
import com.wisesharksoftware.util.SettingsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private GalleryActivity gallery;

    /**
     * Writes the SDK class's private static boolean field; the owner is null because the field is
     * static.
     */
    private static void setSdkInitialized(boolean value) throws Exception {
        Field initialized = UnityAds.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.setBoolean(null, value);
    }

    @Before
    public void startGallery() throws Exception {
        // the SDK's state outlives a test
        setSdkInitialized(false);
        // setup drives the gallery through create, start and resume, and idling the main looper
        // then runs its queued work before any assertion.
        gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Pops the next started activity, so each call sees only new starts. Null means nothing
     * started; otherwise the activity must be the loading screen, and its placement extra is
     * returned.
     */
    private String openedPlacement() {
        Intent next = shadowOf(gallery).getNextStartedActivity();
        if (next == null) return null;
        assertEquals(LoadingAdsActivity.class.getName(), next.getComponent().getClassName());
        return next.getStringExtra("interstitialId");
    }

    @Test
    public void aScreenInitializesTheSdkAndPreloadsVideo() {
        assertTrue(UnityAds.isInitialized());
        assertTrue(SettingsHelper.getBoolean(gallery, "video", false));
    }

    @Test
    public void anInterstitialOpensTheLoadingScreenUnlessHiddenOrBlocked() {
        gallery.displayInterstitialAd("video");
        assertEquals("video", openedPlacement());

        // adsBlocked stops displayInterstitialAd but not the WithoutBlock variant, while the
        // stored remove_ads flag stops both.
        gallery.adsBlocked = true;
        gallery.displayInterstitialAd("video");
        assertNull(openedPlacement());
        gallery.displayInterstitialAdWithoutBlock("video");
        assertEquals("video", openedPlacement());

        SettingsHelper.setBoolean(gallery, "remove_ads", true);
        gallery.displayInterstitialAdWithoutBlock("video");
        assertNull(openedPlacement());
    }

    @Test
    public void anUnloadedPlacementOpensAfterItsLoad() {
        // The "level" placement isn't preloaded yet, so nothing opens until idling runs its load.
        // The screen then opens, and the "level" flag is set.
        gallery.displayInterstitialAd("level");
        assertNull(openedPlacement());

        shadowOf(getMainLooper()).idle();
        assertEquals("level", openedPlacement());
        assertTrue(SettingsHelper.getBoolean(gallery, "level", false));
    }

    /**
     * Starts the loading screen directly with a chosen placement extra, bypassing the gallery.
     */
    private LoadingAdsActivity loadingScreen(String interstitialId) {
        Intent intent = new Intent(gallery, LoadingAdsActivity.class).putExtra("interstitialId", interstitialId);
        return Robolectric.buildActivity(LoadingAdsActivity.class, intent).setup().get();
    }

    @Test
    public void theLoadingScreenShowsALoadedAdAfterThreeSeconds() {
        // With an empty id, the screen stays open, returns 102 after three seconds, and the
        // "video" flag is cleared, so that placement is the one shown.
        LoadingAdsActivity screen = loadingScreen("");
        assertFalse(screen.isFinishing());

        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(102, shadowOf(screen).getResultCode());
        assertFalse(SettingsHelper.getBoolean(gallery, "video", true));
    }

    @Test
    public void theLoadingScreenReturnsAtOnceWithoutAnAdAndFailsWithoutTheSdk() throws Exception {
        // With the flag false, the screen finishes during setup with 100. With the flag true but
        // the SDK reset, it waits the three seconds and then returns 101.
        SettingsHelper.setBoolean(gallery, "video", false);
        LoadingAdsActivity screen = loadingScreen("video");
        assertTrue(screen.isFinishing());
        assertEquals(100, shadowOf(screen).getResultCode());

        SettingsHelper.setBoolean(gallery, "video", true);
        setSdkInitialized(false);
        screen = loadingScreen("video");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(101, shadowOf(screen).getResultCode());
    }
}
