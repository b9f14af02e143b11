/*
 * A lazily created singleton that wraps the photo cloud service's HTTP calls through HttpToolkit.
 * It also keeps the backup folder list in SettingPreferences as one comma-separated string and
 * records downloaded files in a PhotoHashManager. Methods that take a listener and a Handler do
 * their blocking work on a new Thread and post exactly one success or fail callback through that
 * Handler, so the listener runs on the handler's thread. The server queries for space, device
 * stats and per-device photo lists first call bindDeviceToserver, ignore its result and go on with
 * their request. Many requests are retried up to three times until the server answers 200.
 */
package com.nd.sync.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;

import com.nd.sync.android.listener.DownCloudImageLister;
import com.nd.sync.android.listener.GetDeviceUploadInfoLister;
import com.nd.sync.android.listener.GetLocalImageLister;
import com.nd.sync.android.listener.GetServerSpaceSizeLister;
import com.nd.sync.android.listener.UploadPhotosInfoPerDeviceLister;
import com.nd.sync.android.model.Photo;
import com.nd.sync.android.model.ServerPhotoInfo;
import com.nd.sync.android.photo.PhotoItem;
import com.nd.sync.android.preferences.SettingPreferences;
import com.nd.sync.android.protocol.SyncType;
import com.nd.sync.android.spds.SyncItem;
import com.nd.sync.android.sync.PhotoHashManager;
import com.nd.sync.android.util.oauth.GlobalUserInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoHelper {
	
	
	private PhotoHashManager photoManager;
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static PhotoHelper mPhotoHelper;
	private final String DOWNPAHTH=Environment.getExternalStorageDirectory().toString()+"/DCIM/camera";
	/**
	 * Suffix appended to the delete_device URL built in bindDeviceToserver.
	 */
	private final String JSON=".json";
	
	
	public static PhotoHelper getInstance(){
		if(mPhotoHelper==null){
			mPhotoHelper=new PhotoHelper();
		}
		return mPhotoHelper;
	}
	public String getDownPath(Context context){
		return SettingPreferences.getPhotoDownPath(context);
	}
	
	/**
	 * Splitting an empty stored value gives one empty element, and a value of only commas gives an
	 * empty array, so callers such as addBackupPhotoPath must treat both as "no paths".
	 */
	public String [] getBackupPath(Context context){//照片路径是 ,隔开的
		return SettingPreferences.getBackupPhotoPath(context).split(",");
	}
	public void setBackupPath(Context mContext,String path){
		 SettingPreferences.setBackupPhotoPath(mContext,path);
	}
	public void clearBackupPath(Context context){
		SettingPreferences.setBackupPhotoPath(context, "");
	}
	
	
	/**
	 * Posts {"id": <id>} to file_delete, taking the id from a download URL through getIdFromUrl.
	 * Returns 0 on HTTP 200 and -1 on any other code or a JSON error.
	 */
	public int delete(String url,Context c){
		String id=getIdFromUrl(url);			
		HttpToolkit httpToolkit=new HttpToolkit("http://v1.api.photos.example/cloud/file_delete.json", SyncType.Photo,c);
		JSONObject param = new JSONObject();
		try {
			param.put("id", id);
		} catch (JSONException e) {
			return -1;
		}
		int response=httpToolkit.DoPost(param);
		if( response == 200)
		{
			return 0;
		}
		else{
			return -1;
		}
	}
	
	/**
	 * Takes raw ids, not URLs, and deletes them in batches. For example, 250 ids go out as posts
	 * of 100, 100 and 50, the last one sent when i reaches count-1. The first non-200 batch
	 * returns -1, and batches already sent stay deleted. An empty list sends nothing and returns
	 * 0.
	 */
	public int delete(ArrayList<String> list,Context c)
	{
		JSONArray array=new JSONArray();
		int count=list.size();
		
		for(int i=0;i<count;i++){
			String id=list.get(i);
			array.put(id);
			
			// ids are sent in batches of at most 100
			if(array.length() == 100 || i == count-1){
						
				HttpToolkit httpToolkit=new HttpToolkit("http://v1.api.photos.example/cloud/file_delete.json", SyncType.Photo,c);
				JSONObject param = new JSONObject();
				try {
					param.put("id", array);
					// A fresh array is started for the next batch, while param keeps its reference
					// to the one just filled.
					array=new JSONArray();
				} catch (JSONException e) {
					return -1;
				}
				long starttime = System.currentTimeMillis();
				int response=httpToolkit.DoPost(param);
				// Logs how many milliseconds the batch post took.
				Log.e( "时间" + (System.currentTimeMillis()-starttime));
				if( response == 200)
				{
					continue;
				}
				else{
					return -1;
				}
				
			}
		}
		return 0;
	}
	
	
	
	/**
	 * Cuts off the fixed file_download prefix and everything from ".json" onward. For example,
	 * ".../cloud/file_download/123.json" becomes "123", the same form getUploadPhotosInfoPerDevice
	 * uses to build URLs. A URL without ".json" makes indexOf return -1, and substring then
	 * throws.
	 */
	public String getIdFromUrl(String url){
		
		int startpos = "http://v1.api.photos.example/cloud/file_download/".length();
		int endpos = url.indexOf(".json");
		
		return url.substring(startpos ,endpos);
		
	}
	
	/**
	 * Saves the photo under the download folder from the preferences. Returns 40026 when
	 * DownLoadBytes reports -1 and 200 when it reports 1, in which case it records the file in
	 * PhotoHashManager under the id parsed from the URL. Any other result returns -1.
	 */
	public int download(String url,Context context,DownCloudImageLister lister){
		String name=System.currentTimeMillis()+".jpg";
		
		name = Utils.getPhotoName(name);
		
		String path=new String(this.getDownPath(context)+"/"+name);
		
		// Keeps renaming with Utils.reName and an increasing counter until a path that does not
		// exist yet is found, so an earlier file is never overwritten.
		for(int i=1;i<Integer.MAX_VALUE;i++){
			File f=new File(path);
			if(!f.exists()){
				break;
			}
			path=Utils.reName(path,i);
		}
		
		
		HttpToolkit httpT=new HttpToolkit(url,SyncType.Photo,context);
		int res=httpT.DownLoadBytes(context,path,lister);
		if(res==-1){
			return 40026;
		}else if(res==1){
			File f=new File(path);
			if(f.exists()){
				PhotoHashManager photoPm=new PhotoHashManager(context ,null);
				try{
			
					photoPm.insert(
							Long.parseLong(getIdFromUrl(url)),
							path,
							(int) f.lastModified(), true, f.length(), f.getName());
				}finally{
					// Closed in finally so the manager is released even if parseLong or insert
					// throws.
					photoPm.close();
				}
			}
			
			return 200;
		}else
			return -1;
	}
    
	/**
	 * Releases the held PhotoHashManager and clears the field, so repeated calls do nothing.
	 */
	public void close() {
		
		if (photoManager != null) {
			photoManager.close();
			photoManager=null;
		}
	}
	
	/**
	 * Asks check_device/<IMEI> whether this device is bound. If is_binded is "0", it posts the
	 * device details up to three times. Returns true when the device was already bound or a post
	 * got 200. Returns false when the check fails or all three posts fail. A response without
	 * is_binded throws JSONException to the caller.
	 */
	public boolean bindDevice(Context context) throws JSONException
	{
		HttpToolkit httpT = new HttpToolkit("http://v1.api.photos.example/cloud/check_device/" + GlobalUserInfo.getDeviceIMEI() + ".json" ,SyncType.Photo ,context);
		int code = httpT.DoGet();
		
		if (code==200)
		{
			String response=httpT.GetResponse();
			JSONObject res = new JSONObject(response);
			String isBinded = res.getString("is_binded");
			if ( isBinded.equals( "0" ) )
			{	
				httpT = new HttpToolkit("http://v1.api.photos.example/cloud/bind_device.json" ,SyncType.Photo ,context);
				
				int ipTime = 0;
				while( ipTime < 3 )
				{
					++ipTime ;
					
					// The same four device fields are posted by bindDeviceToserver.
					JSONObject postContext=new JSONObject();
			        postContext.put("device_name" , android.os.Build.DISPLAY);
			        postContext.put("device_id" , GlobalUserInfo.getDeviceIMEI());
			        postContext.put("device_os", android.os.Build.VERSION.RELEASE);
			        postContext.put("device_model", android.os.Build.MODEL);
			        
			        code = httpT.DoPost(postContext);
			        if (code == 200) break;
				}
				
				if (code == 200)
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			else
			{	
				return true;
			}
		}
		else
		{
			return false;
		}
       
	}
	/**
	 * Posts with a null body to delete_device/<IMEI> and ignores the status code.
	 */
	public void deletebind(Context context){
		HttpToolkit httpT=new HttpToolkit("http://v1.api.photos.example/cloud/delete_device/"+GlobalUserInfo.getDeviceIMEI()+".json",SyncType.Photo,context);
		httpT.DoPost(null);
	}
	
	
	
	/**
	 * The "?size=sq-150" query asks the server for a small square rendition.
	 */
	public Bitmap getBitmapThumb(String url,Context c){
	    return getBitampByUrl(url,"?size=sq-150",c);

	}
	
	public Bitmap getBitmap(String url,Context c){
		return getBitampByUrl(url,"",c);
	}
	
	/**
	 * Tries the download up to three times and stops at the first non-null byte array. Returns
	 * null when every try fails or BitmapFactory cannot decode the bytes.
	 */
	private Bitmap getBitampByUrl(String url ,String fitter,Context context){
		Bitmap b=null;
		byte [] bytes=null;
		int i=0;
		String fullUrl=url+fitter;
	while(i<3){
	   i++;
	   HttpToolkit httpT=new HttpToolkit(fullUrl,SyncType.Photo,context);
	   bytes=httpT.DownLoadBytes();
	   if(bytes!=null)
		   break;
	}
	   if(bytes!=null){
		   b=BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	   }
		return b;

	}
	
	/**
	 * The "?size=tn-480" query asks for a mid-sized rendition.
	 */
	public Bitmap getBitmapMiddle(String url,Context c)
	{
		return getBitampByUrl(url,"?size=tn-480",c);
	}
	
	/**
	 * On a background thread, reads stats.json and hands quota_used and quota_all to success. A
	 * non-200 code or a missing or unparsable field calls fail instead.
	 */
	public void getServerSpaceSize(GetServerSpaceSizeLister lister,Handler handler,Context c)
	{
		new Thread()
		{
			public void run()
			{
			    //可能服务器设备没有绑定，重新绑定一下
			    bindDeviceToserver(c);
				
			    HttpToolkit ht = new HttpToolkit("http://v1.api.photos.example/cloud/stats.json" ,SyncType.Photo,c);				
				int code = ht.DoGet();
				
				if( code == 200 )
				{
					String response = ht.GetResponse();
										
					JSONObject jsonresponse;
					try 
					{
						jsonresponse = new JSONObject(response);
						
						// These are final so the posted Runnable can capture them.
						final long serverHasUseSize = jsonresponse.getLong("quota_used");
						final long serverAllSpace = jsonresponse.getLong("quota_all");
						
						handler.post(new Runnable()
						{
							@Override
							public void run() {
								lister.success(serverHasUseSize, serverAllSpace);
							}
						});
					} 
					catch (JSONException jsone)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run() {
								lister.fail();
							}
						});
					}
					
				}
				else
				{
				   handler.post(new Runnable()
			       {
				        @Override
				        public void run() 
				        {
				        	lister.fail();
				     
				        }
			         });
				}
				return;
				
				
			}
		}.start();
		
		
		
	}
	
	/**
	 * Returns false if the path does not exist on disk. While scanning, it rebuilds the joined
	 * string and returns true at once, without writing, if the path is already listed. Otherwise
	 * the path is stored alone when the list is empty, or appended. For example, a stored "/a,/b"
	 * plus "/c" becomes "/a,/b,/c".
	 */
	public boolean addBackupPhotoPath(String path , Context c)
	{
		File f = new File(path);
		if( f == null || f.exists() == false )
			return false;
		
		String[] allpath = PhotoHelper.getInstance().getBackupPath(c);
	    int count=allpath.length;
		StringBuffer backupPath=new StringBuffer(); 
		for(int i=-0;i<allpath.length;i++)
		{
			if(i!=0){
				backupPath.append(",");
			}
		   backupPath.append(allpath[i]);
		   if(allpath[i].equals(path))
			   return true;
	    }
     	// Covers both empty forms that getBackupPath can return, so no leading comma is written.
     	if(count==0 || (count==1 && allpath[0].length()==0))
     		PhotoHelper.getInstance().setBackupPath(c, path);
	    else{
	    	backupPath.append(",").append(path);
		    PhotoHelper.getInstance().setBackupPath(c, backupPath.toString());
	    }

		     return true;
	}
	
	/**
	 * Makes sure this device is among the account's bound devices. It GETs bind_device.json, with
	 * up to three tries, and expects a JSON array of objects with device_id, returning true as
	 * soon as this IMEI appears. If more than four other devices are listed (five or more), it
	 * first unbinds the first listed one. Then it posts this device's details, and returns false
	 * on any failed step or JSON error.
	 */
	public boolean bindDeviceToserver(Context c)
	{
		int res=0;
		int count=3;
		HttpToolkit httpT = new HttpToolkit("http://v1.api.photos.example/cloud/bind_device.json" ,SyncType.Photo,c);
		while(count>0){
			count--;
			res=httpT.DoGet();
			if(res==200)
				break;
		}
		if(res!=200){
			// Logs the last response body when all three list requests failed.
			Log.d("error"+httpT.GetResponse());
			return false;
		}else{
			ArrayList<String> deviceList=new ArrayList<String>();
			String lcoadDevice= GlobalUserInfo.getDeviceIMEI();
			try {
				JSONArray JSONArray1=new JSONArray(httpT.GetResponse());
				int len=JSONArray1.length();
				for(int i=0;i<len;i++){
					JSONObject item=JSONArray1.getJSONObject(i);
					String deviceid=item.getString("device_id");
					if(lcoadDevice.equals(deviceid))
					{
						return true;
					}else{
						deviceList.add(deviceid);
					}
					
				}
           
				// too many bound devices: unbind the first one before binding this device
				if(deviceList.size()>4){ 
					// Uses the first device in server order; the unbind is also retried three
					// times, and its failure aborts the bind.
					String idStr="delete_device/"+deviceList.get(0)+JSON;
					HttpToolkit httpT1=new HttpToolkit("http://v1.api.photos.example/cloud/"+idStr,SyncType.Photo,c);
					res=0;
					int IEcount=3;
					while(IEcount>0){
						IEcount--;
						res=httpT1.DoGet();
						if(res==200)
							break;
					}
					
					if(res!=200){
						return false;
					}
					
				}
			    
		        // A new toolkit for the POST, since httpT above was used for the GET list.
		        httpT = new HttpToolkit("http://v1.api.photos.example/cloud/bind_device.json" ,SyncType.Photo ,c);
				
				int ipTime = 0;
				while( ipTime < 3 )
				{
					++ipTime ;
					
					JSONObject postContext=new JSONObject();
			        postContext.put("device_name" , android.os.Build.DISPLAY);
			        postContext.put("device_id" , GlobalUserInfo.getDeviceIMEI());
			        postContext.put("device_os", android.os.Build.VERSION.RELEASE);
			        postContext.put("device_model", android.os.Build.MODEL);
			        
			        res = httpT.DoPost(postContext);
			        if (res == 200) break;
				}
				
				if (res == 200)
				{
					return true;
				}
				else
				{
					return false;
				}
				
			} catch (JSONException e) {
				return false;
			}
			
		}
		
	}


	
	/**
	 * Collects the paths of items PhotoHashManager reports as new. Any exception, including a hash
	 * item that is not a PhotoItem, posts fail and skips success. The manager is closed in finally
	 * before any success callback is posted.
	 */
	public void getNewLocalImageList(GetLocalImageLister lister,Context mContext,Handler handler)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				final ArrayList<String> localNewAddpaths = new ArrayList<String>();
				PhotoHashManager syncManager= null;
				try {
					syncManager = new PhotoHashManager(mContext, null);
					SyncItem[] localNewAddList = syncManager.getNewItemsList();				
					
					for(SyncItem element : localNewAddList ) 
					{
						localNewAddpaths.add(((PhotoItem)element.getHashItem()).getPath());
					}
				} catch (Exception e) {
					handler.post(new Runnable() {
						@Override
						public void run()
						{
							lister.fail();
						}
					});
					return;
					
				}finally
				{
					if(syncManager != null)
					{
						syncManager.close();
					}
				}				
				
				handler.post(new Runnable() {
					@Override
					public void run() {
						lister.success(localNewAddpaths);
						
					}
				});			
			}
		}.start();		
	}
	
	
	/**
	 * Scans only the top level of each directory. It skips null or empty names, missing
	 * directories, non-photos, files modified at or before time, and any path found in the
	 * no-support preference. success is posted even when the list is empty.
	 */
	public void getLocalImageListByDirectory(final List<String> directoryList , final long time, final GetLocalImageLister lister, final Handler handler,final Context mContext)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				String noSupportPath = SettingPreferences.getNoSupportPhotoPath(mContext);
				final ArrayList<String> photos = new ArrayList<String>();
				for(String directory : directoryList )
				{
					if( StringUtil.isNullOrEmpty(directory) ) 
						continue;
					
					File f = new File(directory);
					if( f == null || f.exists() == false ) 
						continue;
					File[] files = f.listFiles();
					if ( files != null )
					{
						for ( int i = 0, count = files.length ; i < count ; ++i )
						{
							String filePath = files[i].getAbsolutePath();
							
							// The no-support check is a substring search on the whole stored
							// string, not an exact match against each entry.
							if(!files[i].exists() || !Utils.IsPhoto( files[i] ) || files[i].lastModified() <= time || noSupportPath.contains(filePath))
							{
								continue;
							}
							
							photos.add( filePath );
						}
					}
				}	
				
				
				handler.post(new Runnable() {
					@Override
					public void run() {						
						lister.success(photos);						
					}
				});
			}
		}.start();		
	}
	
	/**
	 * A null or empty directory yields success with an empty list. A directory whose listFiles
	 * returns null (missing or not a directory) yields success(null), so listeners must handle
	 * both.
	 */
	public void getLocalImageListByDirectory(final String directory , final long time, final GetLocalImageLister lister, final Handler handler)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				final ArrayList<String> photos = new ArrayList<String>();
				
				if( StringUtil.isNullOrEmpty(directory) ) 
				{
					
				}
				else
				{
					File f = new File(directory);
					File[] files = f.listFiles();
					
					if ( files == null )
					{
						handler.post(new Runnable() {
							@Override
							public void run() {						
								lister.success(null);						
							}
						});
						
						return;
					}
					else
					{
						for ( int i = 0, count = files.length ; i < count ; ++i )
						{							
							if( files[i].exists() && Utils.IsPhoto( files[i] ) && files[i].lastModified() > time )
							{
								String filePath = files[i].getAbsolutePath();
								photos.add( filePath );
							}
						}
					}
				}	
				
				
				handler.post(new Runnable() {
					@Override
					public void run() {						
						lister.success(photos);						
					}
				});
			}
		}.start();		
	}
	
	
	/**
	 * Fetches per-device statistics from stats_device.json, with up to three tries, into
	 * ServerPhotoInfo objects. A missing key in any entry fails the whole call.
	 */
	public void getDeviceUploadInfo(final GetDeviceUploadInfoLister Lister , final Handler handler,final Context c )
	{
		new Thread()
		{
			public void run()
			{
				//可能服务器设备没有绑定，重新绑定一下
			    bindDeviceToserver(c);
				
				int ipTime = 0;
				int code = 0;
				HttpToolkit httpT = null;
				while( ipTime < 3 )
				{
					++ipTime;
					
					httpT = new HttpToolkit("http://v1.api.photos.example/cloud/stats_device.json" ,SyncType.Photo,c);
					
					code = httpT.DoGet();
					if( code == 200 )
					{
						break;
					}
				}
				
				if( code != 200 )
				{
					handler.post(new Runnable()
					{
						@Override
						public void run() 
						{
							Lister.fail();
						}
					});
					
					return;
				}
				else
				{
					final ArrayList<ServerPhotoInfo> serverOtherPhoto = new ArrayList<ServerPhotoInfo>();
					
					try 
					{
						JSONArray photos = new JSONArray(httpT.GetResponse());
						
						int length = photos.length();
						JSONObject photoInfo;
						for ( int i = 0 ; i < length ; ++i )
						{
							photoInfo = photos.getJSONObject(i);
							
							ServerPhotoInfo info = new ServerPhotoInfo();
							
							info.setDevice_id( photoInfo.getString("device_id") );
							info.setName( photoInfo.getString("device_name") );
							info.setModel( photoInfo.getString("device_model") );
							info.setAlias( photoInfo.getString("device_alias") );
							// The server sends seconds, and they are stored as milliseconds; for
							// example, 1500 becomes 1500000.
							info.setTime( photoInfo.getLong("backup_time") * 1000 );
							info.setNum( photoInfo.getInt("count_photo"));
							info.setQuotaUsed( photoInfo.getLong("quota_used"));
							info.setLastUploadTime( photoInfo.getLong("last_upload_time") * 1000 );
							
							serverOtherPhoto.add(info);
						}
					}catch(JSONException jsone) 
					{
						    handler.post(new Runnable()
					        {
				                @Override
				                public void run() 
				                {
				                	   Lister.fail();
				                }
			                });
						    return;
					}
					
					
			        
			        handler.post(new Runnable()
			        {
		                @Override
		                public void run() 
		                {
		                	Lister.success(serverOtherPhoto);
		                }
		            });
				}
				
				
				return;
			}
		}.start();
	}
	
	/**
	 * Requests up to 100000 type-1 files ordered by orig_time with an empty device_id parameter,
	 * then keeps only the entries whose device_id is in deviceIDList. Any parse error, including a
	 * non-numeric orig_time, posts fail.
	 */
	public void getUploadPhotosInfoPerDevice(final ArrayList<String> deviceIDList , final UploadPhotosInfoPerDeviceLister lister, final Handler handler,final Context context )
	{
		new Thread()
		{
			public void run()
			{
				//可能服务器设备没有绑定，重新绑定一下
			    bindDeviceToserver(context);
			    
				int ipTime = 0;
				int code = 0;
				HttpToolkit httpT = null;
				while( ipTime < 3 )
				{
					ipTime++;
					
					httpT = new HttpToolkit("http://v1.api.photos.example/cloud/file_list.json?type=1&desc=orig_time&pagesize=100000&device_id=" ,SyncType.Photo ,context);
					code = httpT.DoGet();
					
					if( code == 200 )
					{
						break;
					}
				}
				
				if( code != 200 )
				{
					handler.post(new Runnable()
			        {
		                @Override
		                public void run() 
		                {
		                	lister.fail();
		                	
		                }
		            });
					return;
				}
				
				final ArrayList<Photo> serverPhotos = new ArrayList<Photo>();
				String response = httpT.GetResponse();
				try
				{
					JSONObject responseJson = new JSONObject(response);
					JSONArray addJsonArray = responseJson.getJSONArray("data");
					
					JSONObject itemJson;
					for ( int i = 0, count = addJsonArray.length() ; i < count ; ++i )
					{
						itemJson = addJsonArray.getJSONObject( i );
						
						Photo serverPhoto = new Photo();
						
						serverPhoto.setDeviceID(itemJson.getString("device_id") );
						// Filtering comes before the other fields are read, so skipped entries
						// cannot fail the parse through missing keys.
						if ( !deviceIDList.contains( serverPhoto.getDeviceID() ) ) 
						{
							continue;
						}
						
						serverPhoto.setDatetime(Long.valueOf(itemJson.getString("orig_time")) * 1000);
						// Builds the download URL in the exact form getIdFromUrl and download
						// expect.
						serverPhoto.setUrl("http://v1.api.photos.example/cloud/file_download/" + itemJson.getString("id")
								+ ".json");
						
						serverPhoto.setId( itemJson.getString("id") );
						serverPhoto.setName( itemJson.getString("name") );
						serverPhoto.setSize( itemJson.getLong("size") );
						serverPhoto.setMd5( itemJson.getString("md5") );
						
						final JSONObject sizeObject = itemJson.getJSONObject("meta");
						serverPhoto.setHeight( sizeObject.getInt("height") );
						serverPhoto.setWidth( sizeObject.getInt("width") );
						
						serverPhotos.add(serverPhoto);
					}
					
				}catch (Exception e) {
					
					handler.post(new Runnable()
			        {
		                @Override
		                public void run() 
		                {
		                	lister.fail();
		                }
		            });
					return;
				}
				
				
				handler.post(new Runnable()
		        {
	                @Override
	                public void run() 
	                {
	                	lister.success( serverPhotos );
	                }
	            });
			}
		}.start();
	}
	
}
