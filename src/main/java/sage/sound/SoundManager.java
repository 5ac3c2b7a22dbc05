/*
 * Plays looping background music through a MediaPlayer created on first use, and short effects
 * through a SoundPool keyed by resource id. Two on/off flags gate them; both are kept in the
 * "sound" SharedPreferences file and both default to on. Callers pause and resume the music around
 * screen visibility. The toggles flip a stored flag, and the music toggle also pauses or resumes
 * playback at once. Failures during creation or playback are swallowed, so a broken pool or player
 * only produces silence.
 */
package sage.sound;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.util.HashMap;
import java.util.Map;

/** Background music and short sounds; on/off choices persist. Failures stay silent. */
public class SoundManager {
    private static final String MUSIC = "music", SOUND = "sound";
    private final Context mContext;
    private final SharedPreferences mPrefs;
    private final int mMusicRes;
    /**
     * Maps each sound resource id to the sample id that load returns; playSound ignores resources
     * that are not registered here.
     */
    private final Map<Integer, Integer> mSoundIds = new HashMap<>();
    private SoundPool mPool;
    private MediaPlayer mPlayer;

    public SoundManager(Context context, int musicRes, int... soundRes) {
        mContext = context;
        mPrefs = context.getSharedPreferences("sound", Context.MODE_PRIVATE);
        mMusicRes = musicRes;
        try {
            // Any failure while building the pool or loading samples leaves mPool null, which
            // makes every later playSound return early.
            mPool = new SoundPool.Builder().setMaxStreams(4).build();
            for (int res : soundRes) {
                mSoundIds.put(res, mPool.load(context, res, 1));
            }
        } catch (Exception e) {
            mPool = null;
        }
    }

    public boolean getMusicStatus() {
        return mPrefs.getBoolean(MUSIC, true);
    }

    public boolean getSoundStatus() {
        return mPrefs.getBoolean(SOUND, true);
    }

    public void toggleMusicStatus() {
        boolean on = !getMusicStatus();
        mPrefs.edit().putBoolean(MUSIC, on).apply();
        if (on) {
            resumeBgMusic();
        } else {
            pauseBgMusic();
        }
    }

    public void toggleSoundStatus() {
        mPrefs.edit().putBoolean(SOUND, !getSoundStatus()).apply();
    }

    public void pauseBgMusic() {
        try {
            if (mPlayer != null && mPlayer.isPlaying()) {
                mPlayer.pause();
            }
        } catch (Exception e) {
        }
    }

    public void resumeBgMusic() {
        // Music stays stopped while its preference is off, so a resume never overrides a stored
        // off choice.
        if (!getMusicStatus()) {
            return;
        }
        try {
            // The player is created on the first resume with the preference on, set to loop, and
            // reused by later resumes.
            if (mPlayer == null) {
                MediaPlayer p = MediaPlayer.create(mContext, mMusicRes);
                p.setLooping(true);
                mPlayer = p;
            }
            mPlayer.start();
        } catch (Exception e) {
        }
    }

    public void playSound(int soundRes) {
        Integer id = mSoundIds.get(soundRes);
        // Returns silently when sounds are off, the pool failed, or the resource was not passed to
        // the constructor.
        if (!getSoundStatus() || mPool == null || id == null) {
            return;
        }
        try {
            // Plays at full volume on both channels, priority 0, no loop, at normal rate.
            mPool.play(id, 1f, 1f, 0, 0, 1f);
        } catch (Exception e) {
        }
    }
}
