/*
 * Exposes photo backup as a singleton facade. It starts full or selective sync runs on worker
 * threads, handles login and logout, and forwards listing, download, delete, space and folder
 * requests to PhotoHelper. State is shared through static fields: the context and handler are
 * copied from NdSynchronizer when getInstance finds them null, and the SyncManger and HttpToolkit
 * flags are reset by init and changed by synchronize, cancel and cannelPhotoDown. Asynchronous
 * methods do their work on a new thread and post listener callbacks through the shared handler, so
 * getInstance must have found a handler before they are used.
 */
package com.nd.sync.android.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.nd.sync.android.listener.CloudImageLister;
import com.nd.sync.android.listener.DownCloudImageLister;
import com.nd.sync.android.listener.GetCloudImageLister;
import com.nd.sync.android.listener.GetDeviceUploadInfoLister;
import com.nd.sync.android.listener.GetLocalImageLister;
import com.nd.sync.android.listener.GetServerSpaceSizeLister;
import com.nd.sync.android.listener.NdPhotoSynchronizerListener;
import com.nd.sync.android.listener.UploadPhotosInfoPerDeviceLister;
import com.nd.sync.android.preferences.SettingPreferences;
import com.nd.sync.android.protocol.SyncType;
import com.nd.sync.android.sync.NdSynchronizeResult;
import com.nd.sync.android.sync.NdSynchronizerError;
import com.nd.sync.android.sync.PhotoHashManager;
import com.nd.sync.android.sync.SyncManger;
import com.nd.sync.android.util.HttpToolkit;
import com.nd.sync.android.util.PhotoHelper;
import com.nd.sync.android.util.SyncUtils;
import com.nd.sync.android.util.Utils;
import com.nd.sync.android.util.oauth.GlobalUserInfo;
import com.nd.sync.android.util.oauth.OAuthHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NdPhotoSynchronizer {

	/**
	 * Shared by every instance call. It is set by init, or by getInstance from
	 * NdSynchronizer.sContext only while it is still null, so a context passed to init first is
	 * kept.
	 */
	static Context mContext;
	/**
	 * The single instance, created lazily by getInstance without locking.
	 */
	public static NdPhotoSynchronizer sNdAddressBookSynchronizer = null;
	SyncThread syncThread;
	/**
	 * Handler that receives every posted listener callback and is passed on to SyncManger and
	 * PhotoHelper; only getInstance assigns it.
	 */
	private static Handler handler;

	/**
	 * Each call also fills in the context and handler if they are still null, so a later call can
	 * pick up values NdSynchronizer set after the first call.
	 */
	public static NdPhotoSynchronizer getInstance() {
		if (sNdAddressBookSynchronizer == null) {
			sNdAddressBookSynchronizer = new NdPhotoSynchronizer();
		}
		if (mContext == null) {
			mContext = NdSynchronizer.sContext;
		}
		if (handler == null) {
			handler = NdSynchronizer.mHandler;
		}
		return sNdAddressBookSynchronizer;
	}

	private NdPhotoSynchronizer() {

	}

	/**
	 * 初始化
	 * 
	 * @param context
	 */
	public static void init(Context context) {
		// Resets the sync-running and stop flags and re-enables photo downloads, so downloads
		// stopped through cannelPhotoDown work again after init.
		GlobalUserInfo.setAppContext(context);
		SyncManger.sPhotoIng = false;
		SyncManger.sPhoto_Stop = false;
		HttpToolkit.sPhotoCanDown = true;
		mContext = context;
	}

	/**
	 * 同步图片
	 * 
	 * @param listener
	 * @return
	 */
	public int synchronize(NdPhotoSynchronizerListener listener) {
		int i = 0;
		try {
			SyncManger.sPhoto_Stop = false;
			// Returns 0 once the thread starts, not when sync ends; results arrive through the
			// listener. A failure to create or start the thread yields -1.
			syncThread = new SyncThread(mContext, listener);
			syncThread.setName("ndphoto");
			syncThread.start();
		} catch (Exception e) {

			i = -1;
		}
		return i;
	}
	
	public int cancel(){
		int i = -1;
		try {
			// Only raises the shared stop flag and returns 0; both synchronize methods clear the
			// flag again before starting a new run.
			SyncManger.sPhoto_Stop = true;
			i = 0;
		} catch (Exception e) {

		}
		return i;
	}
	
	/**
	 * 登陆
	 * 
	 * @param c
	 * @param ndlogUin
	 * @param sid
	 * @param appid
	 * @param id
	 * @param secrect
	 * @return
	 */
	public int NdSynchronizerLogin(Context c, String ndlogUin, String sid,int appid,String id,String secrect) {
		OAuthHelper oAuthHelper = new OAuthHelper();
		int code = oAuthHelper.OAuthLogin(c, ndlogUin, sid, appid, id, secrect, GlobalUserInfo.PHOTO_CHECK_91_LOGIN,
				SyncType.Photo);
		// Any code other than SERVER_SUCCESS is returned unchanged, and the stored user is left as
		// it was.
		if (code == HttpToolkit.SERVER_SUCCESS) {
			SettingPreferences.setUser(mContext, ndlogUin);
			code = HttpToolkit.SERVER_SUCCESS;
		}
		return code;
	}

	/**
	 * 登出
	 * 
	 * @param c
	 */
	public void NdSynchronizerLogout(Context c) {
		// Clears the stored user before GlobalUserInfo drops the photo login.
		SettingPreferences.setUser(c, "");
		GlobalUserInfo.logout(c, SyncType.Photo);
	}

	/**
	 * 选择性同步
	 * 
	 * @param mPhotoSyncListener
	 * @param sSelectUploadPhotoList
	 * @return
	 */
	public int synchronize(final NdPhotoSynchronizerListener mPhotoSyncListener, final ArrayList<String> sSelectUploadPhotoList) {
		int i = -1;

		try {
			// First fetches the local list filtered by the excluded folders. The sync thread
			// starts only from the success callback, with the selected paths and that list.
			getNewLocalImageList(new GetLocalImageLister() {
				@Override
				public void success(ArrayList<String> sNoUploadPootoList) {

					SyncManger.sPhoto_Stop = false;
					PhotoSyncThread syncThread = new PhotoSyncThread(mContext, mPhotoSyncListener, sSelectUploadPhotoList, sNoUploadPootoList);
					syncThread.setName("ndphpotosync");
					syncThread.start();
				}
				@Override
				public void fail() {
					NdSynchronizerError error = new NdSynchronizerError();
					error.setErrorCode(NdSynchronizerError.CHECKNETWORK);
					mPhotoSyncListener.synchronizeDidFinish(error, new NdSynchronizeResult());
				}
			});
			// A return of 0 means only that the listing was requested. A listing failure is
			// reported later through the listener as a CHECKNETWORK error with an empty result.
			i = 0;
		} catch (Exception e) {
			
		}
		return i;
	}
	
	
	
	
	/**
	 * 本地更新的图片
	 */
	public int getLocalChangePhoto(){
		return SyncUtils.getInstace().getLocalChangePhoto(mContext);
	}
	
	
	/**
	 * 设置保存图片目录
	 * 
	 * @param path
	 * @return
	 */
	public boolean setDataFolder(String path) {
		boolean flage = false;
		// Saves the path only if it names an existing directory. A plain file or a missing path
		// returns false, and the stored download path is unchanged.
		File f = new File(path);
		if (f != null && f.exists()) {
			if (f.isDirectory()) {
				SettingPreferences.setPhotoDownPath(mContext, path);
				flage = true;
			}
		}
		return flage;
	}

	/**
	 * 获取保存目录
	 * 
	 * @return
	 */
	String getDataFolder() {
		return PhotoHelper.getInstance().getDownPath(mContext);
	}

	/**
	 * 获取多设备同步列表
	 * 
	 * @param lister
	 */
	public void getDeviceUploadInfo(GetDeviceUploadInfoLister lister) {
		PhotoHelper.getInstance().getDeviceUploadInfo(lister, handler, mContext);
	}

	/**
	 * 获取列表
	 * 
	 * @param deviceIDList
	 * @param lister
	 */

	public void getUploadPhotosInfoPerDevice(ArrayList<String> deviceIDList, UploadPhotosInfoPerDeviceLister lister) {
		PhotoHelper.getInstance().getUploadPhotosInfoPerDevice(deviceIDList, lister, handler, mContext);
	}

	/**
	 * 获取列表
	 * 
	 * @param deviceID
	 * @param lister
	 */

	public void getUploadPhotosInfoPerDevice(String deviceID, UploadPhotosInfoPerDeviceLister lister) {
		// Wraps a single ID, for example "d1" becomes ["d1"], and delegates to the list overload.
		ArrayList<String> deviceIDList = new ArrayList<String>();
		deviceIDList.add(deviceID);
		getUploadPhotosInfoPerDevice(deviceIDList, lister);
	}

	/**
	 * 获取缩略图
	 * 
	 * @param path
	 * @return
	 */
	public Bitmap getCloudThumbImage(String path) {
		Bitmap btitmap = null;
		// Runs on the calling thread; any exception is swallowed and null is returned.
		String url = "http://v1.api.cloud.example/filecloud/file_download/" + path + ".json";
		try {
			btitmap = PhotoHelper.getInstance().getBitmapThumb(url, mContext);
		} catch (Exception e) {}
		return btitmap;
	}
	
	/**
	 * 中图
	 * @param path
	 * @return
	 */
	public Bitmap getCloudMiddleImage(String path) {
		Bitmap btitmap = null;
		String url = "http://v1.api.cloud.example/filecloud/file_download/" + path + ".json";
		try {
			btitmap = PhotoHelper.getInstance().getBitmapMiddle(url, mContext);
		} catch (Exception e) {}
		return btitmap;
	}

	/**
	 * 获取网络原图
	 * 
	 * @param path
	 * @param liseter
	 */

	public void getCloudImage(String path, final GetCloudImageLister liseter) {
		// The fetch runs on a new thread, and success or fail is posted to the shared handler, so
		// the listener runs on that handler's thread.
		final String url = "http://v1.api.cloud.example/filecloud/file_download/" + path + ".json";
		new Thread() {
			public void run() {
				try {
					final Bitmap bmp = PhotoHelper.getInstance().getBitmap(url, mContext);
					handler.post(new Runnable() {
						@Override
						public void run() {
							liseter.success(bmp);
						}
					});
				} catch (Exception e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							liseter.fail();
						}
					});
				}
			}
		}.start();
	}

	/**
	 * 缩略图链接
	 * 
	 * @param path
	 */

	public String getCloudThumbImageUrl(String path) {
		// Same download URL as getCloudImageUrl with a size query added; getCloudMiddleImageUrl
		// uses tn-480 instead of sq-150.
		return "http://v1.api.cloud.example/filecloud/file_download/" + path + ".json" + "?size=sq-150";
	}

	//中图
	public String getCloudMiddleImageUrl(String path) {
		return "http://v1.api.cloud.example/filecloud/file_download/" + path + ".json" + "?size=tn-480";
	}
	
	//原图
	public String getCloudImageUrl(String path) {
		return "http://v1.api.cloud.example/filecloud/file_download/" + path + ".json";
	}
	
	/**
	 * 缩略图
	 * 
	 * @param path
	 * @param liseter
	 */

	public void getCloudThumbImage(String path, final GetCloudImageLister liseter) {
		// Same pattern as the full-image listener variant, but the bitmap comes from
		// getBitmapThumb.
		final String url = "http://v1.api.cloud.example/filecloud/file_download/" + path + ".json";
		new Thread() {
			public void run() {
				try {
					final Bitmap bmp = PhotoHelper.getInstance().getBitmapThumb(url, mContext);
					handler.post(new Runnable() {
						@Override
						public void run() {
							liseter.success(bmp);
						}
					});
				} catch (Exception e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							liseter.fail();
						}
					});
				}
			}
		}.start();
	}
	
	/**
	 * 中图
	 */
	public void getCloudMiddleImage(String path, final GetCloudImageLister liseter) {
		// Fetches through getBitmapMiddle on a new thread and posts success to the shared handler.
		final String url = "http://v1.api.cloud.example/filecloud/file_download/" + path + ".json";
		new Thread() {
			public void run() {
				try {
					final Bitmap bmp = PhotoHelper.getInstance().getBitmapMiddle(url, mContext);
					handler.post(new Runnable() {
						@Override
						public void run() {
							liseter.success(bmp);
						}
					});
				} catch (Exception e) {
					liseter.fail();
				}
			}
		}.start();
	}

	/**
	 * 获取云图片
	 * 
	 * @param path
	 * @return
	 */
	public Bitmap getCloudImage(String path) {
		Bitmap btitmap = null;
		// Blocking counterpart of the listener overload: exceptions are swallowed and null is
		// returned.
		String url = "http://v1.api.cloud.example/filecloud/file_download/" + path + ".json";
		try {
			btitmap = PhotoHelper.getInstance().getBitmap(url, mContext);
		} catch (Exception e) {}
		return btitmap;
	}

	/**
	 * 删除网络图片
	 * 
	 * @param idlist
	 */
	public void deleteCloudImage(final ArrayList<String> idlist, final CloudImageLister lister) {
		new Thread() {
			public void run() {
				// Only a result of 0 from PhotoHelper.delete counts as success; any other value
				// reports false.
				final int result = PhotoHelper.getInstance().delete(idlist, mContext);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (result == 0) {
							lister.getResult(true);
						} else {
							lister.getResult(false);
						}
					}
				});
			}
		}.start();
	}

	/**
	 * 下载图片
	 * 
	 * @param path
	 */
	public void downCloudImage(String path, final DownCloudImageLister lister) {

		final String url = "http://v1.api.cloud.example/filecloud/file_download/" + path + ".json";
		new Thread() {
			public void run() {
				// The lister is also handed to download itself. The final result is true only for
				// code 200, so any other status, for example 404, reports false.
				final int code = PhotoHelper.getInstance().download(url, mContext, lister);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (code == 200) {
							lister.getResult(true);
						} else {
							lister.getResult(false);
						}
					}
				});
			}
		}.start();
	}

	/**
	 * 获取手机所有的图片路径，通过 lister 回调返回
	 */
	public void getLocalImageList(final long time, final GetLocalImageLister lister) {
		new Thread() {
			public void run() {
				// A null list reports fail, while an empty list still reports success.
				final ArrayList<String> list = Utils.getAllFilePhotoPaths(time, mContext);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (list == null) {
							lister.fail();
						} else {
							lister.success(list);
						}
					}
				});
			}
		}.start();
	}

	/**
	 * 本地图片列表 根据备份路径筛选
	 */
	public void getLocalImageListByDirectory(String filefolder, long time, GetLocalImageLister lister) {
		PhotoHelper.getInstance().getLocalImageListByDirectory(filefolder, time, lister, handler);
	}

	/**
	 * 本地图片列表 根据备份路径筛选
	 */
	public void getLocalImageListByDirectory(List<String> filefolders, long time, GetLocalImageLister lister) {
		PhotoHelper.getInstance().getLocalImageListByDirectory(filefolders, time, lister, handler, mContext);
	}

	/**
	 * 获取设置了过滤目录后的列表
	 * 
	 * @param lister
	 */
	public void getNewLocalImageList(GetLocalImageLister lister) {
		PhotoHelper.getInstance().getNewLocalImageList(lister, mContext, handler);
		
	}

	/**
	 * 绑定当前设备 先调用
	 */
	public boolean bindDevice() {
		return PhotoHelper.getInstance().bindDeviceToserver(mContext);
	}

	/**
	 * 添加需要备份的目录
	 * 
	 * @param pathName
	 * @return
	 */
	public boolean addBackupPhotoPath(String pathName) {
		return PhotoHelper.getInstance().addBackupPhotoPath(pathName, mContext);
	}

	/**
	 * 删除所有需要备份的目录
	 */
	public void clearBackupPhotoPath(Context context) {
		PhotoHelper.getInstance().clearBackupPath(context);
	}

	/**
	 * 获取当前云端可用空间总大小
	 */
	public void getServerSpaceSize(GetServerSpaceSizeLister liser) {
		PhotoHelper.getInstance().getServerSpaceSize(liser, handler, mContext);
	}
	
	
	public ArrayList<String> getHasExistList(List<String> list,Context context){
		// The hash store is closed in finally, so it is released even when the lookup throws.
		PhotoHashManager photoPm =  new PhotoHashManager(context,null);
		try {
			return  photoPm.getHasExistList(list);
		} finally {
			photoPm.close();
		}
	}
	
	
	/**
	 * Runs a selective sync: the selected paths and the filtered local list are given to a new
	 * SyncManger before sync starts.
	 */
	class PhotoSyncThread extends Thread {
		Context context;
		NdPhotoSynchronizerListener listener;
		ArrayList<String> mSelectUploadPhotoList;
		ArrayList<String> mNoUploadPootoList;
		public PhotoSyncThread(Context c, NdPhotoSynchronizerListener l,final ArrayList<String> sSelectUploadPhotoList,ArrayList<String> sNoUploadPootoList) {
			context = c;
			listener = l;
			mSelectUploadPhotoList = sSelectUploadPhotoList;
			mNoUploadPootoList = sNoUploadPootoList;
		}

		@Override
		public void run() {
			// Gives this worker thread a Looper before SyncManger runs; exceptions thrown out of
			// sync are only printed.
			Looper.prepare();
			try {
				SyncManger syncManger = new SyncManger();
				syncManger.setSelectUploadPhotoList(mSelectUploadPhotoList);
				syncManger.setNoUploadPootoList(mNoUploadPootoList);
				syncManger.sync(SyncType.Photo, context, listener, handler);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Runs a full photo sync with no selection lists; synchronize(listener) starts it.
	 */
	class SyncThread extends Thread {
		Context context;
		NdPhotoSynchronizerListener listener;

		public SyncThread(Context c, NdPhotoSynchronizerListener l) {
			context = c;
			listener = l;
		}

		@Override
		public void run() {
			Looper.prepare();
			try {
				SyncManger syncManger = new SyncManger();
				syncManger.sync(SyncType.Photo, context, listener, handler);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 取消下载
	 */
	public void cannelPhotoDown(){
		// Stops further downloads by clearing the shared flag; only init sets it back to true.
		HttpToolkit.sPhotoCanDown = false;
	}
	
}
