package puzzles.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.photoeditor.games.puzzle.animals.R;
import com.unity3d.ads.metadata.MetaData;
import com.wisesharksoftware.util.CopyAssetsAsyncTask;
import com.wisesharksoftware.util.SettingsHelper;
import com.wisesharksoftware.util.opencv.OpenCVLoader;

import puzzles.engine.utils.ExceptionHandler;
import puzzles.engine.utils.MarketingHelper;

/**
 * Base splash activity of Puzzles projects.
 * This activity loads the native libraries, copies assets on a new app version
 * and then opens the home screen.
 */
public class SplashActivity extends Activity{
	
	static {
		// Runs once when the class loads. A failure to load "processing" is caught, so the splash
		// still opens.
		OpenCVLoader.initDebug();
		try {
			System.loadLibrary("processing");
		} catch (Error e) {
			e.printStackTrace();
			new ExceptionHandler(e, "LoadLibrary");
		}
	}

	@Override
    public void onResume() {
        super.onResume();
    } 
    @Override
    public void onPause() {
        super.onPause();
    } 
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        
        setContentView(getLayoutResource()); 
        
        //UnityAds
        MetaData metaData = new MetaData(this);
        // Stored as SDK metadata and committed immediately.
        metaData.set("privacy.mode","app");
        metaData.commit();
        
        // getIdentifier returns 0 when no such animation exists, and the spinner then stays still.
        final int animRes = getResources().getIdentifier("progress_anim", "anim", getPackageName());
        if (animRes != 0) {
        	Animation am = AnimationUtils.loadAnimation(this, animRes);
        	am.setDuration(1000);
        	findViewById(R.id.splash_loading).startAnimation(am);
        }
        
        // The returned path is unused; the call makes the app's external files directory exist.
        getApplicationContext().getExternalFilesDir(null);
        //start copy files
        if (isNewVersion() || !getCopyFilesResult()) {
        	new CopyAssetsAsyncTask(getApplicationContext()){
        		@Override
        		protected void onPostExecute(Boolean result) {
        			super.onPostExecute(result);
        			Log.d("AssetsUtils", "postexecute result = "+result);
        			setCopyFilesResult(result);
        			if (result) {        				
        				startMainActivity();			
        				finish();
        			}
        			else {
        				// The home screen opens even after a failed copy. The failure was saved
        				// above, so the next launch copies again.
        				Toast.makeText(getApplicationContext(), "free disk space, please!", Toast.LENGTH_LONG).show();
        				
        				startMainActivity();
        				finish();
        			}
        		}
        	}.execute();
        }
        else {
        	startMainActivity();
			finish();
        }
    }
    
    @Override
	public void onStart() {
		super.onStart();
		MarketingHelper.reportRetention(this, null);
	}
    
    @Override
	public void onStop() {
		super.onStop();
	}
    
    /**
     * Override this method if you wish set custom splash layout
     * @return layout resource
     */
	public int getLayoutResource(){
    	return R.layout.splash_screen;
    }
    
    private void startMainActivity() {
    	startActivity(new Intent(this, getHomeScreenClass(getApplicationContext())));
    }
    
    /**
     * check is there new app version by version name, stored in shared preferences 
     * @return
     */
    public boolean isNewVersion() {
    	// The empty default makes the first launch count as a new version.
    	String lastVersion = SettingsHelper.getString(this, "last_version", "");
    	try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	    	String versionName = pinfo.versionName;
	    	if (lastVersion.equals(versionName)) return false;
	    	else {
	    		SettingsHelper.setString(this, "last_version", versionName);
	    		return true;
	    	}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// Here no version is stored, so every launch counts as new and copies again.
			return true;
		}
    }
    
    /**
     * get previous files copy result (true - assets copied successfully, false if any error) 
     * @return success
     */
    public boolean getCopyFilesResult() {
    	SharedPreferences prefs = getSharedPreferences("copy_files", Context.MODE_PRIVATE);
    	// Defaults to true, so before any copy has run only the version check triggers one.
    	return prefs.getBoolean("copy_files_result", true);
    }
    
    /** 
     * save assets copy result
     * @param result copy success
     */
    public void setCopyFilesResult(boolean result) {
    	SharedPreferences prefs = getSharedPreferences("copy_files", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putBoolean("copy_files_result", result);
    	// commit() writes synchronously, before the activity finishes.
    	editor.commit();
    }
    
    /**
     * activity used as the app's start page
     * @param ctx app context
     * @return activity clazz
     */
	public static Class getHomeScreenClass(Context ctx) {
    	return GalleryActivity.class;
    }
}
