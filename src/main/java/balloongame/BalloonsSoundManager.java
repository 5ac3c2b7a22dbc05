package balloongame;

import android.content.Context;

import com.photoeditor.games.puzzle.animals.R;

import sage.sound.SoundManager;

public class BalloonsSoundManager extends SoundManager {

    public BalloonsSoundManager(Context context) {
        super(context, R.raw.bg_music, R.raw.balloon_pop, R.raw.piece_placed);
    }
}
