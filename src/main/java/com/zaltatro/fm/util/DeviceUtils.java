/*
 * Reads device and app facts from Android system services (package info, screen size, running
 * tasks, storage and memory totals, telephony ids and carrier). It also supplies path builders,
 * activity transition presets, a city-name trimmer and a view-to-JPEG snapshot. No method reads or
 * writes the class's own static state. Several lookups return -1, null or an empty string on
 * failure instead of throwing.
 */
package com.zaltatro.fm.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.zaltatro.android.R;
import com.zaltatro.common.app.KGCommonApplication;
import com.zaltatro.common.config.ConfigManager;
import com.zaltatro.common.constant.GlobalConstants;
import com.zaltatro.common.utils.StringUtil;
import com.zaltatro.fm.app.FMChannelKeys;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * 提供一些与设备相关的操作
 */
public class DeviceUtils {
	public static String placeholder = "";

	public static int getVersionCode(Context context) {
		// Falls back to -1 when the package lookup fails.
		int versionCode = -1;
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
		            PackageManager.GET_CONFIGURATIONS);
			versionCode = pinfo.versionCode;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	public static String getAppName(Context context) {
		String appName = null;
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
			        PackageManager.GET_META_DATA);
			// Resolves the label string resource; the result stays null if the package lookup
			// fails.
			appName = context.getString(ai.labelRes);
		} catch (NameNotFoundException e) {
		}
		return appName;
	}
	
	public static int[] getScreenSize(Context context) {
		WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		// Width first, then height, in pixels of the default display.
		return new int[] {display.getWidth(), display.getHeight()};
	}
	
	public static boolean isAppInBackground(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Fetches only the topmost task; the app counts as foreground when that task's top
		// activity belongs to this package.
		List<RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(1);
		if (context.getPackageName().equals(tasksInfo.get(0).topActivity.getPackageName())) {
			return false;
		} else {
			return true;
		}
	}
	
	public static InputStream openAsset(Context context, String name) {
		AssetManager am = context.getAssets();
		try {
			return am.open(name);
		} catch (IOException e) {
			// Null means the asset could not be opened; the caller must close any stream that is
			// returned.
			return null;
		}
	}

    public static long getAvailableDataSize(Context context) {
        long availSize = -1L;

        File file = Environment.getDataDirectory();

        StatFs statInternal = new StatFs(file.getPath());
        long blockSize = statInternal.getBlockSize();
        long totalSize = statInternal.getBlockCount() * blockSize;

        // Available blocks times a long block size is computed in long, so large partitions don't
        // overflow; e.g. 1000 blocks of 4096 bytes give 4,096,000 bytes.
        availSize = statInternal.getAvailableBlocks() * blockSize;

        return availSize;
    }

    public static String getFilesParentPath(Context context) {
        // Parent of the files directory, which is the app's private data directory.
        return context.getFilesDir().getParent();
    }

    public static String getSourceZipPath(Context context) {
        return context.getFilesDir().getPath() + "/source.zip";
    }

    public static String getResourceDbPath(Context context) {

        // Only the database directory is taken; the file name is appended again below, and the
        // file need not exist.
        String dbParentPath = context.getDatabasePath("resource.db").getParent();

        new File(dbParentPath).getParent();

        return dbParentPath + "/resource.db";
    }

    public static String getFilesDirPath(Context context) {
        // Ends with a slash, so callers can append a file name directly.
        return context.getFilesDir().getParent() + "/files/";
    }
	
	public static void applyForwardTransition(Activity activity) {
		// Takes effect only when called right after startActivity() or finish(); the back variant
		// uses the mirrored slides.
		activity.overridePendingTransition(R.anim.fm_activity_l2m_slide, R.anim.fm_activity_m2r_slide);
	}

	public static void applyBackTransition(Activity activity) {
		activity.overridePendingTransition(R.anim.fm_activity_r2m_slide, R.anim.fm_activity_m2l_slide);
	}
	
    /**
     * 给定radio_key获取该电台关联的图片
     */
    public static String getRadioImageUrl(long radioKey) {
        // Base URL comes from the default channel config; e.g. key 42 gives base +
        // "/image/42/160x160".
        return ConfigManager.getInstance().getConfig(FMChannelKeys.CHANNEL_DEFAULT) + "/image/" + radioKey + "/160x160";
    }
    
	public static String getDeviceId2( Context context ){
		 TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	       // Can return null; getImeiSafe wraps the same call with an empty-string fallback.
	       return tm.getDeviceId();
	}
	
	public  static  String getImsi(Context context){
		 TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE); 
		 return telephonyManager.getSubscriberId(); 
	}
	  
	public static String getMccCode(Context context){
		String mccCode = "";
		String imsi = getImsi(context);
		// Takes the first three characters; e.g. "1234567" gives "123", and a null or shorter IMSI
		// gives "".
		if(!TextUtils.isEmpty(imsi) && imsi.length()>2)
		  mccCode = imsi.substring(0,3);
		return mccCode; 
	}
	
    public static String getMncCode(Context context){ 
    	String mncCode = "";
    	String imsi = getImsi(context);
    	// Needs more than five characters and takes indices 3 and 4; e.g. "1234567" gives "45".
    	if(!TextUtils.isEmpty(imsi) && imsi.length()>5){
    		mncCode = imsi.substring(3,5);
    	}
    	return mncCode;
    }
    
    public static String getCarrierName(Context context){
    	String carrierName = null;
    	String imsi = getImsi(context);
    	// Returns an empty string for a missing IMSI and null for a non-empty IMSI matching none
    	// of the prefixes, so callers must handle both.
    	if(TextUtils.isEmpty(imsi)){
    		carrierName = "";
    	}else if(imsi.startsWith("46000") || imsi.startsWith("46002")){
    		carrierName = "中国移动";
    	}else if(imsi.startsWith("46001")){
    		carrierName = "中国联通";
    	}else if(imsi.startsWith("46003")){
    		carrierName = "中国电信";
    	}
    	return carrierName;
    }
    
    /**
     * IMSI最多保留前15位，取不到时返回空串
     */
    public static String getImsiSafe(Context context){
    	// Reads the subscriber id directly, unlike getImsi, which returns the raw value.
    	TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
         String imsi = tm.getSubscriberId();
         if(!StringUtil.isEmpty(imsi) && imsi.length() > 15){
         	imsi = imsi.substring(0,15);
         }
         if(StringUtil.isEmpty(imsi)){
         	imsi = "";
         }
         return imsi;    	
    }
    
    public static String getImeiSafe(Context context){
    	TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = tm.getDeviceId();
        // Never returns null: a missing id becomes an empty string.
        if(StringUtil.isEmpty(imei)){
        	imei = "";
        }
        return imei;
    }
    
	public static long getTotalMemory() {
		String meminfoPath = "/proc/meminfo";
		String firstLine;
		String[] fields;
		long initial_memory = -1; // 将初始内存置为
									// -1，如果此方法没有执行完毕，则会返回-1
		try {
			FileReader fileReader = new FileReader(meminfoPath);
			BufferedReader reader = new BufferedReader(
					fileReader, 8192);
			firstLine = reader.readLine();// 读取meminfo第一行，系统总内存大小

			// Splitting on whitespace runs gives label, number and unit, so fields[1] is the
			// number; e.g. 2048000 kB yields 2,097,152,000 bytes.
			fields = firstLine.split("\\s+");
			initial_memory = Integer.valueOf(fields[1]).intValue() * 1024L; // 获得系统总内存，单位是KB，乘以1024转换为Byte
			reader.close();

		} catch (IOException e) {
		}

		return initial_memory;
	}

	public static long getTotalStorage() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		// Multiplied in long because blockSize is long.
		return totalBlocks * blockSize;
	}
	
	
	public static int getDimensionPx(int id){
		// Uses the application context, so no Activity is needed; the size is rounded to whole
		// pixels.
		return  KGCommonApplication.getContext().getResources().getDimensionPixelSize(id);
	}
	
	public static String trimCityName( String name ){
		String address = name.trim();
		int length = address.length();
		// Trims whitespace, then removes one trailing province, city, county or district
		// character; e.g. " 广州市 " becomes "广州", and an empty or blank name stays empty.
		if(length > 0 && (address.lastIndexOf("省") == (length-1) || address.lastIndexOf("市") == (length-1)
				|| address.lastIndexOf("县") == (length-1) || address.lastIndexOf("区") == (length-1))){
			address = address.substring(0 , address.length() -1);
		}
		return address;
	}
	
	/**
	 * 创建图片
	 */
	public static void saveViewAsImage(Context context, View view) {
		String fname = GlobalConstants.VIEW_SNAPSHOT_PATH;
		System.out.println("创建图片---->");
		try {
			// The view must already have a size; zero width or height makes createBitmap throw,
			// and the catch below only logs it.
			Bitmap pageBmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Config.ARGB_8888);
			pageBmp.setDensity(context.getResources().getDisplayMetrics().densityDpi);
			Canvas canvas = new Canvas(pageBmp);
			view.draw(canvas);
			File file = new File(fname);
			// The path is fixed, so each call replaces the previous snapshot.
			file.delete();
			FileOutputStream out = new FileOutputStream(fname);
			// JPEG at quality 50 keeps no alpha; the bitmap is recycled because it is never
			// returned.
			pageBmp.compress(Bitmap.CompressFormat.JPEG, 50, out);
			out.close();
			pageBmp.recycle();
		} catch (Exception e) {
			System.out.println("创建图片---->出现异常");
			e.printStackTrace();
		}
	}
}
