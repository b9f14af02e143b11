/*
 * Backs up the device's SMS messages to a server and restores them from it, using the Android SMS
 * content provider and JSON posts through HttpToolkit. getAllList fills smsList from the provider.
 * backup is then called with indexes 0 through backupSize()-1 in order: the first call obtains a
 * batch number, and the messages are posted in groups, with uploadJson, uploadArray and lastTime
 * carried between calls. sendSuccess or sendCannel then reports how the batch ended. Restore goes
 * through insert, which fetches one server page per RESTORE_COUNT indexes, bulk-inserts it and
 * gets thread ids by reflection.
 */
package com.nd.sync.android.spds;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.nd.sync.android.listener.NdPimSynchronizerListener;
import com.nd.sync.android.model.SmsItem;
import com.nd.sync.android.preferences.SyncPreferences;
import com.nd.sync.android.protocol.SyncType;
import com.nd.sync.android.util.HttpToolkit;
import com.nd.sync.android.util.Log;
import com.nd.sync.android.util.oauth.GlobalUserInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PimSmsSource extends PimSource {

	/**
	 * Column names of the SMS content provider; TYPE and ID are public so other classes can use
	 * them.
	 */
	private final String ADDRESS = "address";
	private final String THREAD_ID = "thread_id";
	private final String PERSON = "person";
	private final String DATE = "date";
	public static final String TYPE = "type";
	private final String READ = "read";
	private final String STATUS = "status";
	private final String BODY = "body";
	public static final String ID = "_id";


	public static final String SMS_URI = "content://sms";
	private Handler mHandler;
	private String batchNumber;
	private Context mContext;
	/**
	 * Telephony.Threads instance and its getOrCreateThreadId method, looked up by reflection on
	 * first use and reused afterwards.
	 */
	private Object obj = null;
	private Method  method_getOrCreateThreadId = null;

	/**
	 * Local messages read by getAllList; backup and deletePrevious index into it, and insert
	 * checks restored items against it unless replacing.
	 */
	ArrayList<SmsItem> smsList;
	ArrayList<SmsItem> serverSmsList;
	public PimSmsSource(Context context, Handler handler) {
		mContext = context;
		smsList = new ArrayList<SmsItem>();
		serverSmsList = new ArrayList<SmsItem>();

		mHandler = handler;
	}
	/**
	 * Comma-separated ids of the messages gathered into the current upload; a successful post
	 * resets it.
	 */
	StringBuffer idList = new StringBuffer();

	/**
	 * Reads every message except type 3 (drafts in the Android SMS provider), newest id first,
	 * into smsList, skipping ids listed in servers. A non-null servers also reloads the stored
	 * batch number so a backup can continue under it. The listener gets the full row count,
	 * skipped rows included, on the handler's thread. Errors are printed and leave smsList with
	 * whatever was read.
	 */
	public void getAllList(final ArrayList<String> servers,
			final NdPimSynchronizerListener lister) {

		Cursor cur = null;
		
		String[] projection = new String[] { ID, THREAD_ID, ADDRESS, DATE,
				TYPE, BODY, READ };
		String orderBy = ID + " DESC";
		String selection = TYPE + "<>3";
		if (servers != null)
			batchNumber = SyncPreferences.getLastSmsBacthNumber(mContext);
		try {
			Uri sms = Uri.parse(SMS_URI);
			cur = mContext.getContentResolver().query(sms, projection,
					selection, null, orderBy);
			if (cur != null) {
				final int num = cur.getCount();
				if (lister != null) {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							lister.synchronizeBegin(num);
						}
					});
				}
				if (cur.moveToFirst()) {
					do {
						String sId = cur.getString(0);
						if (servers == null || !servers.contains(sId)) {
							SmsItem tmpSmsItem = new SmsItem();
							tmpSmsItem.id = sId;
							tmpSmsItem.threadID = cur.getString(1);
							tmpSmsItem.address = cur.getString(2);
							if ( tmpSmsItem.address == null )
								tmpSmsItem.address = "";
							
							// A message with no address is flagged to the server as a draft.
							if ( tmpSmsItem.address.equals("") )
								tmpSmsItem.isDraft = 1;
							else
								tmpSmsItem.isDraft = 0;
							
							// Provider dates are in milliseconds and are stored as whole seconds,
							// e.g. 1500000000123 becomes 1500000000.
							tmpSmsItem.date = (int) (cur.getLong(3)/1000);
							tmpSmsItem.tpye = cur.getInt(4);
							tmpSmsItem.body = cur.getString(5);
							tmpSmsItem.read = cur.getInt(6);
							smsList.add(tmpSmsItem);
						}
					} while (cur.moveToNext());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cur!=null)
				cur.close();
		}
	}

	public void getServerList() {

	}

	public void clear() {
		if (null != smsList) {
			smsList.clear();
		}
		if (null != serverSmsList) {
			serverSmsList.clear();
		}
	}

	/**
	 * Deletes from the provider every message now in smsList with one selection such as _id
	 * in(12,7,3); an empty list deletes nothing.
	 */
	public void deletePrevious() {
		if (smsList.size() != 0) {
			String selection = ID + " in(";
			for (int i = 0; i < smsList.size(); i++) {
				selection += smsList.get(i).id + ",";
			}
			// Drops the trailing comma left by the loop.
			selection = selection.substring(0, selection.length() - 1);
			selection += ")";
			Uri uri = Uri.parse(SMS_URI);
			mContext.getContentResolver().delete(uri, selection, null);
		}
	}

	/**
	 * Upload state kept across backup(i) calls: the request being built, its message array and the
	 * time the current group started.
	 */
	JSONObject uploadJson;
	JSONArray uploadArray;
	long lastTime;

	/**
	 * Adds message i to the pending upload and posts at a group boundary or at the last message,
	 * returning the post's code; other calls return 200. Index 0 first asks for a batch number
	 * when none is loaded, and without one every call returns -1. Because the state lives in
	 * fields, indexes must arrive in order starting at 0.
	 */
	@Override
	public int backup(int i) {
		if (i == 0 && batchNumber == null) {
			try {
				applyBatchNumber(smsList.size());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (TextUtils.isEmpty(batchNumber))
			return -1;

		try {
			SmsItem item = smsList.get(i);
			JSONObject itemJson = new JSONObject();
			itemJson.put("message_id", item.id);
			itemJson.put("group_id", item.threadID);
			itemJson.put("data_type", "common");
			itemJson.put("dateline", item.date);
			JSONObject contentJson = new JSONObject();
			contentJson.put("address", item.address);
			contentJson.put("read", item.read);
			contentJson.put("inbox", item.tpye);
			contentJson.put("draft", item.isDraft);
			contentJson.put("text", item.body);
			contentJson.put("served", item.status);
			// Index 0 starts a fresh array; later indexes append to the array left by earlier
			// calls.
			if (i == 0)
				uploadArray = new JSONArray();
			itemJson.put("sms", contentJson);
			uploadArray.put(itemJson);
			// Last message: the remaining items are posted, reusing the request begun at the last
			// group boundary, or a new request if none exists.
			if (i == (smsList.size() - 1)) {
				idList.append(",").append(item.id);
				if (uploadJson == null) {
					uploadJson = new JSONObject();
					uploadJson.put("device_id", GlobalUserInfo.getDeviceIMEI());
					uploadJson.put("batch_number", batchNumber);
				}
				uploadJson.put("data", uploadArray);
				return backup(uploadJson);

			} else {
				// At each multiple of 50 after 0, the array, which already holds item i, is posted
				// and a new request is started. E.g. at i=50 the post carries items 0 through 50,
				// and the next array fills from i=51.
				if (i % 50 == 0) {
					int res = 200;
					if (i != 0) {
						uploadJson.put("data", uploadArray);
						res = backup(uploadJson);
						// Speed figure from the group's duration: 2000 ms gives 10000/2000 = 5.
						utilNum = (int) (10000L/(System.currentTimeMillis() - lastTime));
					}

					idList.append(item.id);
					uploadJson = new JSONObject();
					uploadJson.put("device_id", GlobalUserInfo.getDeviceIMEI());
					uploadJson.put("batch_number", batchNumber);
					if (i != 0) {
						uploadArray = new JSONArray();
						idList = new StringBuffer();
					}
					lastTime = System.currentTimeMillis();
					// Index 0 returns 200 without posting.
					return res;

				} else {
					idList.append(",").append(item.id);
				}
			}

		} catch (JSONException e) {
			Log.e("" + e.toString());
			e.printStackTrace();
		}
		return 200;
	}

	/**
	 * Posts json up to three times, stopping at 200; code 600 is returned at once. Any other final
	 * failure is reported as 0, and success clears idList. Each attempt adds the request length to
	 * flow.
	 */
	private int backup(JSONObject json) {
		HttpToolkit toolkit = new HttpToolkit(GlobalUserInfo.BACKUP_SMS,
				SyncType.Sms, mContext);
		int responseCode = 0;
		for (int i = 0; i < 3; i++) {
			flow += json.toString().length();
			Log.e("backupsms:" + json.toString());
			responseCode = toolkit.DoPost(json);
			Log.e(toolkit.GetResponse());
			if (responseCode == 200)
				break;
			else if(responseCode==600) {
				return responseCode;
				
			}
				
		}

		if (responseCode != 200) {

			responseCode = 0;
		} else {
			idList = new StringBuffer();
			responseCode = 200;
		}
		return responseCode;
	}

	// 申请批量号
	private int applyBatchNumber(int smsCount) throws JSONException {
		// Sends the device id, phone model and message count, retrying up to three times. On 200
		// the returned batch_number, if present, is kept in the field and in preferences for later
		// resumes. A reply that is not JSON throws to the caller.
		HttpToolkit toolkit = new HttpToolkit(
				GlobalUserInfo.SMS_APPLY_BATCH_NUMBER, SyncType.Sms, mContext);
		JSONObject json = new JSONObject();
		json.put("device_id", GlobalUserInfo.getDeviceIMEI());
		String model = Build.MANUFACTURER + " " + Build.MODEL;
		if (TextUtils.isEmpty(model)) {
			model = "android";
		}
		json.put("phone_model", model);
		json.put("total_sms", smsCount);
		int responseCode = 0;
		for (int i = 0; i < 3; i++) {
			flow += json.toString().length();
			responseCode = toolkit.DoPost(json);
			if (responseCode == 200)
				break;
		}

		if (responseCode == 200) {

			String response = toolkit.GetResponse();
			JSONObject responseJson = new JSONObject(response);
			if (responseJson.has("batch_number")) {
				batchNumber = responseJson.getString("batch_number");
				Log.e("batchNumber:" + batchNumber);
				SyncPreferences.SetLastSmsBacthNumber(mContext, batchNumber);

			}
		}

		return responseCode;
	}

	@Override
	public int backupSize() {
		return smsList.size();
	}

	/**
	 * Reports the batch as cancelled; unless that returns -1, the stored last-backup value is
	 * cleared.
	 */
	@Override
	public int sendCannel() {
		int responseCode = sendResult(GlobalUserInfo.SMS_BACKUP_CANCEL);
		if (responseCode != -1)
			SyncPreferences.setLastSmsBackup(mContext, "");
		return responseCode;

	}

	@Override
	public int sendSuccess() {
		int responseCode = sendResult(GlobalUserInfo.SMS_BACKUP_DONE);
		if (responseCode != -1)
			SyncPreferences.setLastSmsBackup(mContext, "");
		return responseCode;
	}

	/**
	 * Posts the device id and batch number to url, retrying up to three times, and returns the
	 * server's count: backup_total_sms for the done url, batch_total_sms otherwise. Returns -1
	 * when there is no batch number, the post fails or the reply lacks the expected JSON.
	 */
	private int sendResult(String url) {
		if (TextUtils.isEmpty(batchNumber))
			return -1;
		HttpToolkit toolkit = new HttpToolkit(url, SyncType.Sms, mContext);
		int responseCode = 0;
		try {
			JSONObject json = new JSONObject();
			json.put("device_id", GlobalUserInfo.getDeviceIMEI());
			json.put("batch_number", batchNumber);
			for (int i = 0; i < 3; i++) {
				flow += json.toString().length();
				responseCode = toolkit.DoPost(json);
				if (responseCode == 200)
					break;
			}
			String response = toolkit.GetResponse();
			Log.e("" + response);
			if (responseCode == 200) {
				json = new JSONObject(response);
				if (url.endsWith(GlobalUserInfo.SMS_BACKUP_DONE))
					return json.getInt("backup_total_sms");
				else
					return json.getInt("batch_total_sms");
			} else {
				return -1;
			}
		} catch (JSONException e) {
		}
		return -1;
	}

	/**
	 * Restores one page of RESTORE_COUNT messages when i is a multiple of it, so calls with
	 * indexes 0, 1, 2... fetch pages at 0, 50, 100...; other indexes return 0. Needs
	 * setBackupHistoryItem to have supplied the source device and batch. Returns -1 on code 600, a
	 * failed post or bad JSON.
	 */
	@Override
	public int insert(int i, boolean replace) {
		if (i % PimSource.RESTORE_COUNT == 0) {
			long lastTime = System.currentTimeMillis();
			try {
				HttpToolkit toolkit = new HttpToolkit(
						GlobalUserInfo.SMS_RESORE, SyncType.Sms, mContext);
				int responseCode = 0;
				JSONObject json = new JSONObject();
				json.put("start", i);
				json.put("size", PimSource.RESTORE_COUNT);
				json.put("from_device_id", mDevice.getDeviceId());
				json.put("from_batch_number", mDevice.getBatchNumber());
				json.put("to_device_id", GlobalUserInfo.getDeviceIMEI());
				Log.e(json.toString());
				for (int t = 0; t < 3; t++) {
					flow += json.toString().length();
					responseCode = toolkit.DoPost(json);
					if (responseCode == 200) {
						break;

					}
					else if(responseCode==600)
						return -1;
				}

				if (responseCode == 200) {
					String response = toolkit.GetResponse();
					flow += response.toString().length();
					Log.e(response);
					JSONObject responseJson = new JSONObject(response);
					JSONArray jsonArray = responseJson.getJSONArray("data");
					int size = jsonArray.length();
					ArrayList<ContentValues> lstValues = new ArrayList<ContentValues>();
					for (int t = 0; t < size; t++) {
						JSONObject object = jsonArray.getJSONObject(t);
						JSONObject contentJson = null;
						// Entries without an sms object are skipped.
						try {
							contentJson = object.getJSONObject("sms");
							if (contentJson == null)
								continue;
						} catch (Exception e) {
							continue;
						}
						SmsItem smsItem = new SmsItem();
						smsItem.address = contentJson.getString("address");
						smsItem.date = object.getInt("dateline");
						smsItem.tpye = contentJson.getInt("inbox");
						smsItem.body = contentJson.getString("text");
						smsItem.read = contentJson.getInt("read");
						// Without replace, an item that smsList.contains already reports is not
						// inserted.
						if (replace || !smsList.contains(smsItem)) {
							ContentValues values = new ContentValues();
							// Each address gets its conversation thread id, or -1 if the lookup
							// fails.
							values.put(THREAD_ID, getOrCreateThreadId(new String[]{smsItem.address}));

							values.put(ADDRESS, smsItem.address);
							// Server dates are seconds; the provider stores milliseconds.
							values.put(DATE, smsItem.date * 1000L);
							values.put(TYPE, smsItem.tpye);
							values.put(BODY, smsItem.body);
							values.put(READ, smsItem.read);
							lstValues.add(values);
						}
					}
					Uri uri = Uri.parse(SMS_URI);

					int lastCount = mContext.getContentResolver().bulkInsert(
							uri, lstValues.toArray(new ContentValues[lstValues.size()]));
					utilNum = (int) (10000L / (System.currentTimeMillis() - lastTime));
					// bulkInsert's count of inserted rows is added to the restored total.
					super.successRestore += lastCount;

				} else {
					return -1;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return -1;
			}

		}
		return 0;
	}

	/**
	 * Wraps the recipients in a set and calls Telephony.Threads.getOrCreateThreadId by reflection,
	 * caching the instance and Method on the first call. Any failure prints the trace and returns
	 * -1.
	 */
	private long getOrCreateThreadId(String[] recipients){
		Set<String>  recipientsSet = new HashSet<String> ();

		for(String recipient:recipients)
			recipientsSet.add(recipient);

		try{
			Object id;
			if(method_getOrCreateThreadId != null){
				id = method_getOrCreateThreadId.invoke(obj, mContext, recipientsSet);
			}else{
				Class<?> c = Class.forName("android.provider.Telephony$Threads");
				Constructor<?> con = c.getDeclaredConstructor();
				con.setAccessible(true);//权限修改
				obj = con.newInstance(); //直接实例化，返回其对象

				method_getOrCreateThreadId = c.getMethod("getOrCreateThreadId", Context.class, Set.class);

				id = method_getOrCreateThreadId.invoke(obj, mContext, recipientsSet);
			}

			return Long.parseLong(id.toString());
		}catch(Exception ex){
			ex.printStackTrace();
			return -1;
		}
	}
}
