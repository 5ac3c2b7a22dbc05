package com.wisesharksoftware.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Copies every file under the assets folder sd/ into the app's external files dir, keeping the
 * path below sd/. The result is true when all were copied, false on an I/O error.
 */
public class CopyAssetsAsyncTask extends AsyncTask<Void, Void, Boolean> {
    private static final String ROOT = "sd";
    private final Context context;

    public CopyAssetsAsyncTask(Context context) {
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            copy(context.getAssets(), ROOT, context.getExternalFilesDir(null));
            return true;
        } catch (IOException e) {
            Log.e("AssetsUtils", "copy failed", e);
            return false;
        }
    }

    private void copy(AssetManager assets, String path, File target) throws IOException {
        String[] children = assets.list(path);
        if (children == null || children.length == 0) {
            // a file (an empty folder copies nothing either way)
            target.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(target);
            try {
                AssetsUtils.copyFileSecurity(assets.open(path), out);
            } finally {
                out.close();
            }
            return;
        }
        for (String child : children) {
            copy(assets, path + "/" + child, new File(target, child));
        }
    }
}
