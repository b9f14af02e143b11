/*
 * Manages conversation background images. It seeds built-in backgrounds into BackgroundImageDb
 * once, records local and downloaded images there, and maps phone numbers to chosen backgrounds in
 * ConvBgDb. The number "0" is the key for the background row that applies to all conversations.
 * Images are classified by the marker stored as their small icon URL. Further helpers download
 * image bytes over HTTP and write bitmaps or temp photos under external storage, and each call
 * opens a new database helper.
 */
package com.nd.sms.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Environment;

import com.nd.sms.database.BackgroundImageDb;
import com.nd.sms.database.ConvBgDb;
import com.nd.sms.model.BackImage;
import com.nd.sms.model.ConversationBackground;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class SmsBackgroundUtil {

	public static final String IS_INSERT_INNER = "IS_INSERT_INNER";
	public static final String ALL_CONVERSATION_BACK_IMAGE = "ALL_CONVERSATION_BACK_IMAGE";
	public static final String INNER_PIC_BIG = "inner_pic_big";
	public static final String INNER_PIC_SMALL = "inner_pic_small";
	public static final String LOCAL_PIC_URL = "local_pic_url";
	/**
	 * Directory on external storage for saved backgrounds, evaluated once at class load.
	 */
	public static final String LOCAL_PIC_PATH = Environment
			.getExternalStorageDirectory().getPath()
			+ File.separator
			+ "ndSms"
			+ File.separator + "background";
	/**
	 * insertInnerBg reads innerPicSmallNames and innerPicBigNames at the same index, and reads
	 * innerNames only at index 0.
	 */
	public static final String[] innerNames = { "无", "蓝色天空", "ceshi2", "ceshi3" };
	public static final String[] innerPicSmallNames = {
			"sms_background_default", "sms_background_blue_small",
			"sms_background_keai_small", "sms_background_huian_small" };
	/**
	 * The empty first entry pairs with the default small image, giving that background no large
	 * image name.
	 */
	public static final String[] innerPicBigNames = { "",
			"sms_background_blue_big", "sms_background_keai_big",
			"sms_background_huian_big" };

	/**
	 * Built-in entries store INNER_PIC_SMALL as their small icon URL, so that marker identifies
	 * them; a null small URL throws here.
	 */
	public static boolean isInnerBg(BackImage backImge) {
		return backImge.getIconSmallUrl().equals(INNER_PIC_SMALL);
	}

	/**
	 * Local entries are recognised by LOCAL_PIC_URL in the same field.
	 */
	public static boolean isLocaleBg(BackImage backImge) {
		return backImge.getIconSmallUrl().equals(LOCAL_PIC_URL);
	}

	public static boolean isHasSdcard() {
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	public static File getLocalPicFile() {
		// Returns null when external storage is not mounted, so callers must check before use.
		return isHasSdcard() ? new File(LOCAL_PIC_PATH, "aaa.png") : null;
	}

	public static void insertInnerBg(Context context) {
		System.out.println("--->insertInnerBg");
		SharedPreferencesUtil spu = new SharedPreferencesUtil(context);
		// The preference flag makes seeding happen once; later calls do nothing while the flag
		// stays true.
		boolean isInsert = spu.getBoolean(IS_INSERT_INNER, false);
		if (!isInsert) {
			BackgroundImageDb db = new BackgroundImageDb(context);
			// Adds one row per small image name, four in all, each with the first display name and
			// the built-in markers as its URLs.
			for (int i = 0; i < innerPicSmallNames.length; i++) {
				BackImage backImage = new BackImage(innerNames[0],
						INNER_PIC_BIG, INNER_PIC_SMALL, innerPicSmallNames[i],
						innerPicBigNames[i]);
				db.add(backImage);
			}
			spu.putBoolean(IS_INSERT_INNER, true);
		}
	}

	public static BackImage insertLocalerBg(Context context, String number,
			String path) {
		BackgroundImageDb db = new BackgroundImageDb(context);
		BackImage image = new BackImage(number, path);
		db.add(image);
		// Re-reads the row by number, so the returned object reflects what the database stored
		// rather than the unsaved instance.
		return getLocaleBgImageByNumber(context, number);
	}

	public static void insertNetBg(Context context, BackImage backImage) {
		BackgroundImageDb db = new BackgroundImageDb(context);
		db.add(backImage);
	}

	public static void updateNetBg(Context context, BackImage backImage) {
		BackgroundImageDb db = new BackgroundImageDb(context);
		db.update(backImage);
	}

	public static ConversationBackground getConvBg(Context context, String number) {
		ConvBgDb convDb = new ConvBgDb(context);
		ConversationBackground queryBgImagePathByNumber = convDb
				.queryBgImagePathByNumber(number);
		return queryBgImagePathByNumber;
	}

	public static void insertOrUpdateALLConvBg(Context context,
			BackImage backImage) {
		ConvBgDb convDb = new ConvBgDb(context);
		ConversationBackground conversationBackground = new ConversationBackground();
		conversationBackground.setBgImageId(String.valueOf(backImage.getId()));
		// The same key "0" is used for the existence check, which chooses between update and
		// insert.
		conversationBackground.setPhoneNumber("0");
		conversationBackground.setPath(backImage.getBackgroundPath());
		// Updates when a row for the key exists and inserts otherwise, so repeated calls update
		// rather than add.
		if (convDb.isExsistsByMsgId("0")) {
			convDb.update(conversationBackground);
		} else {
			convDb.add(conversationBackground);
		}
	}
	
	public static ConversationBackground queryAllConverBg(Context context){
		ConvBgDb convDb = new ConvBgDb(context);
		// Reads the all-conversations row stored under key "0".
		return convDb.queryBgImagePathByNumber("0");
	}

	public static void insertOrUpdateConvBg(Context context, String number,
			BackImage backImage) {
		ConvBgDb convDb = new ConvBgDb(context);
		ConversationBackground conversationBackground = new ConversationBackground();
		conversationBackground.setBgImageId(String.valueOf(backImage.getId()));
		conversationBackground.setPhoneNumber(number);
		conversationBackground.setPath(backImage.getBackgroundPath());
		// Same update-or-insert as the all-conversations case, but keyed by the given phone
		// number.
		if (convDb.isExsistsByMsgId(number)) {
			convDb.update(conversationBackground);
		} else {
			convDb.add(conversationBackground);
		}
	}

	public static List<BackImage> getAllBackImage(Context context, String id) {
		BackgroundImageDb bgImagedb = new BackgroundImageDb(context);
		return bgImagedb.queryAll(id);
	}

	public static byte[] getImage(final String urlPath) throws Exception {
		URL url;
		byte[] data = null;
		url = new URL(urlPath);
		HttpURLConnection conn = null;
		conn = (HttpURLConnection) url.openConnection();
		// Connect timeout of 5 seconds; no read timeout is set.
		conn.setConnectTimeout(5 * 1000);
		conn.setRequestMethod("GET");
		// HttpURLConnection throws from getInputStream on error statuses, so those surface as
		// exceptions. Any other status that is not 200 returns null.
		InputStream inputStream = conn.getInputStream();
		if (conn.getResponseCode() == 200) {
			data = readStream(inputStream);
		}
		return data;
	}

	/**
	 * 从输入流中获取数据
	 * 
	 * @param inStream
	 *            输入流
	 * @return
	 * @throws Exception
	 */
	public static byte[] readStream(InputStream inStream) throws Exception {
		ByteArrayOutputStream outStream = null;
		outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = -1;
		// Copies in 1024-byte chunks until end of stream, then closes the input stream as well, so
		// callers must not reuse it.
		while ((len = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		outStream.close();
		inStream.close();
		return outStream.toByteArray();
	}

	public static String saveFile(Bitmap bm, String fileName)
			throws IOException {
		File dirFile = new File(LOCAL_PIC_PATH);
		if (!dirFile.exists()) {
			// Creates the whole directory chain on first save.
			dirFile.mkdirs();
		}
		File myCaptureFile = new File(LOCAL_PIC_PATH + File.separator
				+ fileName);
		BufferedOutputStream bos = new BufferedOutputStream(
				new FileOutputStream(myCaptureFile));
		// The text after the last dot picks the format. "png" in any case gives PNG and anything
		// else gives JPEG; e.g. "bg.JPG" gives JPEG, and a name without a dot uses the whole name
		// and also gives JPEG.
		String fileExtension = fileName.substring(fileName.lastIndexOf(".") + 1);
		if (fileExtension.toLowerCase().equals("png")) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, bos);
		} else {
			bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
		}
		bos.flush();
		bos.close();

		// Returns the absolute path of the written file.
		return myCaptureFile.getAbsolutePath();
	}

	public static File getPhotoFile() {
		File newDir;
		File photo = null;
		// Without mounted external storage the method returns null.
		if (isHasSdcard()) {
			StringBuilder sBuilder = new StringBuilder();
			sBuilder.append(Environment.getExternalStorageDirectory()
					.getAbsolutePath());
			sBuilder.append(File.separator).append("/ndSms/temp")
					.append(File.separator);
			newDir = new File(sBuilder.toString());
			if (!newDir.exists())
				newDir.mkdirs();
			// The file name is fixed, so every call points at the same temp photo.
			photo = new File(newDir, "tempphoto.png");
		}
		return photo;
	}

	public static BackImage getLocaleBgImageByNumber(Context context,
			String number) {
		BackgroundImageDb db = new BackgroundImageDb(context);
		return db.queryLocaleByNumber(number);
	}

	public static boolean hasNetBackImage(Context context,
			BackImage netBackImage) {
		BackgroundImageDb bgDb = new BackgroundImageDb(context);
		BackImage queryByBgNetId = bgDb.queryByBgNetId(netBackImage
				.getNetBgId());
		// Presence is decided only by the network id; other fields of the argument are not
		// compared.
		return queryByBgNetId != null;
	}

	public static void deleteAllConvBg(Context context) {
		ConvBgDb db = new ConvBgDb(context);
		db.deleteAll();

	}

	/**
	 * Check if there is any application that can handle your intent
	 * 
	 * @param context
	 * @param intent
	 * @return
	 */
	public static boolean isIntentAvailable(Context context, Intent intent) {
		final PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				PackageManager.GET_ACTIVITIES);
		// True when at least one activity resolves the intent.
		return list.size() > 0;
	}
}
