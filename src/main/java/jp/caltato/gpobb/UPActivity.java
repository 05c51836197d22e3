/*
 * Activity built on Q4UActivity that points getPackageCodePath at the app's main OBB expansion
 * file on external storage when that file exists, and at the normal code path otherwise. The
 * static obbfullpath holds the last result and is worked out again on every call.
 */
package jp.caltato.gpobb;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.io.File;

import jp.torrerix.q4u.Q4UActivity;

public class UPActivity extends Q4UActivity {
    static String obbfullpath = null;

    @Override
    protected void onPause() {
    	super.onPause();
    }

    @Override
    protected void onResume() {
    	super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	Log.d("OverrideActivity","onCreate called!");
    }

    // Returns the path of the main OBB file on external storage if it exists, otherwise the package code path.
    public String checkOBBFullName(){
	// Calls the superclass directly so that getting the fallback path does not loop back through
	// the override below.
	obbfullpath = super.getPackageCodePath();

	try {

       	    if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
		String dir;
		PackageInfo packageInfo;  
		dir = Environment.getExternalStorageDirectory().getPath();
	        String pn = super.getPackageName(); 
 		packageInfo = super.getPackageManager().getPackageInfo(pn, PackageManager.GET_ACTIVITIES);  
	        String vc = String.valueOf(packageInfo.versionCode);
		// Builds the standard expansion file name; for example, version code 3 for package p gives
		// <storage>/Android/obb/p/main.3.p.obb.
		String obbPath = dir + "/Android/obb/" + pn + "/main." + vc +"." + pn + ".obb";
		File obbFile  = new File(obbPath);
		Log.d("obb path name ", obbPath);

		if(obbFile.exists()) {
		   Log.d("exists !!", obbPath);
		   obbfullpath = obbPath;
		}
            }
        }catch(PackageManager.NameNotFoundException e){
        }catch(Throwable e){
        }
        // Any exception above is swallowed, so the result is the superclass code path unless the
        // OBB file was found.
        return obbfullpath;
    }

    @Override
    public String getPackageCodePath() {

	String r = checkOBBFullName();
	Log.d("getPackageCodePath ", r);
	return r;

    }

    public void TestFunc(){
	Log.d("TEST","OK");
    }

}
