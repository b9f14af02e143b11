/*
 * Adapts a PhotoManager to the BaseSyncSource contract: the init*Items hooks fill the inherited
 * item arrays from the manager, and close, backup count, single-photo insert and delete, and
 * no-upload paths are forwarded to it. Most contact-oriented hooks here do nothing or return null
 * or 0. bindDevice asks the server whether this device, identified by its IMEI, is bound and, if
 * it is not, posts the device details up to three times.
 */
package com.nd.sync.android.spds;

import android.content.Context;
import android.os.Handler;

import com.nd.sync.android.listener.NdPhotoSynchronizerListener;
import com.nd.sync.android.listener.SyncListener;
import com.nd.sync.android.model.MomoInfo;
import com.nd.sync.android.photo.PhotoManager;
import com.nd.sync.android.protocol.SyncType;
import com.nd.sync.android.util.HttpToolkit;
import com.nd.sync.android.util.oauth.GlobalUserInfo;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoSyncSource extends BaseSyncSource implements SyncSource {
	public PhotoSyncSource(Context context, NdPhotoSynchronizerListener syncLister, Handler handler) {
		pm = new PhotoManager(context, syncLister);
		this.context = context;
		this.syncLister = syncLister;
	}

	@Override
	public SyncListener getListener() {
		return null;
	}

	PhotoManager pm;

	@Override
	public int getAllBackupCount() {
		return pm.getAllBackupCount();
	}

	@Override
	public void addItem(String reponse) {
	}

	@Override
	public void updateItem(String reponse) {
	}

	@Override
	public void saveUpdateFailneedAddItem() {
	}

	@Override
	public SyncItem getUpdateFailneedAddItem() {
		return null;
	}

	@Override
	public int deleteItem(String key) {
		// Always reports 0 for a string key; the int-keyed overload below does the real deletion.
		return 0;
	}

	@Override
	public void updateItemsHash() {
	}

	@Override
	public void close() {
		pm.close();
	}

	@Override
	protected void initAllItems() {
		allItems = pm.getAllPhotosList();
	}

	@Override
	protected void initNewItems() {
		newItems = pm.getNewContactsList();
	}

	@Override
	protected void initUpdItems() {
		updItems = pm.getUpdContactsList();
	}

	@Override
	protected void initDelItems() {
		delItems = pm.getDelContactsList();
	}

	@Override
	public void clearItems() {

	}

	@Override
	public void prepareSync() {

	}

	@Override
	protected SyncItem getItemContent(SyncItem item) {
		return item;
	}

	@Override
	public void commitSync() {
	}

	@Override
	public void insertBackup(List<Integer> backupList, List<MomoInfo> backupMomoList) {

	}

	@Override
	public JSONObject getContent(String uploadId) {
		return null;
	}

	@Override
	public void insert(List<Integer> backupList, List<MomoInfo> backupMomoList) {

	}

	@Override
	public void update(List<Integer> backupContactList, List<MomoInfo> backupMomoList) {

	}

	@Override
	public void delete(List<Integer> backupItemList) {

	}

	public void insert(String uploadID, String path, int photoId, boolean needscale, long size, String httpKey) {
		// Forwards one upload record, with its path, photo id, scale flag, size and key, to the
		// manager.
		pm.insert(uploadID, path, photoId, needscale, size, httpKey);
	}

	public boolean hasbind;

	public boolean bindDevice(Context c) throws JSONException {

		// hasbind starts true and becomes false only when the server reports the device unbound; a
		// successful bind afterwards leaves it false.
		hasbind = true;
		HttpToolkit httpT = new HttpToolkit("https://api.sync.example/mocloud/check_device/" + GlobalUserInfo.getDeviceIMEI() + ".json", SyncType.Photo, c);

		int responseCode = httpT.DoGet();
		// Any status other than 200 on the check request returns false without attempting a bind.
		if (responseCode == 200) {
			String response = httpT.GetResponse();
			JSONObject ss = new JSONObject(response);
			// A response without is_binded makes getString throw JSONException, which propagates
			// to the caller.
			String isBinded = (ss.getString("is_binded"));
			// Only the exact string "0" means unbound; any other value returns true below.
			if (isBinded.equals("0")) {
				hasbind = false;
				HttpToolkit httpT2 = new HttpToolkit("https://api.sync.example/mocloud/bind_device.json", SyncType.Photo, c);
				// Returns true on the first 200 reply; for example replies 500 then 200 succeed on
				// the second attempt, while three non-200 replies return false.
				for (int j = 0; j < 3; j++) {// 客户端尝试三次
					// The request body is rebuilt from the build fields and IMEI on each attempt.
					JSONObject js1 = new JSONObject();
					js1.put("device_name", android.os.Build.DISPLAY);
					js1.put("device_id", GlobalUserInfo.getDeviceIMEI());
					js1.put("device_os", android.os.Build.VERSION.RELEASE);
					js1.put("device_model", android.os.Build.MODEL);
					int httpstatus = httpT2.DoPost(js1);
					if (httpstatus == 200) {
						return true;
					}
				}
				return false;
			}
			return true;
		} else {
			return false;
		}
	}

	public void delete(String uploadID, String path) {
		pm.delete(uploadID, path);
	}

	public int deleteItem(int keyMoId, String key) {
		// Removes the photo identified by both the numeric id and the key, returning the manager's
		// result.
		return pm.deletePhoto(keyMoId, key);
	}

	Context context;

	NdPhotoSynchronizerListener syncLister;

	public void addNoUploadPath(String path) {
		// Passes the path to the manager to record it as one that should not be uploaded.
		pm.addNoUploadPath(path);
	}
}
