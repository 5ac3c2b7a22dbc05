/*
 * Runs one jigsaw round. It reads the round settings from the launching intent and shows
 * cardsNumber × cardsNumber piece images that fly from their grid cells to random spots along the
 * screen borders, while LoadTask loads the puzzle into PuzzleView in the background. The scatter
 * animations and the load race each other, and both call checkPuzzleReady; only once loadEnded is
 * true does it pass the landing points to PuzzleView and hide the animated piece views. When
 * PuzzleView calls puzzleReady, the finished picture becomes the background, the hint buttons hide
 * and a congratulation fade reveals save and share buttons. SaveTask renders the board and writes
 * a JPEG into the shared image store, optionally sending it on, one save at a time on a single
 * worker thread with results posted back to the main thread.
 */
package puzzles.engine;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.photoeditor.games.puzzle.animals.R;
import com.unity3d.ads.UnityAds;
import com.wisesharksoftware.util.AssetsUtils;
import com.wisesharksoftware.util.Dialogs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import puzzles.engine.utils.Settings;
import puzzles.engine.utils.Utils;

/**
 * Registered as PuzzleView's ready listener in onCreate, so PuzzleView can call puzzleReady on
 * this activity.
 */
public class PuzzleActivity extends UnityAdsActivity implements PuzzleView.OnPuzzleReady {
    public static final int REQUEST_BUTTON_SHARE = 100;
    public static final int REQUEST_BUTTON_SAVE = 101;

    /**
     * A static flag shared by every instance: onResume sets it true and onPause sets it false, so
     * the instance that last resumed or paused decides what isActive returns.
     */
    private static boolean active = false;
    public static boolean isActive() {
        return active;
    }
    public static void setActive(boolean _active) {
        active = _active;
    }

    protected PuzzleView puzzleView;

    /**
     * Round parameters copied from the launching intent in onCreate and handed unchanged to
     * LoadTask; the restart intent in the mix handler carries all of them except puzzleFilePath.
     */
    private int puzzleNumber = 1;
    private int variantNumber = -1;
    private String templateOffsets = null;
    private String puzzleFilePath = null;
    private int cardsNumber = 3;
    /**
     * One view per grid cell in row-major order; index i in pieces, points and sides always refers
     * to the same piece.
     */
    private List<ImageView> pieces = new ArrayList<>();
    /**
     * Landing spot of each piece as fractions of the parent's width and height, filled in grid
     * order and passed to PuzzleView.setPositions.
     */
    private List<PointF> points = new ArrayList<>();
    /**
     * Border each piece flies to: 1 top, 2 left, 3 right, 4 bottom, matching the cases that
     * compute the landing points.
     */
    private List<Integer> sides = new ArrayList<>();
    private View btnBack;
    private View btnMix;
    private View btnHint;
    private View hintContainer;
    private View btnHintPiece;
    private View hintPieceContainer;
    private View btnSave;
    private View btnShare;
    private View progressBar;

    /**
     * loadEnded turns true when LoadTask finishes and is never reset; loadStarted is true only
     * while a LoadTask is pending, which keeps onResume from starting a second one.
     */
    private boolean loadEnded = false;
    private boolean loadStarted = false;

    /**
     * Nothing happens here when the base activity reports that an ad placement finished.
     */
    @Override
    protected void finishUnityAds(String placementId, UnityAds.UnityAdsShowCompletionState state) { }

    /**
     * When true, back opens an exit dialog first. onBackPressed sets it back to true after every
     * press, so setting it false skips the dialog for one press only.
     */
    protected boolean isNeedDialogOnBackPressed = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_puzzle);

        Intent intent = getIntent();
        // A missing extra falls back to its default: variant -1, puzzle 1, and 1 piece per side
        // for cardsNumber.
        variantNumber = intent.getIntExtra("variantNumber", -1);
        templateOffsets = intent.getStringExtra("templateOffsets");
        puzzleNumber = intent.getIntExtra("puzzleNumber", 1);
        puzzleFilePath = intent.getStringExtra("puzzleFilePath");
        cardsNumber = intent.getIntExtra("cardsNumber", 1);

        btnBack = findViewById(R.id.btnBack);
        btnMix = findViewById(R.id.btnMix);
        btnHint = findViewById(R.id.btnHint);
        hintContainer = findViewById(R.id.hintContainer);
        btnHintPiece = findViewById(R.id.btnHintPiece);
        hintPieceContainer = findViewById(R.id.hintPieceContainer);
        btnSave = findViewById(R.id.btnSave);
        btnShare = findViewById(R.id.btnShare);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records through Settings that an interstitial should follow going back, then
                // takes the same path as the system back key, exit dialog included.
                Settings.setBoolean(PuzzleActivity.this, "show_interstitial_on_back", true);
                onBackPressed();
            }
        });

        btnMix.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The restart runs only after the user confirms in the dialog, and it relaunches
                // the game activity with the same puzzle, variant, offsets and grid size.
                Dialogs.showRestartDialog(PuzzleActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(PuzzleActivity.this, GamePuzzleActivity.class);
                        intent.putExtra("puzzleNumber", puzzleNumber);
                        intent.putExtra("variantNumber", variantNumber);
                        intent.putExtra("templateOffsets", templateOffsets);
                        intent.putExtra("cardsNumber", cardsNumber);
                        // Clearing the stored params and turning off isNeedSavePuzzles keeps
                        // onPause from writing the current arrangement back, so the relaunched
                        // round does not restore it.
                        PuzzleView.clearAllParams(PuzzleActivity.this, puzzleNumber, cardsNumber);
                        isNeedSavePuzzles = false;
                        startActivity(intent);
                        finish();
                    }
                });
            }
        });

        // Hint of picture
        btnHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press flips the grey picture drawn behind the board; onCreate supplies that
                // picture through setBgGrayImage.
                puzzleView.toggleBgGrayImageEnabled();
            }
        });

        // Hint of puzzle piece
        btnHintPiece.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                puzzleView.hintPuzzlePiece();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The SaveTask methods are called directly instead of through execute:
                // onPreExecute on the main thread, doInBackground on the single worker thread,
                // then onPostExecute posted back to the main looper. Any exception while starting,
                // such as the executor refusing work after shutdown, is swallowed without a
                // message.
                try {
                    final SaveTask task = new SaveTask(false);
                    task.onPreExecute();
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            task.doInBackground();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    task.onPostExecute(null);
                                }
                            });
                        }
                    });
                } catch (Throwable e) {

                }
            }
        });

        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Same flow as the save button, but needShare is true, so a send intent
                    // follows a successful save.
                    final SaveTask task = new SaveTask(true);
                    task.onPreExecute();
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            task.doInBackground();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    task.onPostExecute(null);
                                }
                            });
                        }
                    });
                } catch (Throwable e) {

                }
            }
        });

        // The thresholds add views so the list has cardsNumber squared entries for the common
        // sizes, for example 4 for 2, 4 + 5 = 9 for 3, 16 for 4 and 100 for 10.
        pieces.add((ImageView)findViewById(R.id.piece1));
        pieces.add((ImageView)findViewById(R.id.piece2));
        pieces.add((ImageView)findViewById(R.id.piece3));
        pieces.add((ImageView)findViewById(R.id.piece4));
        if (cardsNumber > 2) {
            pieces.add((ImageView)findViewById(R.id.piece5));
            pieces.add((ImageView)findViewById(R.id.piece6));
            pieces.add((ImageView)findViewById(R.id.piece7));
            pieces.add((ImageView)findViewById(R.id.piece8));
            pieces.add((ImageView)findViewById(R.id.piece9));
        }
        if (cardsNumber > 3) {
            pieces.add((ImageView)findViewById(R.id.piece10));
            pieces.add((ImageView)findViewById(R.id.piece11));
            pieces.add((ImageView)findViewById(R.id.piece12));
            pieces.add((ImageView)findViewById(R.id.piece13));
            pieces.add((ImageView)findViewById(R.id.piece14));
            pieces.add((ImageView)findViewById(R.id.piece15));
            pieces.add((ImageView)findViewById(R.id.piece16));
        }
        if (cardsNumber > 4) {
            pieces.add((ImageView)findViewById(R.id.piece17));
            pieces.add((ImageView)findViewById(R.id.piece18));
            pieces.add((ImageView)findViewById(R.id.piece19));
            pieces.add((ImageView)findViewById(R.id.piece20));
            pieces.add((ImageView)findViewById(R.id.piece21));
            pieces.add((ImageView)findViewById(R.id.piece22));
            pieces.add((ImageView)findViewById(R.id.piece23));
            pieces.add((ImageView)findViewById(R.id.piece24));
            pieces.add((ImageView)findViewById(R.id.piece25));
        }
        if (cardsNumber > 5) {
            pieces.add((ImageView)findViewById(R.id.piece26));
            pieces.add((ImageView)findViewById(R.id.piece27));
            pieces.add((ImageView)findViewById(R.id.piece28));
            pieces.add((ImageView)findViewById(R.id.piece29));
            pieces.add((ImageView)findViewById(R.id.piece30));
            pieces.add((ImageView)findViewById(R.id.piece31));
            pieces.add((ImageView)findViewById(R.id.piece32));
            pieces.add((ImageView)findViewById(R.id.piece33));
            pieces.add((ImageView)findViewById(R.id.piece34));
            pieces.add((ImageView)findViewById(R.id.piece35));
            pieces.add((ImageView)findViewById(R.id.piece36));
        }
        if (cardsNumber > 7) {
            pieces.add((ImageView)findViewById(R.id.piece37));
            pieces.add((ImageView)findViewById(R.id.piece38));
            pieces.add((ImageView)findViewById(R.id.piece39));
            pieces.add((ImageView)findViewById(R.id.piece40));
            pieces.add((ImageView)findViewById(R.id.piece41));
            pieces.add((ImageView)findViewById(R.id.piece42));
            pieces.add((ImageView)findViewById(R.id.piece43));
            pieces.add((ImageView)findViewById(R.id.piece44));
            pieces.add((ImageView)findViewById(R.id.piece45));
            pieces.add((ImageView)findViewById(R.id.piece46));
            pieces.add((ImageView)findViewById(R.id.piece47));
            pieces.add((ImageView)findViewById(R.id.piece48));
            pieces.add((ImageView)findViewById(R.id.piece49));
            pieces.add((ImageView)findViewById(R.id.piece50));
            pieces.add((ImageView)findViewById(R.id.piece51));
            pieces.add((ImageView)findViewById(R.id.piece52));
            pieces.add((ImageView)findViewById(R.id.piece53));
            pieces.add((ImageView)findViewById(R.id.piece54));
            pieces.add((ImageView)findViewById(R.id.piece55));
            pieces.add((ImageView)findViewById(R.id.piece56));
            pieces.add((ImageView)findViewById(R.id.piece57));
            pieces.add((ImageView)findViewById(R.id.piece58));
            pieces.add((ImageView)findViewById(R.id.piece59));
            pieces.add((ImageView)findViewById(R.id.piece60));
            pieces.add((ImageView)findViewById(R.id.piece61));
            pieces.add((ImageView)findViewById(R.id.piece62));
            pieces.add((ImageView)findViewById(R.id.piece63));
            pieces.add((ImageView)findViewById(R.id.piece64));
        }
        if (cardsNumber > 8) {
            pieces.add((ImageView)findViewById(R.id.piece65));
            pieces.add((ImageView)findViewById(R.id.piece66));
            pieces.add((ImageView)findViewById(R.id.piece67));
            pieces.add((ImageView)findViewById(R.id.piece68));
            pieces.add((ImageView)findViewById(R.id.piece69));
            pieces.add((ImageView)findViewById(R.id.piece70));
            pieces.add((ImageView)findViewById(R.id.piece71));
            pieces.add((ImageView)findViewById(R.id.piece72));
            pieces.add((ImageView)findViewById(R.id.piece73));
            pieces.add((ImageView)findViewById(R.id.piece74));
            pieces.add((ImageView)findViewById(R.id.piece75));
            pieces.add((ImageView)findViewById(R.id.piece76));
            pieces.add((ImageView)findViewById(R.id.piece77));
            pieces.add((ImageView)findViewById(R.id.piece78));
            pieces.add((ImageView)findViewById(R.id.piece79));
            pieces.add((ImageView)findViewById(R.id.piece80));
            pieces.add((ImageView)findViewById(R.id.piece81));
        }
        if (cardsNumber > 9) {
            pieces.add((ImageView)findViewById(R.id.piece82));
            pieces.add((ImageView)findViewById(R.id.piece83));
            pieces.add((ImageView)findViewById(R.id.piece84));
            pieces.add((ImageView)findViewById(R.id.piece85));
            pieces.add((ImageView)findViewById(R.id.piece86));
            pieces.add((ImageView)findViewById(R.id.piece87));
            pieces.add((ImageView)findViewById(R.id.piece88));
            pieces.add((ImageView)findViewById(R.id.piece89));
            pieces.add((ImageView)findViewById(R.id.piece90));
            pieces.add((ImageView)findViewById(R.id.piece91));
            pieces.add((ImageView)findViewById(R.id.piece92));
            pieces.add((ImageView)findViewById(R.id.piece93));
            pieces.add((ImageView)findViewById(R.id.piece94));
            pieces.add((ImageView)findViewById(R.id.piece95));
            pieces.add((ImageView)findViewById(R.id.piece96));
            pieces.add((ImageView)findViewById(R.id.piece97));
            pieces.add((ImageView)findViewById(R.id.piece98));
            pieces.add((ImageView)findViewById(R.id.piece99));
            pieces.add((ImageView)findViewById(R.id.piece100));
        }

        puzzleView = findViewById(R.id.puzzleView);
        puzzleView.setOnPuzzleReady(this);

        // Expects gray.png in the app's external files directory; decodeFile returns null when the
        // file is missing or unreadable.
        Bitmap grayImage = BitmapFactory.decodeFile(getExternalFilesDir(null).toString()+"/gray.png");
        puzzleView.setBgGrayImage(grayImage);

        progressBar = findViewById(R.id.progressBar);

        // Anim start process
        Random random = new Random();

        // The board is a square frame, screen height minus a border above and below, centered
        // horizontally. Example: height 1080, border 40 and width 1920 give frameSize 1000 and
        // leftOffset 460; with cardsNumber 4, pieceRatio is 0.43 and pieceSize is 430 px.
        float pieceRatio = 0.43f / cardsNumber * 4;
        float topOffset = getResources().getDimension(R.dimen.border_offset);
        float frameSize = getResources().getDisplayMetrics().heightPixels - (2 * topOffset);
        float leftOffset = (getResources().getDisplayMetrics().widthPixels - frameSize) / 2;
        float pieceSize = pieceRatio * frameSize;

        float pieceOffset = 0.20930232f * pieceSize; // Each piece is a little bigger (the piece itself is 0.79069767)

        // Offsets become fractions of the screen width or height so they can be mixed with the
        // RELATIVE_TO_PARENT values of the animations below.
        float pieceOffsetPercentX = pieceOffset / getResources().getDisplayMetrics().widthPixels;
        float pieceOffsetPercentY = (pieceOffset - topOffset) / getResources().getDisplayMetrics().heightPixels;
        float pieceOffsetMarginY = pieceOffset / getResources().getDisplayMetrics().heightPixels;

        // One square LayoutParams of pieceSize is shared by every piece view.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)pieceSize, (int)pieceSize);
        for (int i = 0; i < cardsNumber * cardsNumber; i++) {
            // Loads puzzle_1_1.png up to puzzle_1_N.png from the external files directory, with N
            // = cardsNumber squared; a missing file decodes to null and leaves that view empty.
            pieces.get(i).setImageBitmap(BitmapFactory.decodeFile(getExternalFilesDir(null).toString()+"/puzzle_1_"+(i + 1)+".png"));
        }

        int side1 = 0;
        int side2 = 0;
        int side3 = 0;
        int side4 = 0;

        // Each piece draws a random border and keeps drawing until it hits one that is still open.
        // The per-side cap spreads the pieces around the board.
        for (int i = 0; i < cardsNumber; i++) {
            for (int j = 0; j < cardsNumber; j++) {
                boolean found = false;
                while (!found) {
                    int r = random.nextInt(4) + 1;

                    // Max pieces per side
                    int maxDir;
                    // The cap per side is 2 for a 2×2 grid and 3 for a 3×3 grid. Larger grids get
                    // 35, so four sides hold up to 140 pieces, more than the 100 views.
                    if (cardsNumber == 2)
                        maxDir = 2;
                    else if (cardsNumber == 3)
                        maxDir = 3;
                    else
                        maxDir = 35;

                    boolean isOpenSide1 = r == 1 && side1 < maxDir;
                    boolean isOpenSide2 = r == 2 && side2 < maxDir;
                    boolean isOpenSide3 = r == 3 && side3 < maxDir;
                    boolean isOpenSide4 = r == 4 && side4 < maxDir;

                    // For small puzzle no pieces fall at top and bottom
                    if (cardsNumber == 2) {
                        isOpenSide1 = false;
                        isOpenSide4 = false;
                    }

                    // A closed side just means another draw. For cardsNumber 2 only r 2 and 3 can
                    // pass, each capped at 2, so the four pieces always split two left and two
                    // right.
                    if (isOpenSide1 || isOpenSide2 || isOpenSide3 || isOpenSide4) {
                        found = true;
                        sides.add(r);

                        if (r == 1)
                            side1++;
                        if (r == 2)
                            side2++;
                        if (r == 3)
                            side3++;
                        if (r == 4)
                            side4++;
                    }
                }
            }
        }

        // maxBottom keeps a piece's bottom edge on screen, e.g. 1 - 430/1080 ≈ 0.60. maxRight does
        // the same for the right edge, and maxTop is slightly negative, letting a top piece start
        // a little above the screen.
        float maxBottom = 1 - (pieceSize / getResources().getDisplayMetrics().heightPixels);
        float maxRight = 1 - ((pieceSize - pieceOffsetPercentX) / getResources().getDisplayMetrics().widthPixels);
        float maxTop = - pieceOffsetMarginY / getResources().getDisplayMetrics().heightPixels;

        float widthPixels = getResources().getDisplayMetrics().widthPixels;
        float heightPixels = getResources().getDisplayMetrics().heightPixels;

        // Padding of buttons
        float topBorderLeftOffset = getResources().getDimensionPixelSize(R.dimen.top_border_left_offset_for_buttons) / widthPixels;
        float topBorderRightOffset = getResources().getDimensionPixelSize(R.dimen.top_border_right_offset_for_buttons) / widthPixels;
        float leftBorderTopOffset = getResources().getDimensionPixelSize(R.dimen.left_border_top_offset_for_buttons) / heightPixels;
        float leftBorderBottomOffset = getResources().getDimensionPixelSize(R.dimen.left_border_bottom_offset_for_buttons) / heightPixels;
        float bottomBorderRightOffset = getResources().getDimensionPixelSize(R.dimen.bottom_border_right_offset_for_buttons) / widthPixels;
        float rightBorderTopOffset = getResources().getDimensionPixelSize(R.dimen.right_border_top_offset_for_buttons) / heightPixels;
        float rightBorderBottomOffset = getResources().getDimensionPixelSize(R.dimen.right_border_bottom_offset_for_buttons) / heightPixels;

        // idx walks the grid in the same row-major order used to fill sides and pieces, so
        // sides.get(idx) is this piece's border.
        int idx = 0;
        for (int i = 0; i < cardsNumber; i++) {
            for (int j = 0; j < cardsNumber; j++) {
                float toYDelta = 0;
                float toXDelta = 0;

                // Top and bottom pieces get a fixed y and a random x; left and right pieces get a
                // fixed x and a random y. Each random range is narrowed by the button padding for
                // that border, so pieces avoid the buttons along it.
                if (sides.get(idx) == 1) {
                    toYDelta = maxTop;
                    toXDelta = random.nextFloat() * (maxRight - topBorderRightOffset - topBorderLeftOffset) + topBorderLeftOffset;
                } else if (sides.get(idx) == 2) {
                    toXDelta = topBorderLeftOffset;
                    float min = maxTop + leftBorderTopOffset;
                    toYDelta = random.nextFloat() * (maxBottom - leftBorderBottomOffset - min) + min;
                } else if (sides.get(idx) == 3) {
                    toXDelta = maxRight;
                    float min = maxTop + rightBorderTopOffset;
                    toYDelta = random.nextFloat() * (maxBottom - rightBorderBottomOffset - min) + min;
                } else {
                    toYDelta = maxBottom;
                    toXDelta = random.nextFloat() * (maxRight - bottomBorderRightOffset - topBorderLeftOffset) + topBorderLeftOffset;
                }

                points.add(new PointF(toXDelta, toYDelta));

                // Starts at the piece's own grid cell: column j and row i step by frameSize /
                // cardsNumber, shifted back by the tab offset. Example: 460/1920 - 90/1920 +
                // 250/1920 ≈ 0.32 of the width for column 1.
                Animation anim = new TranslateAnimation(
                        Animation.RELATIVE_TO_PARENT, (leftOffset / widthPixels) - pieceOffsetPercentX + (j * (1 / (float)cardsNumber * frameSize) / widthPixels),
                        Animation.RELATIVE_TO_PARENT, toXDelta,
                        Animation.RELATIVE_TO_PARENT, -pieceOffsetPercentY + (i * (1 / (float)cardsNumber * frameSize) / heightPixels),
                        Animation.RELATIVE_TO_PARENT, toYDelta);

                // Pieces wait 1.5 s, then move for 1.5 s. With fillAfter false the view drops the
                // translation when the animation ends, so the final position is kept only by
                // PuzzleView through the points list.
                anim.setDuration(1500);
                anim.setStartOffset(1500);
                anim.setFillAfter(false);

                final int _idx = idx;
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // A piece becomes visible only when its animation starts; checkPuzzleReady
                        // removes the hardware layer again.
                        pieces.get(_idx).setVisibility(View.VISIBLE);
                        pieces.get(_idx).setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Every end retries the handoff. The first animation end after the load
                        // finished performs it, or LoadTask's own completion does if the load
                        // comes later.
                        checkPuzzleReady();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) { }
                });

                pieces.get(idx).setLayoutParams(layoutParams);
                pieces.get(idx).startAnimation(anim);
                idx++;
            }
        }

        // On a fresh activity loadEnded is still false here because loading starts in onResume, so
        // this call changes nothing then.
        checkPuzzleReady();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("AAA", "onResume PuzzleActivity");
        setActive(true);

        // Posting to puzzleView delays the load until the view has been laid out. The guard
        // prevents a second load while one is pending, but a resume after a load finished starts a
        // new one, since onPause unloads the images.
        puzzleView.post(new Runnable() {
            @Override
            public void run() {
                if (!loadStarted) {
                    task = new LoadTask(PuzzleActivity.this);
                    task.execute();
                }
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("AAA", "onPause PuzzleActivity");
        setActive(false);

        // Unloads PuzzleView's images on every pause; isNeedSavePuzzles decides whether the
        // current arrangement is saved first.
        puzzleView.unloadImages(isNeedSavePuzzles);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Saves already queued still finish; the worker thread ends after them.
        executor.shutdown();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The hardware back key records the same interstitial flag as the on-screen back
            // button before normal handling continues.
            Settings.setBoolean(PuzzleActivity.this, "show_interstitial_on_back", true);
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Does nothing until LoadTask has finished. After that it sets the landing points, marks
     * PuzzleView loaded and hides every animated piece view, and it repeats those same steps on
     * each later call.
     */
    public void checkPuzzleReady()
    {
        if (loadEnded) {
            puzzleView.setPositions(points);
            puzzleView.setLoaded(true);

            for (int i = 0; i < pieces.size(); i++) {
                pieces.get(i).setLayerType(View.LAYER_TYPE_NONE, null);
                pieces.get(i).setVisibility(View.GONE);
            }
        }
    }

    public void showCustomToast() {
        final View ivCongratulations = findViewById(R.id.ivCongratulations);
        final View ivShadow = findViewById(R.id.ivShadow);

        // Save and share become available only here, once the puzzle is reported ready.
        btnSave.setVisibility(View.VISIBLE);
        btnShare.setVisibility(View.VISIBLE);

        // The fade-in runs 800 ms from 0.1 to full alpha. fadeOut's start offset is added to
        // fadeIn's, which is zero here, so it waits 1500 ms before fading.
        final AlphaAnimation fadeIn = new AlphaAnimation(0.1f, 1);
        final AlphaAnimation fadeOut = new AlphaAnimation(1, 0.0f);

        fadeIn.setDuration(800);
        fadeIn.setFillAfter(true);
        fadeOut.setDuration(800);
        fadeOut.setFillAfter(true);
        fadeOut.setStartOffset(fadeIn.getStartOffset() + 1500);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Both views share the single fadeOut, which holds them fully visible for 1500 ms,
                // fades over 800 ms, and with fillAfter stays at zero alpha.
                ivCongratulations.setAnimation(fadeOut);
                ivShadow.setAnimation(fadeOut);
            }
        });

        ivCongratulations.clearAnimation();
        ivCongratulations.setAnimation(fadeIn);

        ivShadow.clearAnimation();
        ivShadow.setAnimation(fadeIn);
    }

    /**
     * Returns null when the asset cannot be opened or read, or when the bytes do not decode as an
     * image.
     */
    public static Bitmap getBitmapFromAsset(Context context, String fileName)
    {
        ByteArrayInputStream istr;
        Bitmap bitmap = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;

        AssetManager assetManager = context.getAssets();

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            // The asset stream is passed to AssetsUtils.copyFileSecurity with an in-memory buffer,
            // and whatever bytes end up in the buffer are decoded.
            AssetsUtils.copyFileSecurity(assetManager.open(fileName), buffer);

            byte[] bytesArray = buffer.toByteArray();

            istr = new ByteArrayInputStream(bytesArray);
            bitmap = BitmapFactory.decodeStream(istr, null, options);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Used on one thread after another: doInBackground fills bitmap on the worker thread, and
     * onPostExecute on the main thread encodes, stores and frees it. One instance serves one save.
     */
    public class SaveTask extends AsyncTask<Void, Integer, Void> {

        private Bitmap bitmap;

        boolean needShare;

        private Uri newImageUri;

        /**
         * Does nothing for a null uri. FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read
         * a content or FileProvider uri.
         */
        private void share(Uri imageUri) {
            if (imageUri != null) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                shareIntent
                        .setType("image/jpg");
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                startActivity(shareIntent);
            }
        }

        public SaveTask(boolean needShare) {
            this.needShare = needShare;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Any Throwable from rendering, out-of-memory errors included, leaves bitmap null,
                // which onPostExecute reports as an error.
                bitmap = puzzleView.saveDraw();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            return null;
        }

        /**
         * Frees the rendered bitmap if the task is cancelled before it is saved.
         */
        @Override
        protected void onCancelled() {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
                bitmap = null;
            }
            super.onCancelled();
        }

        /**
         * The JPEG encoding and the writes happen here on the main thread; only rendering ran in
         * the background. "Saved" also shows when sharing.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            if (bitmap == null) {
                Toast.makeText(PuzzleActivity.this, "Error saving image", Toast.LENGTH_SHORT).show();
                return;
            }

            try {
                // MediaStore's RELATIVE_PATH column exists only from Android 10 (API 29), so older
                // devices take the file-based path.
                if (Build.VERSION.SDK_INT >= 29) {
                    newImageUri = saveBitmapToMediaStore(bitmap);
                } else {
                    newImageUri = saveBitmapToMediaStoreLegacy(bitmap);
                }
                if (newImageUri != null) {
                    if (needShare) {
                        share(newImageUri);
                    }
                    Toast.makeText(PuzzleActivity.this, "Saved", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(PuzzleActivity.this, "Error saving image", Toast.LENGTH_SHORT).show();
                }
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(PuzzleActivity.this, "Error saving image", Toast.LENGTH_SHORT).show();
            } finally {
                // Runs on every path after the null check, so the bitmap is always recycled once a
                // save attempt finishes or fails.
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                    bitmap = null;
                }
            }
        }

        /**
         * Saves the bitmap as a JPEG into a new MediaStore record under the DCIM photo folder.
         */
        private Uri saveBitmapToMediaStore(Bitmap bitmap) throws IOException {
            // Places the image in a folder under DCIM named by the photoFolder string resource,
            // with a date-based file name from Utils.
            String pathFolder = Environment.DIRECTORY_DCIM + File.separator + PuzzleActivity.this.getString(R.string.photoFolder);
            String fileName = Utils.getDateFileName() + ".jpg";
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, pathFolder);
            // Ask the MediaStore to create a new record for this image
            ContentResolver resolver = PuzzleActivity.this.getContentResolver();
            // A null uri means the record was not created, and the resulting IOException makes
            // onPostExecute show the error toast.
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("Failed to create new MediaStore record.");
            }
            // Finally write the image to the media store.

            OutputStream fos = resolver.openOutputStream(uri);
            // The empty record is deleted before failing, so no broken entry stays in the store.
            if (fos == null) {
                resolver.delete(uri,null,null);
                throw new IOException("Failed to get output stream.");
            }
            try {
                // JPEG quality 90; the stream is closed in finally even if compress or flush
                // throws.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.flush();
            } finally {
                fos.close();
            }
            return uri;
        }

        /**
         * Saves the bitmap to the app's external pictures directory and copies it into a new
         * MediaStore record; falls back to a FileProvider uri for the saved file.
         */
        private Uri saveBitmapToMediaStoreLegacy(Bitmap bitmap) throws IOException {
            // Writes to the app's own external pictures directory first; mkdirs makes sure the
            // directory exists.
            File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                    Utils.getDateFileName() + ".jpg");
            file.getParentFile().mkdirs();

            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();

            fos.close();

            // Add the image to the system gallery
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.MediaColumns.TITLE, file.getName());
            values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());

            // The record gets type and names but no file path, and the JPEG is copied into it
            // below.
            Uri resultUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (resultUri == null) {
                // If the store refuses the record, the saved file itself is shared through the
                // FileProvider authority built from the package name.
                resultUri = FileProvider.getUriForFile(PuzzleActivity.this,
                        PuzzleActivity.this.getApplicationContext().getPackageName() + ".genericfileprovider",
                        file);
            } else {
                try {
                    OutputStream out = getContentResolver().openOutputStream(resultUri);

                    // After the copy the app-private file is deleted, so the store's record holds
                    // the only copy.
                    if (out != null) {
                        Utils.copy(file, out);
                        out.close();
                    }
                    file.delete();
                } catch (Exception e) {
                    // Any failure during the copy falls back to the FileProvider uri of the
                    // app-private file.
                    resultUri = FileProvider.getUriForFile(PuzzleActivity.this,
                            PuzzleActivity.this.getApplicationContext().getPackageName() + ".genericfileprovider",
                            file);
                }
            }

            return resultUri;
        }
    }

    /**
     * Read by onPause to decide whether PuzzleView saves its arrangement; the restart action and
     * the dialog-free back path turn it off.
     */
    private boolean isNeedSavePuzzles = true;

    @Override
    public void onBackPressed() {
        // With the dialog, nothing happens unless the user confirms.
        if (isNeedDialogOnBackPressed) {
            Dialogs.showExitDialog(PuzzleActivity.this, new Runnable() {
                @Override
                public void run() {
                    // Confirming goes back without clearing params, so onPause still saves the
                    // arrangement for later.
                    PuzzleActivity.super.onBackPressed();
                }
            });
        } else {
            // Without the dialog, the stored params are cleared and onPause skips saving, so the
            // round is discarded.
            isNeedSavePuzzles = false;
            puzzleView.clearParams();
            super.onBackPressed();
        }

        isNeedDialogOnBackPressed = true;
    }

    /**
     * Guards puzzleReady so the finished state is shown only once per activity instance.
     */
    protected boolean ready = false;

    @Override
    public void puzzleReady() {
        if (!ready) {
            ready = true;
            // The finished picture comes from the asset sd/pictures/<puzzleNumber>.png; if it
            // cannot be decoded, null is passed on.
            Bitmap bitmap = getBitmapFromAsset(this, "sd/pictures/" + puzzleNumber + ".png");
            puzzleView.setBgFinishedImage(bitmap);

            hintContainer.setVisibility(View.INVISIBLE);
            hintPieceContainer.setVisibility(View.INVISIBLE);

            showCustomToast();
        }
    }

    /**
     * Holds the most recent LoadTask.
     */
    private LoadTask task = null;
    /**
     * A single worker thread, so save and share requests run one at a time in submission order.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Posts SaveTask results back to the main thread, where the views and toasts are used.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Loads the puzzle images into PuzzleView off the main thread through the standard AsyncTask
     * execute path, then reports completion on the main thread.
     */
    public class LoadTask extends AsyncTask<Void, Void, Void> {
        private Context context;

        public LoadTask(Context _context) {
            context = _context;

            // Set in the constructor, which runs on the main thread before execute, so onResume's
            // guard sees it immediately.
            loadStarted = true;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // PuzzleView receives every round parameter, including puzzleFilePath, which the
            // restart intent does not carry.
            puzzleView.loadImages(context, puzzleNumber, variantNumber, templateOffsets, puzzleFilePath, cardsNumber);

            return null;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Redraws the view with the loaded images before the handoff in checkPuzzleReady.
            puzzleView.invalidate();

            // From here on checkPuzzleReady acts; clearing loadStarted lets a later onResume start
            // a new load after onPause unloads the images.
            loadEnded = true;
            loadStarted = false;
            checkPuzzleReady();
        }
    }
}
