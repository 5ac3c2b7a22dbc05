// A stand-in for the Unity Ads SDK, which no registry here serves and whose ad service can't be
// reached: it shows no ads, and answers with callbacks on the main thread as the SDK does.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UnityAds {
    public enum UnityAdsInitializationError { INTERNAL_ERROR, INVALID_ARGUMENT, AD_BLOCKER_DETECTED }
    public enum UnityAdsLoadError { INITIALIZE_FAILED, INTERNAL_ERROR, INVALID_ARGUMENT, NO_FILL, TIMEOUT }
    public enum UnityAdsShowError { NOT_INITIALIZED, NOT_READY, VIDEO_PLAYER_ERROR, INVALID_ARGUMENT, NO_CONNECTION, ALREADY_SHOWING, INTERNAL_ERROR }
    public enum UnityAdsShowCompletionState { SKIPPED, COMPLETED }

    private static final Handler main = new Handler(Looper.getMainLooper());
    private static boolean initialized = false;

    private UnityAds() { }

    public static void initialize(Context context, String gameId, boolean testMode,
                                  final IUnityAdsInitializationListener listener) {
        main.post(new Runnable() {
            @Override
            public void run() {
                // Initialization always succeeds here, whatever gameId and testMode are, unlike
                // the SDK, which can report onInitializationFailed.
                initialized = true;
                if (listener != null) listener.onInitializationComplete();
            }
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void load(final String placementId, final IUnityAdsLoadListener listener) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (initialized) {
                    listener.onUnityAdsAdLoaded(placementId);
                } else {
                    listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INITIALIZE_FAILED, "not initialized");
                }
            }
        });
    }

    public static void show(Activity activity, final String placementId, UnityAdsShowOptions options,
                            final IUnityAdsShowListener listener) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!initialized) {
                    listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_INITIALIZED, "not initialized");
                    return;
                }
                listener.onUnityAdsShowStart(placementId);
                // Completion follows start at once with no ad played, while the SDK reports it
                // only when a shown ad ends.
                listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED);
            }
        });
    }
}
