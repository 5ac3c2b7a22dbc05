/*
 * Acts as an abstract base activity that starts the Unity Ads SDK in onCreate, using a game id and
 * a test-mode flag taken from resources. Once the SDK is initialized it loads the "video"
 * placement. Each load result is stored as a boolean keyed by placement id in SettingsHelper, and
 * LoadingAdsActivity reads and clears these flags. To show an interstitial, the hidden-ads rules
 * are checked first. A placement already flagged as loaded opens LoadingAdsActivity at once;
 * otherwise the placement is loaded first and the activity opens only after that load succeeds.
 */
package puzzles.engine;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import com.photoeditor.games.puzzle.animals.R;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.wisesharksoftware.util.SettingsHelper;

public abstract class UnityAdsActivity extends AppCompatActivity implements IUnityAdsInitializationListener {
    /**
     * Subclasses set this flag; only displayInterstitialAd honors it, and
     * displayInterstitialAdWithoutBlock ignores it.
     */
    protected boolean adsBlocked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize the Ads SDK
        UnityAds.initialize(this, getString(R.string.adUnityGameId), getResources().getBoolean(R.bool.test_unity_ads), this);
    }


    /**
     * Loading waits for SDK initialization, so no placement flag becomes true before then.
     */
    @Override
    public void onInitializationComplete() {
        // Load an ad
        loadAds();
    }

    @Override
    public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
        // Ads initialization errors are not handled
    }

    private void loadAds() {
        IUnityAdsLoadListener loadListener = new IUnityAdsLoadListener() {
            @Override
            public void onUnityAdsAdLoaded(String placementId) {
                // A true flag here is what LoadingAdsActivity requires before it shows this
                // placement.
                SettingsHelper.setBoolean(UnityAdsActivity.this, placementId, true);
            }

            @Override
            public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
                // Load failed
                SettingsHelper.setBoolean(UnityAdsActivity.this, placementId, false);
            }
        };

        // The flag is cleared before the load, so a true stored in an earlier run is not trusted
        // while this load is still pending.
        SettingsHelper.setBoolean(this, "video", false);

        UnityAds.load("video", loadListener);
    }

    public static boolean isAdsHidden(Context ctx) {
        // When the show_ads resource is false, ads stay hidden whatever the package name or
        // purchases are.
        if (!ctx.getResources().getBoolean(R.bool.show_ads)) return true; //supported ads flag (disable ads)

        // Ads are also hidden when the package name contains "full" or when the "remove_ads" item
        // is recorded as purchased.
        return (ctx.getPackageName().contains("full")) ||
                isItemPurchased(ctx, "remove_ads"); //in full version ads are hidden by default
    }

    public static boolean isItemPurchased(Context ctx, String itemKey) {
        // Purchases are read from the same SettingsHelper store that holds the placement flags,
        // and an item never set counts as not purchased.
        return SettingsHelper.getBoolean(ctx, itemKey, false);
    }

    public void displayInterstitialAd(final String interstitialId) {
        try {
            // Any Throwable from the check or the launch is caught, so the caller sees no error.
            if (isAdsHidden(this) || adsBlocked)
                return;

            showLoadingAdsActivity(interstitialId);
        } catch (Throwable t) {

        }
    }

    public void displayInterstitialAdWithoutBlock(final String interstitialId) {
        try {
            if (isAdsHidden(this))
                return;

            showLoadingAdsActivity(interstitialId);
        } catch (Throwable t) {

        }
    }

    private void showLoadingAdsActivity(final String interstitialId) {
        // LoadingAdsActivity opens only for a placement whose load has succeeded, either earlier
        // or in this fresh load. When the fresh load fails, nothing opens.
        if (SettingsHelper.getBoolean(this, interstitialId, false)) {
            Intent i = new Intent(this, LoadingAdsActivity.class);
            i.putExtra("interstitialId", interstitialId);
            startActivity(i);
        } else {
            UnityAds.load(interstitialId, new IUnityAdsLoadListener() {
                @Override
                public void onUnityAdsAdLoaded(String placementId) {
                    SettingsHelper.setBoolean(UnityAdsActivity.this, placementId, true);
                    Intent i = new Intent(UnityAdsActivity.this, LoadingAdsActivity.class);
                    // The intent carries the placementId from the callback.
                    i.putExtra("interstitialId", placementId);
                    startActivity(i);
                }

                @Override
                public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
                    // Load failed
                    SettingsHelper.setBoolean(UnityAdsActivity.this, placementId, false);
                }
            });
        }
    }

    protected void unlockLevelByPlacementId(String placementId){
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // The flag goes into the default shared preferences, not through SettingsHelper, and
        // commit writes it before the method returns.
        edit.putBoolean(placementId, true);
        edit.commit();
    }

    protected abstract void finishUnityAds(String placementId, UnityAds.UnityAdsShowCompletionState state);


    private IUnityAdsShowListener showListener =  new IUnityAdsShowListener() {
        @Override
        public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
            // Show failures are not handled
        }

        @Override
        public void onUnityAdsShowStart(String placementId) {
        }

        @Override
        public void onUnityAdsShowClick(String placementId) {
        }

        @Override
        public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
            finishUnityAds(placementId, state);
        }
    };

}
