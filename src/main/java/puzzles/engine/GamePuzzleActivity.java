/*
 * Runs a puzzle screen that, once the puzzle is ready, either plays a short game over the puzzle
 * or goes straight to a congratulations dialog, and then leaves through the back-press path. The
 * OpenCV and native libraries load once, when the class loads. onCreate makes the sound manager at
 * once but builds the GameEngine only in a posted task, so mGameEngine stays null until that task
 * has run. Two flags shared across callbacks, gameStarted and stopped, keep the game start and the
 * final dialog to one each. Touches draw short-lived marker sprites drawn from a fixed pool; each
 * marker returns itself to the pool when the engine removes it.
 */
package puzzles.engine;

import android.media.AudioManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import balloongame.BalloonsSoundManager;
import balloongame.GameController;

import com.photoeditor.games.puzzle.animals.R;
import com.wisesharksoftware.util.Dialogs;
import com.wisesharksoftware.util.opencv.OpenCVLoader;

import java.util.ArrayList;
import java.util.List;

import puzzles.engine.utils.ExceptionHandler;
import puzzles.engine.utils.Settings;

import sage.BodyType;
import sage.GameEngine;
import sage.Sprite;
import sage.StandardGameView;
import sage.sound.SoundManager;

public class GamePuzzleActivity extends PuzzleActivity implements View.OnTouchListener {
	
	static{
		OpenCVLoader.initDebug();
		try {
			// Catching Error lets the class finish loading even when the native library is
			// missing; the failure is only printed and passed to ExceptionHandler.
			System.loadLibrary("processing");
		} catch (Error e) {
			e.printStackTrace();
			new ExceptionHandler(e, "LoadLibrary");
		}
	}

	/**
	 * This caps the markers on screen at once: with all 10 alive, any further touch still counts
	 * as handled but draws no marker.
	 */
	private static final int TOUCH_MARKER_POOL_SIZE = 10;
	private GameEngine mGameEngine;
	private SoundManager mSoundManager;
	private List<TouchMarker> mTouchMarkerPool = new ArrayList<>();
    private GameController gameController;
	/**
	 * puzzleReady may run more than once, and this flag makes only the first call start the game
	 * or show the dialog.
	 */
	private boolean gameStarted = false;

	private ImageView btnSound;
    private StandardGameView gameView;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// This must come before the button setup, because updateSoundButton at the end of onCreate
		// already reads the manager.
		mSoundManager = createSoundManager();

        gameView = findViewById(R.id.gameView);
		gameView.post(new Runnable() {
			
			@Override
			public void run() {
				mGameEngine = new GameEngine(GamePuzzleActivity.this, gameView, 4);
				mGameEngine.setSoundManager(mSoundManager);
				puzzleView.setGameEngine(mGameEngine);
			}
		});
		
		btnSound = findViewById(R.id.btnSound);
		btnSound.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Music and sound are toggled together, but the icon reflects only the music
				// status.
				mSoundManager.toggleMusicStatus();
				mSoundManager.toggleSoundStatus();
				
				updateSoundButton();
			}
		});
		
		updateSoundButton();
	}

	private void updateSoundButton() {
		if(mSoundManager.getMusicStatus()){
			btnSound.setImageResource(R.drawable.btn_volume);
		} else {
			btnSound.setImageResource(R.drawable.btn_volume_mute);
		}
	}
	
	/**
	 * This is a protected factory so a subclass can supply its own SoundManager; onCreate calls it
	 * once.
	 */
	protected SoundManager createSoundManager(){
		return new BalloonsSoundManager(getApplicationContext());
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		mSoundManager.pauseBgMusic();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		mSoundManager.resumeBgMusic();
	}
	
	@Override
	public void puzzleReady() {
		super.puzzleReady();
		
		if(!gameStarted){
			gameStarted = true;
			// This resource flag decides whether the game runs or the dialog shows right away.
			boolean hasAnimation = getResources().getBoolean(R.bool.show_balloons);
			if(hasAnimation){
				prepareAndStartGame();
			}
			else{
				Dialogs.showCongratulationsDialog(this, new Runnable() {
					
					@Override
					public void run() {
						// The flag and the stored setting are set before onBackPressed is called,
						// so both are in place when it runs.
						isNeedDialogOnBackPressed = false;
						Settings.setBoolean(GamePuzzleActivity.this, "show_interstitial_on_back", true);
						onBackPressed();
					}
				});
			}
		}
	}

	/**
	 * Set once the end sequence has begun, or after a failed start, so the congratulations dialog
	 * shows at most once from the game.
	 */
	private boolean stopped = false;
	
	private void prepareAndStartGame() {
		// the game engine is created only once the game view has been laid out
		if(mGameEngine == null) return;

		try {
			gameController = new GameController(mGameEngine);
			// The controller goes in with a second argument of 2, and touch markers use 0.
			gameController.addToGameEngine(mGameEngine, 2);
			
			gameController.setOnStopGame(new GameController.OnStopGame() {
				
				@Override
				public void onStop() {
                    // Whatever thread calls onStop, the view changes and the dialog run on the UI
                    // thread.
                    GamePuzzleActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The check and the set both happen on the UI thread, so repeated
                            // onStop calls lead to one dialog.
                            if(!stopped){
                                stopped = true;

                                mGameEngine.stopGame();
                                gameView.setVisibility(View.GONE);

                                // The dialog waits 100 ms after the game view is hidden.
                                gameView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Dialogs.showCongratulationsDialog(GamePuzzleActivity.this, new Runnable() {

                                            @Override
                                            public void run() {
                                                isNeedDialogOnBackPressed = false;
                                                Settings.setBoolean(GamePuzzleActivity.this, "show_interstitial_on_back", true);
                                                onBackPressed();
                                            }
                                        });
                                    }
                                }, 100);
                            }
                        }
                    });
				}
			});
			mGameEngine.startGame();

			gameView.setVisibility(View.VISIBLE);
            gameView.postInvalidate();
			
			// The pool is filled only here, after a successful start, and because gameStarted
			// blocks a second start, it is filled at most once.
			for(int i=0; i<TOUCH_MARKER_POOL_SIZE; i++){
				mTouchMarkerPool.add(new TouchMarker(mGameEngine));
			}

			// Touches are listened for only after the pool holds markers.
			findViewById(R.id.gameView).setOnTouchListener(this);
		} catch (Throwable e) {
			// A game that fails to start is logged and stopped, so its own end shows no second
			// dialog, and the congratulations dialog comes at once.
			new ExceptionHandler(e, "StartGame");
			stopped = true;
			mGameEngine.stopGame();
			gameView.setVisibility(View.GONE);
			Dialogs.showCongratulationsDialog(this, new Runnable() {
				@Override
				public void run() {
					isNeedDialogOnBackPressed = false;
					Settings.setBoolean(GamePuzzleActivity.this, "show_interstitial_on_back", true);
					onBackPressed();
				}
			});
		}
	}
	
	@Override
	public void onDestroy(){			
		super.onDestroy();
		
		if(mGameEngine != null){
			// The null check covers a destroy that happens before the posted task has created the
			// engine.
			mGameEngine.stopGame();
		}
	}
	
	public void resumeGame(){
		mGameEngine.resumeGame();
	}

	public void exitGame(){
		mGameEngine.stopGame();
	}

	@Override
	public synchronized boolean onTouch(View v, MotionEvent event) {
		if(event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN){
			if(!mTouchMarkerPool.isEmpty()){
				// Markers are taken from the front of the list and returned to the end of it by
				// onRemovedFromGameEngine.
				TouchMarker obj = mTouchMarkerPool.remove(0);
				obj.init(event);
				obj.addToGameEngine(mGameEngine, 0);
			}
			
			return true;
		}
		
		return false;
	}
	
	public class TouchMarker extends Sprite{
		private long mTotalMillis;
		
		public TouchMarker(GameEngine gameEngine) {
			super(gameEngine, R.drawable.touch_visual, BodyType.Circular);
		}
		
		@Override
		public void startGame(GameEngine engine) {}
		
		@Override
		public void onRemovedFromGameEngine() {
			super.onRemovedFromGameEngine();
			mTouchMarkerPool.add(this);
		}
		
		@Override
		public void onUpdate(long elapsedMillis, GameEngine engine) {
			mTotalMillis += elapsedMillis;
			// A marker goes on the first update where its time passes 200 ms. For example, with 16
			// ms frames, 12 updates give 192 ms and the 13th gives 208 ms.
			if(mTotalMillis > 200){
				engine.removeGameObject(this);
			}
		}
		
		public void init(MotionEvent event){
			// getActionIndex picks the finger that caused this event, so a POINTER_DOWN marks the
			// new finger rather than the first one.
			mX = event.getX(event.getActionIndex());
			mY = event.getY(event.getActionIndex());
			// Resetting the timer gives a recycled marker its full lifetime again.
			mTotalMillis = 0;
		}
	}

}
