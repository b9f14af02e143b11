/*
 * Backs up the device call log to a server in numbered batches and restores it from there.
 * getAllList reads the call log into callList, skipping ids already in lastList. backup(index) is
 * then called for each index from 0 upward: it gets a batch number if none is held, gathers
 * entries into a JSON array and posts the array every 50 entries and at the last entry.
 * sendSuccess or sendCannel then closes the batch on the server. insert fetches pages of 50
 * records and bulk-inserts them, using callList to skip existing records unless overwriting.
 */
package com.nd.sync.android.spds;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.provider.CallLog;
import android.text.TextUtils;

import com.nd.sync.android.listener.NdPimSynchronizerListener;
import com.nd.sync.android.model.CallItem;
import com.nd.sync.android.preferences.SyncPreferences;
import com.nd.sync.android.protocol.SyncType;
import com.nd.sync.android.util.HttpToolkit;
import com.nd.sync.android.util.Log;
import com.nd.sync.android.util.oauth.GlobalUserInfo;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通讯记录备份
 */
public class PimCallSource extends PimSource
{
	/**
	 * Request body for the current chunk; it carries over between backup calls until posted.
	 */
	JSONObject uploadJson;
	JSONArray uploadArray;
	StringBuffer idList = new StringBuffer();
	/**
	 * Start time in milliseconds of the current chunk, used to compute utilNum when the chunk is
	 * posted.
	 */
	long lastTime;
	private Context mContext;
	ArrayList<CallItem> callList;
	/**
	 * Loaded from preferences in getAllList or obtained in applyBatchNumber; while it is empty,
	 * backup returns -1 and sendResult returns -1.
	 */
	private String batchNumber;
	private Handler mHandler;
	
	public PimCallSource(Context context, Handler handler)
	{
		mContext = context;
		callList = new ArrayList<CallItem>();
		mHandler = handler;
	}

	@Override
	public void getAllList(ArrayList<String> lastList, 
			final NdPimSynchronizerListener lister)
	{
		Cursor cur = null;

		String[] projection = new String[] { CallLog.Calls._ID,
				CallLog.Calls.NUMBER, CallLog.Calls.DATE,
				CallLog.Calls.TYPE, CallLog.Calls.DURATION };

		// An incremental run (lastList given) reuses the saved batch number so new entries join
		// that batch; otherwise the field is left as it is and backup may request a new one.
		if (lastList != null)
		{
			batchNumber = SyncPreferences.getLastCallBacthNumber(mContext);
		}

		try
		{
			cur = mContext.getContentResolver().query(
					CallLog.Calls.CONTENT_URI, projection, null, null, null);
			// The count includes rows that are later skipped because their id is in lastList.
			final int num = cur.getCount();
			if(lister != null)
			{
				// The begin callback is posted so that it runs on the handler's thread rather than
				// the querying thread.
				mHandler.post(new Runnable()
				{
					
					@Override
					public void run()
					{
						lister.synchronizeBegin(num);
					}
				});
			}
			if (cur.moveToFirst())
			{
				String id;
				do
				{
					id = cur.getString(0);
					if (lastList == null || !lastList.contains(id))
					{
						CallItem item = new CallItem();
						// A non-numeric id throws here; the catch below ends the scan and keeps
						// the items already added.
						item.id = Integer.valueOf(id);
						item.number = cur.getString(1);
						// Milliseconds become whole seconds, e.g. 1,700,000,000,123 ms gives
						// 1,700,000,000.
						item.date = (int) (cur.getLong(2) / 1000);
						item.type = cur.getInt(3);
						item.duration = cur.getInt(4);

						callList.add(item);
					}
				} while (cur.moveToNext());
			}

		} catch (Exception e)
		{
			e.printStackTrace();
		}finally{
			if(cur != null)
				cur.close();
		}
	}


	@Override
	public int backup(int index)
	{
		int result = HttpURLConnection.HTTP_OK;

		// A batch number is requested only at index 0. If the request fails, batchNumber stays
		// empty and every index returns -1.
		if (index == 0 && batchNumber == null)
		{
			try
			{
				applyBatchNumber(callList.size());// 获取batch批号

			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		if (TextUtils.isEmpty(batchNumber))
		{
			result = -1;
		} else
		{

			try
			{
				// index must lie within 0..callList.size()-1, and calls must start at 0, because
				// uploadArray is first created at index 0.
				CallItem callItem = callList.get(index);
				JSONObject logJson = new JSONObject();
				logJson.put("number", callItem.number);
				logJson.put("call_id", callItem.id);
				logJson.put("date", callItem.date);
				logJson.put("duration", callItem.duration);
				logJson.put("type", callItem.type);
				logJson.put("name", callItem.name);

				if (index == 0)
				{
					uploadArray = new JSONArray();
				}

				uploadArray.put(logJson);

				// With a single entry, index 0 is also the last, so the body is built here without
				// "data_type".
				if (index == callList.size() - 1)// 最后一条
				{
					idList.append(",").append(callItem.id);
					if (uploadJson == null)
					{
						uploadJson = new JSONObject();
						uploadJson.put("device_id", GlobalUserInfo.getDeviceIMEI());
						uploadJson.put("batch_number", batchNumber);
					}
					uploadJson.put("data", uploadArray);
					result = backup(uploadJson);
				} else
				{
					// The current entry is added before a flush, so with 120 entries the posts
					// happen at index 50 (entries 0–50), at 100 (entries 51–100) and at 119
					// (entries 101–119).
					if (index % 50 == 0)
					{

						if (index != 0)
						{
							uploadJson.put("data", uploadArray);
							// The return value of this call reflects only this post: 200 on
							// success, 0 after three failures.
							result = backup(uploadJson);
							// Rate of the finished chunk, e.g. 2,000 ms elapsed gives 10000/2000 =
							// 5.
							utilNum = (int)(10000 /(System.currentTimeMillis() - lastTime));
						}

						idList.append(callItem.id);
						uploadJson = new JSONObject();
						uploadJson.put("device_id", GlobalUserInfo.getDeviceIMEI());
						uploadJson.put("batch_number", batchNumber);
						uploadJson.put("data_type", "common");
						if (index != 0)
						{
							uploadArray = new JSONArray();
							idList = new StringBuffer();
						}
						
						lastTime = System.currentTimeMillis();

					} else
					{
						idList.append(",").append(callItem.id);
					}
				}

			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Posts the body up to three times and stops at the first 200. It returns 200 or 0 and clears
	 * idList on success. Every attempt adds the body length to flow.
	 */
	private int backup(JSONObject backupJson)
	{

		int result = HttpURLConnection.HTTP_OK;

		HttpToolkit toolkit = new HttpToolkit(GlobalUserInfo.BACKUP_CALL,
				SyncType.Call, mContext);

		for (int i = 0; i < 3; i++)
		{
			flow += backupJson.toString().length();
			result = toolkit.DoPost(backupJson);
			Log.e(toolkit.GetResponse());
			if (result == HttpURLConnection.HTTP_OK)
			{
				break;
			}
		}
		if (result != HttpURLConnection.HTTP_OK)
			result = 0;
		else
		{
			result = HttpURLConnection.HTTP_OK;
			idList = new StringBuffer();
		}

		return result;
	}

	/**
	 * 申请一个批号
	 * 
	 * @throws JSONException
	 */
	private int applyBatchNumber(int totalcall) throws JSONException
	{
		// Returns 200 even when the response has no batch_number; batchNumber then stays empty and
		// backup fails with -1.
		int result = 0;
		HttpToolkit toolkit = new HttpToolkit(GlobalUserInfo.CALL_APPLY_BATCH_NUMBER,
				SyncType.Call, mContext);

		JSONObject json = new JSONObject();
		json.put("device_id", GlobalUserInfo.getDeviceIMEI());
		String model = Build.MODEL + " " + Build.MANUFACTURER;
		if (TextUtils.isEmpty(model))
			model = "android";
		json.put("phone_model", model);
		json.put("total_call", totalcall);

		for (int i = 0; i < 3; i++)
		{
			flow += json.toString().length();
			result = toolkit.DoPost(json);

			if (result == HttpURLConnection.HTTP_OK)
				break;
		}

		if (result == HttpURLConnection.HTTP_OK)
		{
			String response = toolkit.GetResponse();
			flow += response.length();
			JSONObject resultJson = new JSONObject(response);
			if (resultJson.has("batch_number"))
			{
				batchNumber = resultJson.getString("batch_number");

				// Saved so that a later incremental getAllList can continue the same batch.
				SyncPreferences.SetLastCallBacthNumber(mContext, batchNumber);
			}

			result = HttpURLConnection.HTTP_OK;
		}

		return result;
	}

	@Override
	public int backupSize()
	{
		return callList.size();
	}

	@Override
	public int sendCannel()
	{
		// The saved last-backup value is cleared only when the server answered and its reply
		// parsed.
		int result = sendResult(GlobalUserInfo.CALL_BACKUP_CANCEL);
		if (result != -1)
			SyncPreferences.setLastCallBackup(mContext, "");

		return result;
	}

	@Override
	public int sendSuccess()
	{
		int result = sendResult(GlobalUserInfo.CALL_BACKUP_DONE);
		if (result != -1)
			SyncPreferences.setLastCallBackup(mContext, "");

		return result;
	}
	
	/**
	 * Returns -1 when there is no batch number, when no attempt returns 200, or when the reply is
	 * not valid JSON. Otherwise it returns the done-total or the batch-total count, chosen by the
	 * URL suffix.
	 */
	private int sendResult(String url)
	{
		int result = -1;
		
		if (!TextUtils.isEmpty(batchNumber))
		{
			HttpToolkit toolkit = new HttpToolkit(url, SyncType.Call, mContext);
			int code = 0;
			
			try
			{
				JSONObject json = new JSONObject();
				json.put("device_id", GlobalUserInfo.getDeviceIMEI());
				json.put("batch_number", batchNumber);
			
				for (int i = 0; i < 3; i++)
				{
					flow += json.toString().length();
					code = toolkit.DoPost(json);
					if (code == HttpURLConnection.HTTP_OK)
						break;
				}
					
	
				if (code == HttpURLConnection.HTTP_OK)
				{
					String response = toolkit.GetResponse();
					flow += response.length();
					Log.e("" + response);
					JSONObject resultJson = new JSONObject(response);
					if(url.endsWith(GlobalUserInfo.CALL_BACKUP_DONE))
						result = resultJson.getInt("backup_total_call");
					else
						result = resultJson.getInt("batch_total_call");
				}
			}catch(JSONException e)
			{
				result = -1;
			}
			
		}
		
		return result;
	}
	


	@Override
	public void clear()
	{
		if (callList != null)
			callList.clear();
	}

	@Override
	public void getServerList()
	{

	}


	@Override
	public void deletePrevious()
	{

		// 删除先前的通话记录
		if(callList.size() == 0)
			return ;
		// Builds a clause from the ids in callList, e.g. ids 3 and 7 give "_id in(3,7)". The
		// trailing comma is cut before the parenthesis is closed.
		String whereCondition = "_id in(";
		for (int i = 0; i < callList.size(); i++)
		{
			whereCondition += callList.get(i).id + ",";
		}
		// 去掉最后一个，
		whereCondition = whereCondition.substring(0,
				whereCondition.length() - 1)
				+ ")";

		mContext.getContentResolver().delete(CallLog.Calls.CONTENT_URI,
				whereCondition, null);
	}

	@Override
	public int insert(int position, boolean isOverwrite)
	{
		// Only positions that are multiples of 50 fetch data; each one requests the page of 50
		// that covers the following positions, and other positions return 0 at once.
		if(position % 50 == 0)
		{
			long startTime = System.currentTimeMillis();
			try
			{
				HttpToolkit toolkit = new HttpToolkit(GlobalUserInfo.CALL_RESORE, SyncType.Call, mContext);
				int result = 0;
				JSONObject json = new JSONObject();
				json.put("start", position);
				json.put("size", 50);//restore number
				// mDevice is the source device whose backup batch is restored onto this device.
				json.put("from_device_id", mDevice.getDeviceId());
				json.put("from_batch_number", mDevice.getBatchNumber());
				json.put("to_device_id", GlobalUserInfo.getDeviceIMEI());
			
				for (int i = 0; i < 3; i++)
				{
					flow += json.toString().length();
					result = toolkit.DoPost(json);
					// A response code of 600 ends the restore at once with -1, without further
					// attempts.
					if (result == HttpURLConnection.HTTP_OK)
						break;
					else if(result == 600)
						return -1;
				}
					

				if (result == HttpURLConnection.HTTP_OK)
				{
					String response = toolkit.GetResponse();
					flow += response.length();
					Log.e(response);
					
					JSONObject resultJson = new JSONObject(response);
					JSONArray callArray = resultJson.getJSONArray("data");
					
					int length = callArray.length();
					
					ArrayList<ContentValues> lstValues = new ArrayList<ContentValues>();
					for( int i = 0 ; i < length; i++ )
					{
						JSONObject callJson = callArray.getJSONObject(i);
						// Restored items have no id, so the contains check below depends on how
						// CallItem defines equality.
						CallItem call = new CallItem();
						call.number = callJson.getString("number");
						call.date = callJson.getInt("date");
						call.type = callJson.getInt("type");
						call.duration = callJson.getInt("duration");
						// 如果本地没有该记录，则加入
						if (isOverwrite || !callList.contains(call) )
						{
							ContentValues callValue = new ContentValues();
							callValue.put("number", call.number);
							// Seconds are converted back to milliseconds, e.g. 1,700,000,000
							// becomes 1,700,000,000,000.
							callValue.put("date", call.date * 1000L);// 记住一定要加上000，不然显示的time就是到1970年6月了
							callValue.put("type", call.type);
							callValue.put("duration", call.duration);

							lstValues.add(callValue);
						}
					}
					
					// The number of rows the resolver reports as inserted is added to
					// successRestore. When the page is empty or every record already exists, 0 is
					// added.
					int insertNum = mContext.getContentResolver().bulkInsert(CallLog.Calls.CONTENT_URI, lstValues.toArray(new ContentValues[lstValues.size()]));
					
					utilNum = (int)(10000 / (System.currentTimeMillis() - startTime));
					successRestore+= insertNum;
				}
				else
				{
					return -1;
				}
			} catch (JSONException e)
			{
				e.printStackTrace();
				return -1;
			}
		}
		
		// Returns 0 on success and -1 on a failed request or a parse error. Progress shows only
		// in successRestore.
		return 0;
	}

}
