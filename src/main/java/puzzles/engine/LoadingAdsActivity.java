/*
 * Shows a full-screen loading screen, waits 3 seconds and then shows the interstitial placement
 * named in the launching intent. A placement is shown only if its SettingsHelper flag, which
 * UnityAdsActivity sets on a successful load, is true. Without that flag the activity finishes at
 * once with result 100. A failed show, or an SDK that is not initialized, ends with 101, and a
 * completed show ends with 102. A failed or completed show also clears the placement's flag, so it
 * is not shown again until another load succeeds.
 */
package puzzles.engine;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.photoeditor.games.puzzle.animals.R;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;
import com.wisesharksoftware.util.SettingsHelper;

/**
 * LoadingAdsActivity is a container for showing of Unity Ads.
 */
public class LoadingAdsActivity extends AppCompatActivity {

    private String interstitialId;
    /**
     * This guard keeps showAd to one run per activity.
     */
    private boolean showAttempted = false;
    /**
     * The handler is bound to the main looper so showAd runs on the UI thread, and onDestroy
     * clears its pending tasks.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private TextView tvAppear;

    private final IUnityAdsShowListener showListener = new IUnityAdsShowListener() {
        @Override
        public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
            // Show was failed for some reason. Mark ads for not showing in other screens and finish activity.
            setResult(101);
            // The flag cleared is the one for the placementId the SDK reports, not necessarily
            // interstitialId.
            SettingsHelper.setBoolean(LoadingAdsActivity.this, placementId, false);
            finish();
        }

        @Override
        public void onUnityAdsShowStart(String placementId) {
            // Ad was started
        }

        @Override
        public void onUnityAdsShowClick(String placementId) {
            // The ad was clicked
        }

        @Override
        public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
            SettingsHelper.setBoolean(LoadingAdsActivity.this, placementId, false);
            setResult(102);
            finish();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);


        setContentView(R.layout.loading_screen);
        View loadingView = findViewById(R.id.splash_loading);
        tvAppear = findViewById(R.id.tvAppear);

        // The animation is looked up by name. getIdentifier returns 0 when no such resource
        // exists, and then no animation runs.
        final int animRes = getResources().getIdentifier("progress_anim", "anim", getPackageName());
        if (animRes != 0 && loadingView != null) {
            Animation an = AnimationUtils.loadAnimation(this, animRes);
            an.setDuration(800);
            loadingView.startAnimation(an);
        }

        Intent intent = getIntent();
        if (intent != null) {
            interstitialId = intent.getStringExtra("interstitialId");
        }
        // A missing or empty extra falls back to "video", the placement that UnityAdsActivity
        // loads after the SDK starts.
        if (interstitialId == null || interstitialId.isEmpty()) {
            interstitialId = "video";
        }

        // This check happens before the delay, so an unloaded placement closes the screen with no
        // wait.
        if (!SettingsHelper.getBoolean(this, interstitialId, false)) {
            setResult(100);
            finish();
            return;
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showAd();
            }
        }, 3000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving before the 3 s are up drops the pending show.
        handler.removeCallbacksAndMessages(null);
    }

    private void showAd() {
        if (showAttempted) return;
        showAttempted = true;

        // Without an initialized SDK, no show is tried and the result is 101.
        if (!UnityAds.isInitialized()) {
            setResult(101);
            finish();
            return;
        }

        UnityAds.show(this, interstitialId, new UnityAdsShowOptions(), showListener);
    }



}
