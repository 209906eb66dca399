/*
 * Static helpers for deleting files and directories, creating app folders under external storage,
 * reformatting date strings, reporting the network type, summing and formatting byte sizes, and
 * reading the installed app's version. The folder helpers build paths from the app_dir string
 * resource, create them on demand and return the path. getAppVersion and getVersionCode feed the
 * update check, and getFormatSize renders the byte counts shown beside download progress. Nothing
 * here keeps state. Several methods swallow exceptions and return a default of false, "", null or
 * 0.
 */
package com.elbenia.dj.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.elbenia.dj.R;

import java.io.File;
import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressWarnings("deprecation")
public class Utils {

	/**
	 * Returns true only when a regular file exists at the path and is deleted; null, empty,
	 * missing or directory paths give false.
	 */
	public static boolean deleteFile(String filePath) {
		boolean flag = false;

		if (filePath == null || filePath.length() == 0)
			return flag;

		File file = new File(filePath);
		// 路径为文件且不为空则进行删除
		if (file.isFile() && file.exists()) {

			flag = file.delete();
		}

		return flag;
	}

	/**
	 * Deletes depth-first: child files go through deleteFile and subdirectories through recursion,
	 * and the directory itself is deleted only if every child was removed. The first failure stops
	 * the loop and returns false, leaving the remaining entries in place.
	 */
	public static boolean deleteDirectory(String filePath) {

		boolean flag = false;

		// 如果dir不以文件分隔符结尾，自动添加文件分隔符
		if (!filePath.endsWith(File.separator)) {
			filePath = filePath + File.separator;
		}

		File dirFile = new File(filePath);

		// 如果dir对应的文件不存在，或者不是一个目录，则退出
		if (!dirFile.exists() || !dirFile.isDirectory()) {
			return flag;
		}

		// flag starts true so an empty directory skips the loop and still reaches the delete
		// below.
		flag = true;
		File[] files = dirFile.listFiles();
		// 删除文件夹中的所有文件包括子目录
		for (int i = 0; i < files.length; i++) {
			// 删除子文件
			if (files[i].isFile()) {

				flag = deleteFile(files[i].getAbsolutePath());

				if (!flag)
					break;

			}
			// 删除子目录
			else {

				flag = deleteDirectory(files[i].getAbsolutePath());

				if (!flag)
					break;
			}
		}

		// 删除当前目录
		if (flag) {
			if (dirFile.delete()) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public static String getExternDir(String name) {

		String srt = "";
		try {
			// For example, a name of "a/cache" gives the external storage root followed by
			// "/a/cache". mkdir creates only the last path level, so it fails when the parent is
			// missing.
			srt = Environment.getExternalStorageDirectory()+"/"+name;
			File file = new File(srt);
			if (!file.exists()) {
				file.mkdir();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Resetting to "" gives callers an empty result rather than a half-built path.
			srt = "";
		}
		return srt;
	}

	public static String getCacheDir(Context context) {
		// getExternDir's mkdir fails while the app_dir parent does not yet exist, so this mkdirs
		// call creates the whole chain on first use. The image, download and db helpers below
		// repeat the same two steps.
		String cacheDir = getExternDir(context.getString(R.string.app_dir)+"/cache");
		if(!fileIsExists(cacheDir)){//不存在
			File file = new File(cacheDir);
			if(!file.exists())
				file.mkdirs();
		}
		return cacheDir;
	}

	public static String getImageDir(Context context) {
		String cacheImageDir = getExternDir(context.getString(R.string.app_dir)+"/image");
		if(!fileIsExists(cacheImageDir)){//不存在
			File file = new File(cacheImageDir);
			if(!file.exists())
				file.mkdirs();
		}
		return cacheImageDir;
	}

	public static String getDownload(Context context) {
		String downloadDir = getExternDir(context.getString(R.string.app_dir)+"/download");
		if(!fileIsExists(downloadDir)){//不存在
			File file = new File(downloadDir);
			if(!file.exists())
				file.mkdirs();
		}
		return downloadDir;
	}

	public static String getDbDir(Context context) {
		String cacheDir = getExternDir(context.getString(R.string.app_dir)+"/db");
		if(!fileIsExists(cacheDir)){//不存在
			File file = new File(cacheDir);
			if(!file.exists())
				file.mkdirs();
		}
		return cacheDir;
	}

	public static boolean fileIsExists(String strFile) {
		try {
			File f = new File(strFile);
			if (!f.exists()) {
				return false;
			}

		} catch (Exception e) {
			return false;
		}

		return true;
	}

	/**
	 * Parses time with pattern one and re-formats it with pattern two. For example, with one
	 * "HH:mm:ss" and two "HH:mm", "13:05:40" becomes "13:05". An empty input returns "" without
	 * parsing.
	 */
	public static String getStringDateShort(String time, String one, String two) {
		String currentTime;
		if (time.length() == 0) {
			currentTime = "";
		} else {
			SimpleDateFormat formatter = new SimpleDateFormat(one);
			ParsePosition pos = new ParsePosition(0);
			Date strtodate = formatter.parse(time, pos);
			SimpleDateFormat ff = new SimpleDateFormat(two);
			currentTime = ff.format(strtodate);
		}
		return currentTime;
	}

	/**
	 * 判断当前网络状态
	 * 
	 * @param context
	 * @return
	 */
	public static int getNetworkType(Context context) {
		if (context != null) {
			NetworkInfo mNetworkInfo = ((ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE))
					.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				if (mNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					return 1; // WIFI
				} else {
					return 2; // NET
				}
			}

		}
		return 0; // NO
	}

	// 取得文件夹大小
	public static long getFolderSize(String path) throws Exception {
		long size = 0;
		try {
			File file = new File(path);
			File[] fileList = file.listFiles();
			for (int i = 0; i < fileList.length; i++) {
				if (!fileList[i].isDirectory()) {
					size = size + fileList[i].length();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return size;
	}

	// 显示文件大小

	public static String getFormatSize(double size) {
		double kiloByte = size / 1024;
		String result = "";
		if (kiloByte < 1) {
			result = "0MB";
			return result;
		}

		double megaByte = kiloByte / 1024;
		if (megaByte < 1) {
			// Going through Double.toString keeps the binary fraction digits of the double out of
			// the BigDecimal; the TB branch builds from the double directly.
			BigDecimal result1 = new BigDecimal(Double.toString(kiloByte));
			result = result1.setScale(2, BigDecimal.ROUND_HALF_UP)
					.toPlainString() + "K";
			return result;
		}

		double gigaByte = megaByte / 1024;
		if (gigaByte < 1) {
			BigDecimal result2 = new BigDecimal(Double.toString(megaByte));
			result = result2.setScale(2, BigDecimal.ROUND_HALF_UP)
					.toPlainString() + "M";
			return result;
		}

		double teraBytes = gigaByte / 1024;
		if (teraBytes < 1) {
			BigDecimal result3 = new BigDecimal(Double.toString(gigaByte));
			result = result3.setScale(2, BigDecimal.ROUND_HALF_UP)
					.toPlainString() + "G";
			return result;
		}
		BigDecimal result4 = new BigDecimal(teraBytes);
		result = result4.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()
				+ "TB";
		return result;
	}

	public static String getAppVersion(Context context) {
		String version = null;
		try {
			String pkName = context.getPackageName();
			version = context.getPackageManager().getPackageInfo(pkName, 0).versionName;
		} catch (Exception e) {
		}
		return version;

	}

	/**
	 * Returns 0 when the package cannot be found, so in that case any positive server version in
	 * Update counts as newer.
	 */
	public static int getVersionCode(Context context) {

		int verCode = 0;

		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			verCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return verCode;

	}
}
