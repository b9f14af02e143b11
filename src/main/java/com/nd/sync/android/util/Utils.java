/*
 * Static helpers for a sync client on Android: network and service checks, reading a hidden system
 * property by reflection, MD5 hex encoding, uploading and downloading photo bytes through
 * HttpToolkit, scanning photo folders, decoding downsampled bitmaps, sizing storage, and
 * formatting sizes and dates. The three scan entry points (getAllPhotoFile, getAllFilePhotoInfos,
 * getAllFilePhotoPaths) take root folders from PhotoHelper.getBackupPath and recurse with a
 * listCaremaFile* helper. Each helper keeps a file only when IsPhoto matches its extension and it
 * was modified after lastUpTime. No state is shared between calls; every method is static and gets
 * what it needs from its arguments or the Context.
 */
package com.nd.sync.android.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.nd.sync.android.model.LocalPhotoDirectory;
import com.nd.sync.android.model.PhotoInfor;
import com.nd.sync.android.preferences.SettingPreferences;
import com.nd.sync.android.protocol.SyncType;
import com.nd.sync.android.util.oauth.GlobalUserInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
	/**
	 * Property keys that isOMS passes to getSystemProperties.
	 */
	public static final String APPS_SETTING_PLATFORMVERSION = "apps.setting.platformversion";
	public static final String RO_BUILD_VERSION_RELEASE = "ro.build.version.release";
	/**
	 * 检查当前WIFI状态是否可
	 * 
	 * @param Context
	 * @return
	 */
	public static boolean isWiFiActive(Context inContext)
	{
		// Looks up the connectivity service through the application context rather than the given
		// one.
		Context context = inContext.getApplicationContext();
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null)
		{
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null)
			{
				for (int i = 0; i < info.length; i++)
				{
					// Any connected entry whose type name is exactly "WIFI" gives true; a null
					// manager or null array gives false.
					if (info[i].getTypeName().equals("WIFI")
							&& info[i].isConnected())
					{
						return true;
					}
				}
			}
		}
		return false;
	}
	
	
	public static boolean checkNetwork(Context context)
	{
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only the current default network is checked; null means no network is active, which
		// gives false.
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info != null && info.isConnected())
			return true;
		return false;
	}
	
	
	
	/**
	 * 判断服务是否开启
	 * 
	 * @return
	 */
	public static boolean isWorked(Context inContext)
	{
		ActivityManager myManager = (ActivityManager) inContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Asks for at most 30 running services, so the class name is looked for only among the
		// entries the system returns.
		ArrayList<ActivityManager.RunningServiceInfo> runningService = (ArrayList<ActivityManager.RunningServiceInfo>) myManager
				.getRunningServices(30);
		for (int i = 0; i < runningService.size(); i++)
		{
			if (runningService.get(i).service.getClassName().toString()
					.equals("com.nd.sync.android.service.AutoUpdateService"))
			{
				return true;
			}
		}
		return false;
	}
	

	/**
	 * 判断当前的系统是否是OMS
	 * 
	 * @return
	 */
	public static boolean isOMS()
	{
		boolean isOMS = false;
		// On a reflection failure this is "", and a missing property comes back as "UnKnown";
		// neither matches the prefixes below, so the result is false.
		String platformVersion = getSystemProperties(APPS_SETTING_PLATFORMVERSION);
		platformVersion = platformVersion.toLowerCase();
		if (platformVersion.startsWith("oms")
				|| platformVersion.startsWith("ophone"))
		{
			platformVersion = getSystemProperties(RO_BUILD_VERSION_RELEASE);
			// Compares the last three characters of the release string as text; for example "1.6"
			// gives "1.6" < "2.0", so true, while "2.1" gives false.
			String name = platformVersion.substring(platformVersion.length() - 3);
			if (name.compareTo("2.0")<0) {
			    isOMS = true;
            }
			
		}
		return isOMS;
	}
	
	
	public static String getSystemProperties(String key)
	{
		String result = "";
		try
		{
			// SystemProperties is not public API, so it is loaded by name, made from its private
			// no-arg constructor, and its get(key, default) is invoked with "UnKnown" as the
			// default; any exception leaves the result as "".
			Class<?> classType = Class.forName("android.os.SystemProperties");
			Constructor<?> con = classType.getDeclaredConstructor(null);
			con.setAccessible(true);
			Object classThread = (Object) con.newInstance(null);
			Method m = classType.getMethod("get", new Class[]
			{ String.class, String.class });
			Object obj = m.invoke(classThread, new Object[]
			{ key, "UnKnown" });
			result = obj.toString();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
	
	public static String postPhoto(byte[] photo, Context context) {
		String uri = null;
		// Posts the raw bytes to the contact photo endpoint; a status other than 200 returns null,
		// and on 200 the "src" field of the JSON reply is returned, or null if parsing fails.
		HttpToolkit httpT = new HttpToolkit(GlobalUserInfo.CONTACT_PHOTO,
				SyncType.Contact, context);
		ByteArrayEntity byteArrayEntity = new ByteArrayEntity(photo);
		int returncode = httpT.DoPostByteArray(byteArrayEntity);
		if (returncode != 200) {
			return uri;
		} else {
			String reponse = httpT.GetResponse();
			try {
				JSONObject obj = new JSONObject(reponse);
				uri = obj.getString("src");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return uri;
		}
	}
	
	/**
	 * 获得MD5
	 * 
	 * @param str
	 * @return
	 */
	public static String stringToMD5(String str) {
		String reault = "";
		// Encodes with the platform default charset, so non-ASCII input can hash differently on
		// devices with different defaults.
		byte[] defaultBytes = str.getBytes();
		try {
			MessageDigest algorithm = MessageDigest.getInstance("MD5");
			algorithm.reset();
			algorithm.update(defaultBytes);
			byte[] messageDigest = algorithm.digest();
			// Signum 1 makes the digest read as a positive number; toString(16) drops leading
			// zeros, so the loop pads to 32 digits, e.g. a digest starting 0x0a gives 31 digits
			// and one "0" is prepended. If MD5 is unavailable the method returns "".
			BigInteger bi = new BigInteger(1, messageDigest);
			// 不要忘了转为16进制
			reault = bi.toString(16);
			int size = 32-reault.length();
			if (size > 0) {
				for (int i = 0; i < size; i++) {
					reault = "0" + reault;
				}
			}
		} catch (NoSuchAlgorithmException ex) {
			ex.printStackTrace();
		}
		return reault;
	}

	public static byte[] getPhoto(String photouri, Context context) {
		// A null or empty uri returns null without any network request.
		if (StringUtil.isNullOrEmpty(photouri)) {
			return null;
		}
		HttpToolkit httpT = new HttpToolkit(photouri,
				SyncType.Contact, context);
		return httpT.DownLoadBytes();
	}

	public static String getMD5OfBytes(byte[] buffer) {
		String reault = "";
		try {
			MessageDigest algorithm = MessageDigest.getInstance("MD5");
			byte[] messageDigest = algorithm.digest(buffer);
			int len = messageDigest.length;
			for (int i = 0; i < len; i++) {
				// Adding 0x100 forces three hex digits, and substring(1) keeps the low two, which
				// keeps leading zeros: 0x05 becomes "105" then "05", and byte -1 becomes 511 =
				// "1ff" then "ff".
				reault += Integer.toString(
						(messageDigest[i] & 0xFF) + 0x100, 16).substring(1);
			}
		} catch (NoSuchAlgorithmException ex) {
			ex.printStackTrace();
		}
		return reault;
	}

	public static byte[] Md5ToByte(String Md5) {
		int bytesIndex = 0;
		// Two hex characters make each byte, and a trailing odd character is ignored; e.g. "0aff"
		// gives {0x0a, (byte)0xff}.
		int bytesSize = Md5.length() / 2;
		char[] ch = Md5.toCharArray();
		byte[] bytes = new byte[bytesSize];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) (toByte(ch[bytesIndex * 2]) << 4 | toByte(ch[bytesIndex++ * 2 + 1]));
		return bytes;
	}

	private static byte toByte(char c) {
		// Only lowercase hex digits map to 0..15; any other character gives -1.
		return (byte) "0123456789abcdef".indexOf(c);
	}

	/**
	 * 保存文件
	 * 
	 * @param filePath
	 * @param data
	 * @param pos
	 *            文件位置
	 * @return
	 */
	public static boolean savePhotoToPath(String filePath, byte[] data,
			long pos) {
		boolean isSuccess = false;
		FileOutputStream fos = null;
		try {
			// A pos of 0 creates or truncates the file, and any other value appends, so chunks
			// must be written in order starting with pos 0; pos is not used as a seek offset.
			fos = new FileOutputStream(filePath, pos == 0 ? false : true);

			fos.write(data);
			fos.flush();
			fos.close();
			isSuccess = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closes the stream again on every path, including when write or flush throws before
			// the close in the try block.
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return isSuccess;
	}

	/**
	 * 遍历出来所有的照片文件
	 * 
	 * @param f
	 * @return
	 */
	private static ArrayList<LocalPhotoDirectory> listCaremaFileInfos(
			ArrayList<LocalPhotoDirectory> photoList, File f, long lastUpTime) {
		// Counts only the direct photo children newer than lastUpTime and recurses into non-hidden
		// subfolders first, so child folders are added before their parent. A folder is added only
		// if its own count is non-zero; a hidden folder keeps count 0 and is never added. contains
		// relies on LocalPhotoDirectory.equals.
		if (f.isDirectory()) {
			int num_count = 0;
			LocalPhotoDirectory localPhotoDirectory = new LocalPhotoDirectory();
			if (!f.getName().startsWith(".")) {
				File[] t = f.listFiles();
				// The null check covers folders whose listing cannot be read.
				for (int i = 0; t != null && i < t.length; i++) {
					if (t[i].isDirectory()
							&& !t[i].getName().startsWith(".")) {
						listCaremaFileInfos(photoList, t[i], lastUpTime);
					} else if (IsPhoto(t[i])
							&& t[i].lastModified() > lastUpTime) {
						num_count++;
					}
				}
			}
			localPhotoDirectory.childNum = num_count;
			localPhotoDirectory.name = f.getName();
			localPhotoDirectory.path = f.getAbsolutePath();
			if (num_count!= 0 && !photoList.contains(localPhotoDirectory)) {
				photoList.add(localPhotoDirectory);
			}
		}
		return photoList;
	}

	/**
	 * 从sdcard获取加载icon
	 * 
	 * @param url
	 * @return
	 */

	public static Bitmap getIconFromSdcard(String url) {
		// The default longest-edge bound for icons is 150 pixels.
		int scle = 150;
		return getIconFromSdcard(url, scle);
	}
	public static Bitmap getIconFromSdcard(String url, int scal) {

		int scle = scal;
		BitmapFactory.Options option = new BitmapFactory.Options();
		// The first decode fills only outWidth and outHeight; the second decodes pixels with the
		// chosen sample size.
		option.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(url, option);
		// The sample size is the larger of the two integer ratios; e.g. 4000x3000 against 150
		// gives 26 and 20, so 26. A 200x100 image gives 1 and 0, so it is not shrunk.
		if (option.outHeight > scle || option.outWidth > scle) {
			int sh = option.outHeight / scle;
			int sw = option.outWidth / scle;
			int s = sh > sw ? sh : sw;
			option.inSampleSize = s;
		}
		option.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(url, option);
	}

	/**
	 * 获得第一张照片bitmap
	 * 
	 * @param path
	 * @return
	 */
	public static Bitmap getSmallIconFromSdcard(String path, long lastUpTime) {
		File f = new File(path);
		File[] t = f.listFiles();
		// Uses the first listed photo newer than lastUpTime; if none matches, the folder path
		// itself is passed on to the decoder.
		for (File item : t) {
			if (Utils.IsPhoto(item) && item.lastModified() > lastUpTime) {
				path = item.getAbsolutePath();
				break;
			}
		}
		return getIconFromSdcard(path);
	}

	/**
	 * 从sdcard获取加载大图
	 * 
	 * @param url
	 * @return
	 */

	public static Bitmap getBigFromSdcard(String url) {

		// Same two-pass scheme with a 1024 bound; e.g. 4096x3072 gives ratios 4 and 3, so a sample
		// size of 4.
		int scle = 1024;
		BitmapFactory.Options option = new BitmapFactory.Options();
		option.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(url, option);
		if (option.outHeight > scle || option.outWidth > scle) {
			int sh = option.outHeight / scle;
			int sw = option.outWidth / scle;
			int s = sh > sw ? sh : sw;
			option.inSampleSize = s;
		}
		option.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(url, option);
	}

	/**
	 * 判断文件后缀
	 * 
	 * @param f
	 * @return
	 */
	public static boolean IsPhoto(File f) {
		String filePath = f.getAbsolutePath();
		return IsPhoto(filePath);
	}

	public static boolean IsPhoto(String filePath) {
		// The suffix is whatever follows the last dot in the whole path, matched
		// case-insensitively; "/a/IMG.JPG" is a photo, but "/dir.x/file" yields "x/file" and is
		// not.
		int begIndex = filePath.lastIndexOf("."); // 取得最后一个.的位置
		String tempsuffix = "";
		// 如果没有找到"."，则表示路径filepath参数没有文件名，因此文件名也就为""
		if (begIndex != -1) {
			tempsuffix = filePath.substring(begIndex + 1, filePath.length());
		}
		tempsuffix = tempsuffix.toLowerCase();
		if (tempsuffix.equals("jpg") || tempsuffix.equals("jpeg") || tempsuffix.equals("png")) {
			return true;
		}
		return false;
	}

	/**
	 * 遍历出来所有的照片文件
	 * 
	 * @param f
	 * @return
	 */
	public static HashMap<String, PhotoInfor> listCaremaFile(ArrayList<String> needUpLoadFiles,
			HashMap<String, PhotoInfor> photoList, File f,
			long lastUpTime, String noSupotPath) {
		// Recursion stops at hidden folders. A file is kept when it is a photo, newer than
		// lastUpTime, and its absolute path is not a substring of the noSupotPath string.
		if (f.isDirectory()) {
			if (!f.getName().startsWith(".")) {
				File[] t = f.listFiles();
				for (int i = 0; t != null && i < t.length; i++) {
					listCaremaFile(needUpLoadFiles, photoList, t[i], lastUpTime, noSupotPath);
				}
			}
		} else if (IsPhoto(f) && f.lastModified() > lastUpTime && !noSupotPath.contains(f.getAbsolutePath())) {//不在列外
			PhotoInfor photoInfor = new PhotoInfor();
			photoInfor.name = f.getName();
		    // Stores lastModified divided by 10000, i.e. in units of ten seconds;
		    // 1,234,567,890,123 ms becomes 123,456,789.
		    photoInfor.time = f.lastModified() / 10000;
		    photoInfor.path = f.getAbsolutePath();
			photoInfor.size = f.length();
			// Keyed by absolute path, so a file reached twice is stored once.
			photoList.put(f.getAbsolutePath(), photoInfor);
		}
		return photoList;
	}
	
	/**
	 * 遍历出来所有的照片文件
	 * 
	 * @param lastUpTime
	 * @param context
	 * @return
	 */
	public static HashMap<String, PhotoInfor> getAllPhotoFile(ArrayList<String> needUpLoadFiles,
			long lastUpTime, Context context) {
		HashMap<String, PhotoInfor> photoList = new HashMap<String, PhotoInfor>();
		// Each existing root is scanned into its own map and then merged; a file under two
		// overlapping roots collapses into one entry because keys are paths. Roots that do not
		// exist are skipped.
		String[] allFile = PhotoHelper.getInstance().getBackupPath(context);
		int count = allFile.length;
		/**
		 * 不支持的列表
		 */
		String nosupporPath = SettingPreferences.getNoSupportPhotoPath(context);
		for (int i = 0; i < count; i++) {
			File camereFiles = new File(allFile[i]);
			if (camereFiles.exists()) {
				HashMap<String, PhotoInfor>  photoFiles = new HashMap<String, PhotoInfor>();
				listCaremaFile(needUpLoadFiles, photoFiles, camereFiles,
						lastUpTime, nosupporPath);//得到所有在支持列表得内容
				photoList.putAll(photoFiles);
			}
		}
		// Logs the final count at error level under the tag "photoList.size".
		Log.e("photoList.size",""+photoList.size());
		return photoList;
	}

	/**
	 * 
	 * 通过上次上传时间来的到最近的上传文件夹
	 * 
	 * @param lastUpTime
	 * @param context
	 * @return
	 */
	public static ArrayList<LocalPhotoDirectory> getAllFilePhotoInfos(
			long lastUpTime, Context context) {

		ArrayList<LocalPhotoDirectory> photoList = new ArrayList<LocalPhotoDirectory>();

		String[] allFile = PhotoHelper.getInstance()
				.getBackupPath(context);
		int count = allFile.length;
		for (int i = 0; i < count; i++) {
			File f = new File(allFile[i]);
			if (f.exists()) {
				ArrayList<LocalPhotoDirectory>  photo = new ArrayList<LocalPhotoDirectory>();

				// Results are merged with addAll, so a folder under two overlapping roots can
				// appear twice in the list.
				listCaremaFileInfos(photo, f, lastUpTime);
				photoList.addAll(photo);
			}
		}
		return photoList;
	}

	// 计算大文件MD5值
	public static String getBigImageMD5(String fileName)
			throws OutOfMemoryError, IOException {
		// 缓冲区大小（这个可以抽出一个参数）
		File file = new File(fileName);
		FileInputStream in = new FileInputStream(file);
		try {
			MessageDigest messagedigest = MessageDigest.getInstance("MD5");
			// Reads in 1 MiB chunks (4096 * 256 = 1,048,576 bytes), so large files are hashed
			// without loading them whole.
			byte[] buffer = new byte[4096 * 256];
			int len = 0;
			while ((len = in.read(buffer)) > 0) {
				// 该对象通过使用 update（）方法处理数据
				messagedigest.update(buffer, 0, len);
			}
			// Returns lowercase hex; a missing MD5 algorithm returns null, an OutOfMemoryError is
			// logged and rethrown, and an IOException from reading propagates after the finally
			// block closes the stream.
			return byte2hex(messagedigest.digest());
		} catch (NoSuchAlgorithmException e) {
			Log.e("getFileSha1->NoSuchAlgorithmException###", e.toString());
			e.printStackTrace();
			return null;
		} catch (OutOfMemoryError e) {
			Log.e("getFileSha1->OutOfMemoryError###", e.toString());
			e.printStackTrace();
			throw e;
		} finally {
			if (in != null) {
				// 关闭流
				in.close();
				in = null;
			}
		}
	}

	// 转换为字符串显示
	public static String byte2hex(byte[] b) {
		String hs = "";
		for (int i = 0; i < b.length; i++) {
			// Same 0x100 padding trick as getMD5OfBytes, so each byte always gives two lowercase
			// hex digits.
			hs += Integer.toString((b[i] & 0xFF) + 0x100, 16).substring(1);
		}
		return hs;
	}

	public static byte[] readImage(String path) {
		File file = new File(path);
		return readImage(file);
	}

	public static byte[] readImage(File file) {
		byte[] imgbyte = null;
		// A missing file returns null, and any open or read error also yields null.
		if (!file.exists()) {
			return null;
		}
		InputStream input = null;
		try {
			input = new BufferedInputStream(new FileInputStream(file));

			// The array is sized from available() and filled by a single read call.
			imgbyte = new byte[input.available()];
			// 读取
			input.read(imgbyte);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			imgbyte = null;
		} catch (IOException e2) {
			e2.printStackTrace();
			imgbyte = null;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return imgbyte;
	}

	/**
	 * 判断Sdcard是否有足够的空间
	 * 
	 * @param context
	 * @param spaceSize
	 *            字节
	 * @return
	 */

	public static boolean isAvaiableSpace(Context context, long spaceSize) {
		boolean ishasSpace = false;
		// False whenever external storage is not mounted; spaceSize is compared in bytes with the
		// free space.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			if (getExSdcardSpacesize() >= spaceSize)
				ishasSpace = true;
		}
		return ishasSpace;
	}

	/**
	 * 在文件名后追加序号
	 * 
	 * @param path
	 * @param num
	 * @return
	 */
	public static String reName(String path, int num) {
		int begIndex = path.lastIndexOf(".");
		// Inserts "_num" before the last dot: "a/b.jpg" with 2 gives "a/b_2.jpg", while a path
		// with no dot gets the number appended with no underscore, "a/b2".
		return begIndex != -1 ? path.substring(0, begIndex) + "_" + num
				+ path.substring(begIndex, path.length()) : path + num;
	}

	/**
	 * 在文件名后追加时间戳（秒）
	 * 
	 * @param path
	 * @return
	 */
	public static String reName(String path) {
		int begIndex = path.lastIndexOf(".");
		// Inserts "_" plus the current epoch seconds before the last dot, or appends it when there
		// is no dot, e.g. "x.png" becomes "x_<seconds>.png".
		return begIndex != -1 ? path.substring(0, begIndex) + "_"
				+ System.currentTimeMillis() / 1000
				+ path.substring(begIndex, path.length()) : path + "_"
				+ System.currentTimeMillis() / 1000;
	}

	/**
	 * 通过地址得到名字
	 * @param path
	 * @return
	 */
	public static String getPhotoName(String path) {
		// Returns the text after the last "/"; a path with no slash is returned whole, since -1 +
		// 1 = 0.
		int index = path.lastIndexOf("/");
		return path.substring(index + 1);
	}

	
	/**
	 * 判断本地存在相同的照片
	 * 
	 * @param f
	 * @param md5
	 * @return
	 */
	public static boolean checkHasSamePhoto(File f, String md5) {
		byte[] photo = Utils.readImage(f);
		// Reads the whole file into memory and compares its lowercase hex MD5 to md5 with exact,
		// case-sensitive equality.
		return Utils.getMD5OfBytes(photo).equals(md5);
	}

	/**
	 * 获取所获得的空间值 GET EXSDCARD SPACE PIC
	 * 
	 * @return
	 */
	public static long getExSdcardSpacesize() {
		long size = 0;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			String path = Environment.getExternalStorageDirectory().getPath();
			StatFs stat = new StatFs(path);
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			// Both factors are held as long, so the product of free blocks and block size is
			// computed without int overflow.
			size = availableBlocks * blockSize;
		}
		return size;
	}

	/**
	 * 获取sdcard总空间值
	 * 
	 * @return
	 */
	public static long getExSdcardAllSpacesize() {
		long size = 0;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			String path = Environment.getExternalStorageDirectory().getPath();
			StatFs stat = new StatFs(path);
			long blockSize = stat.getBlockSize();
			// Counts all blocks rather than free ones, giving the total capacity in bytes.
			long availableBlocks = stat.getBlockCount();
			size = availableBlocks * blockSize;
		}
		return size;
	}

	/**
	 * 得到sdcard空间值
	 * 
	 * @return
	 */

	public static String getSize(long spaceSize) {
		String size = "";
		// Thresholds are powers of 1024, and integer division truncates: 1,572,864 bytes gives
		// "1MB". Only the GB branch keeps two decimals, e.g. 1.5 GiB gives "1.50GB". 1024 * 1024 *
		// 1024 still fits in an int.
		if (spaceSize < 1024) {
			size = String.valueOf(spaceSize);
			size = size + "B";
		} else if (spaceSize < 1024 * 1024) {
			size = String.valueOf(spaceSize / 1024);
			size = size + "KB";
		} else if (spaceSize < 1024 * 1024 * 1024) {
			size = String.valueOf(spaceSize / 1024 / 1024);
			size = size + "MB";
		} else {
			float spaceSizeGo = spaceSize / 1024.0F / 1024 / 1024;
			DecimalFormat df = new DecimalFormat("0.00");
			size = String.valueOf(df.format(spaceSizeGo));
			size = size + "GB";
		}
		return size;
	}

	/**
	 * 得到备份文件夹空间值
	 * 
	 * @return
	 */
	public static long getSpaceSize(Context context) {
		// A missing download folder, or any exception while summing, gives 0.
		File f = new File(PhotoHelper.getInstance().getDownPath(context));
		if (f.exists())
			try {
				return getFileSize(f);
			} catch (Exception e) {
				e.printStackTrace();
			}
		return 0;
	}

	public static long getFileSize(File f) throws Exception {
		long size = 0;
		// Adds file lengths recursively through subfolders; an exception here, for example from a
		// null listing, reaches getSpaceSize, which returns 0.
		File flist[] = f.listFiles();
		for (int i = 0; i < flist.length; i++) {
			if (flist[i].isDirectory()) {
				size = size + getFileSize(flist[i]);
			} else {
				size = size + flist[i].length();
			}
		}
		return size;
	};

	/**
	 * 转换系统分组
	 * 
	 * @param groupName
	 * @return
	 */
	public static String replaceSystemGroup(String groupName) {
		// Only names starting with "System Group" change: spaces are stripped and the name is
		// lowercased, so "System Group: Family" becomes "systemgroup:family" and maps to a Chinese
		// label. Other system names stay in that normalized form.
		if (groupName.startsWith("System Group")) {
			groupName = groupName.replace(" ", "");
			groupName = groupName.toLowerCase();
			if(groupName.equals("systemgroup:coworkers"))
				groupName="同事";	
			else if(groupName.equals("systemgroup:family"))
				groupName="家人";	
			else if(groupName.equals("systemgroup:friends"))
				groupName="好友";	
		}
		return groupName;
	}
	
	
	
	/**
	 * 检测扩展卡是否存在
	 */
	public static boolean checkSdcard(){
		boolean ishasSpace = false;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			ishasSpace = true;
		} else {
			// sdcard不存在
			ishasSpace = false;
		}
		return ishasSpace;
	}
	
	
	/**
	 * 转换为可读格式
	 * @param datetime
	 * @return
	 */
	public static String getDatetimeInfo(long datetime) {
		// A relative prefix is added only for past times, picking the coarsest unit that differs:
		// years (only 1 to 9, else no prefix), then months within the same year, then whole weeks
		// elapsed, then the day-of-month difference, with special labels for 0, 1 and 2. The
		// deprecated Date getters use the default time zone.
		StringBuffer timeinfo = new StringBuffer();//YYYY.MM.DD
		long  time = System.currentTimeMillis();
		Date nows = new Date(time);
		Date dates = new Date(datetime);
		long day =  nows.getTime()-dates.getTime();
		if (day>0) {
			String info = "";
			int diffYear = (nows.getYear())-(dates.getYear());
			if (diffYear>0) {
				if (diffYear<10) {
					info = getNum(diffYear)+"年前  ";
				}
			} else {
				int diffMonth = (nows.getMonth())-(dates.getMonth());
				if (diffMonth>0) {
					info = getNum(diffMonth)+"个月前   ";
				} else {
					int diffdate = (int)(day/(24 * 60 * 60 * 1000));
					int weeks = diffdate/7;
					if (weeks>0) {
						info = getNum(weeks)+"周前  ";
					} else {
						diffdate = (nows.getDate())-(dates.getDate());
						if (diffdate==0) {
							info = "今天  ";
						} else if (diffdate==1) {
							info = "昨天  ";
						} else if (diffdate==2) {
							info = "前天  ";
						} else {
							info = getNum(diffdate)+"天前  ";
						}
					}
				}
			}
			timeinfo.append(info);
		}
		// Appends "year.month.day hour:minute" with no zero padding; minute 5 at 9 o'clock prints
		// as "9:5". getYear is offset by 1900 and getMonth is 0-based.
		timeinfo.append((dates.getYear()+1900))
				.append(".").append((dates.getMonth()+1)).append(".")
				.append((dates.getDate())).append(" ").append((dates.getHours()))
				.append(":").append((dates.getMinutes()));
		return timeinfo.toString();
	}
	
	/**
	 * 格式化数字大写
	 * @param diffYear
	 * @return
	 */
	private static String getNum(int diffYear) {
		// Maps 1 to 11 to Chinese numerals and anything else to "". Callers pass years under 10
		// and month differences of at most 11.
		String no="";
		switch (diffYear) {
		case 1:
			no = "一";
			break;
		case 2:
			no = "二";
			break;
		case 3:
			no = "三";
			break;
		case 4:
			no ="四";
			break;
		case 5:
			no = "五";
			break;
		case 6:
			no = "六";
			break;
		case 7:
			no = "七";
			break;
		case 8:
			no = "八";
			break;
		case 9:
			no = "九";
			break;
		case 10:
			no = "十";
			break;
		case 11:
			no = "十一";
			break;
		default:
			break;
		}
		return no;
	}

	/**
	 * 格式化时间戳
	 * @param s
	 * @return
	 */
	public static String getTime(String s) {
		// The string must be epoch milliseconds; non-numeric input throws NumberFormatException.
		// Two spaces separate date and time here, one in getDatetimeInfo.
		Date date = new Date(Long.parseLong(s));
		StringBuffer dates = new StringBuffer();
		dates.append((date.getYear()+1900))
				.append(".").append((date.getMonth()+1)).append(".")
				.append((date.getDate())).append("  ").append((date.getHours()))
				.append(":").append((date.getMinutes()));
		return dates.toString();
	}
	/**
	 * 从sdcard获取加载icon
	 * 
	 * @param url
	 * @return
	 */

	public static Bitmap getPhotoFromSdcard(String url) {

		// Height and width have separate bounds; e.g. a 1600-wide, 1200-high image gives ratios 1
		// and 4, so a sample size of 4.
		int scleh = 800;
		int sclew = 400;
		BitmapFactory.Options option = new BitmapFactory.Options();
		option.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(url, option);
		if (option.outHeight > scleh || option.outWidth > sclew) {
			int sh = option.outHeight / scleh;
			int sw = option.outWidth / sclew;
			int s = sh > sw ? sh : sw;
			option.inSampleSize = s;
		}
		option.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(url, option);
	}
	
	/**
	 * 获取所有文件的路径简陋是数量大的时候的答应方案
	 * @param lastUpTime
	 * @param context
	 * @return
	 */
	public static ArrayList<String> getAllFilePhotoPaths(long lastUpTime, Context context) {

		// Same root walk as getAllFilePhotoInfos, but it collects only folder paths as strings,
		// which is lighter when there are many folders.
		ArrayList<String> photoList = new ArrayList<String>();

		String[] allFile = PhotoHelper.getInstance().getBackupPath(context);
		int count = allFile.length;
		for (int i = 0; i < count; i++) {
			File f = new File(allFile[i]);
			if (f.exists()) {
				ArrayList<String>  photo = new ArrayList<String>();

				listCaremaFilePaths(photo, f, lastUpTime);
				photoList.addAll(photo);
			}
		}
		return photoList;
	}
	
	
	private static ArrayList<String> listCaremaFilePaths(
			ArrayList<String> photoList, File f, long lastUpTime) {
		if (f.isDirectory()) {
			int num_count = 0;
			// The LocalPhotoDirectory only carries the folder path here; de-duplication uses
			// String equality on that path.
			LocalPhotoDirectory localPhotoDirectory = new LocalPhotoDirectory();
			if (!f.getName().startsWith(".")) {
				File[] t = f.listFiles();
				for (int i = 0; i < t.length; i++) {
					if (t[i].isDirectory()
							&& !t[i].getName().startsWith(".")) {
						listCaremaFilePaths(photoList, t[i], lastUpTime);
					} else if (IsPhoto(t[i])
							&& t[i].lastModified() > lastUpTime) {
						num_count++;
					}
				}
			}
			localPhotoDirectory.childNum = num_count;
			localPhotoDirectory.name = f.getName();
			localPhotoDirectory.path = f.getAbsolutePath();
			if (num_count!= 0 && !photoList.contains(localPhotoDirectory.path)) {
				photoList.add(localPhotoDirectory.path);
			}
		}
		return photoList;
	}
	
}
