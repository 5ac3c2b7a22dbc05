package puzzles.engine;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.photoeditor.games.puzzle.animals.R;
import com.unity3d.ads.UnityAds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import puzzles.engine.utils.Settings;

/**
 * Home screen: the pictures that the splash copied, each opening a puzzle of the chosen size.
 */
public class GalleryActivity extends UnityAdsActivity {
    /** The grid sides that PuzzleActivity collects piece views for. */
    private static final int[] CARDS_NUMBERS = {2, 3, 4, 5, 6, 8, 9, 10};

    private final List<File> pictures = new ArrayList<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void finishUnityAds(String placementId, UnityAds.UnityAdsShowCompletionState state) { }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        File dir = new File(getExternalFilesDir(null), "pictures");
        for (int n = 1; new File(dir, n + ".png").exists(); n++) {
            pictures.add(new File(dir, n + ".png"));
        }

        GridView grid = findViewById(R.id.grid);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return pictures.size();
            }

            @Override
            public Object getItem(int position) {
                return pictures.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView view = convertView != null ? (ImageView) convertView : new ImageView(GalleryActivity.this);
                view.setAdjustViewBounds(true);
                view.setImageBitmap(BitmapFactory.decodeFile(pictures.get(position).getPath()));
                return view;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                choosePieces(position + 1);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set by the puzzle screen when it is left.
        if (Settings.getBoolean(this, "show_interstitial_on_back", false)) {
            Settings.setBoolean(this, "show_interstitial_on_back", false);
            displayInterstitialAd("video");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        executor.shutdown();
    }

    private void choosePieces(final int puzzleNumber) {
        String[] sizes = new String[CARDS_NUMBERS.length];
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] = String.valueOf(CARDS_NUMBERS[i] * CARDS_NUMBERS[i]);
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.choose_pieces)
                .setItems(sizes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openPuzzle(puzzleNumber, CARDS_NUMBERS[which]);
                    }
                })
                .show();
    }

    /**
     * Writes gray.png and the pieces puzzle_1_1.png … puzzle_1_<n²>.png, which PuzzleActivity
     * reads, off the UI thread, then opens the puzzle.
     */
    private void openPuzzle(final int puzzleNumber, final int cardsNumber) {
        final File picture = pictures.get(puzzleNumber - 1);
        final File dir = getExternalFilesDir(null);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap bitmap = BitmapFactory.decodeFile(picture.getPath());
                    writePng(toGray(bitmap), new File(dir, "gray.png"));
                    List<Bitmap> pieces = PuzzleView.cutPuzzle(bitmap, cardsNumber);
                    for (int k = 0; k < pieces.size(); k++) {
                        writePng(pieces.get(k), new File(dir, "puzzle_1_" + (k + 1) + ".png"));
                    }
                } catch (IOException e) {
                    Log.e("GalleryActivity", "pieces not written", e);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(GalleryActivity.this, GamePuzzleActivity.class);
                        intent.putExtra("puzzleNumber", puzzleNumber);
                        intent.putExtra("cardsNumber", cardsNumber);
                        intent.putExtra("puzzleFilePath", picture.getPath());
                        startActivity(intent);
                    }
                });
            }
        });
    }

    private static Bitmap toGray(Bitmap picture) {
        Bitmap gray = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(gray).drawBitmap(picture, 0, 0, paint);
        return gray;
    }

    private static void writePng(Bitmap bitmap, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
