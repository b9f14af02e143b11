/*
 * Shows a list of network ringtones, streams a preview of one through a single MediaPlayer, and
 * downloads a chosen ringtone as an mp3 into a folder on external storage. getView binds each row
 * and sets two click handlers: the icon starts or stops the preview, tracked by selectItemId and
 * playStatu, and the download button records the ring in the static mDownloadings map and starts a
 * DownloadThread. The thread reports progress, success or failure as messages to mHandler, which
 * runs on the thread that created the adapter and updates the row's button and progress view. Each
 * redraw sets the button text by whether the ring's mp3 file already exists.
 */
package com.nd.sms.netring;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.sms.R;
import com.nd.sms.net.HttpDownloader;
import com.nd.util.NetUtils;
import com.nd.util.PromptUtils;
import com.nd.ws.utils.ProductFuntionConsts;
import com.umeng.analytics.MobclickAgent;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.List;

public class RingAdapter extends BaseAdapter implements  MediaPlayer.OnCompletionListener {
	
	
	private static final String TAG = "RingAdapter";
	
	/**
	 * Values of msg.what for messages that DownloadThread sends to mHandler.
	 */
	private static final int DOWN_COMPLETE = 100;	
	private static final int DOWN_FAILED = 101;
	private static final int DOWN_PROGRESS = 102;
	private static final int DOWN_SUCCESS = 103;
	
	/**
	 * Bundle key for the ring id in failure and success messages; progress messages carry the id
	 * in arg1 instead.
	 */
	private static final String HANDLE_NETRING_ID = "HANDLE_NETRING_ID";
	
	private Context mContext;
	private MediaPlayer mp;
	private LayoutInflater mInflater;
	private List<NetRingItem> mRingList;
	
	/**
	 * Id of the ring whose preview is selected; set to -1 on stop, completion, error or a failed
	 * start.
	 */
	private int selectItemId;
	
	/**
	 * In-progress downloads keyed by ring id, static and so shared by every RingAdapter instance;
	 * each access is synchronized on the map, entries are added when a download starts and removed
	 * on failure or success.
	 */
	private static HashMap<Integer, DownloadingItem>  mDownloadings =   new HashMap<Integer, DownloadingItem>();
	
	
	/**
	 * Download folder set by initCreateDir; each file check and download target is this path plus
	 * separator, ring name and ".mp3".
	 */
	private String path;
	
	/**
	 * Preview state of the selected ring: 0 while the player prepares, so the row shows its
	 * progress bar, and 1 once onPrepared has started playback, so the row shows the pause icon.
	 */
	private int playStatu;
	
	public RingAdapter(Context context,List<NetRingItem> ringlist) {
		mRingList = ringlist;
		mContext  = context;
		mInflater = LayoutInflater.from(context);
		// path must be set before the first getView, which builds file paths from it.
		initCreateDir();
	}

	@Override
	public int getCount() {
		return mRingList.size();
	}

	@Override
	public Object getItem(int position) {
		return mRingList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mRingList.get(position).getId();
	}
	
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A row is inflated only when no view is offered for reuse, and its child views are cached
		// in a ViewHolder stored as the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.net_ring_item, null);
			
			holder = new ViewHolder();
			holder.icon = (ImageView)convertView.findViewById(R.id.icon);
			holder.downLoadBtn 
					=(Button) convertView.findViewById(R.id.download_button);
			
			holder.tvAuthor = (TextView) convertView.findViewById(R.id.tv_author);
			holder.tvRingName = (TextView) convertView.findViewById(R.id.tv_ring_name);
			holder.imgStar = (ImageView) convertView.findViewById(R.id.img_star);
			holder.tvSize = (TextView) convertView.findViewById(R.id.tv_size);
			
			holder.progressBar = convertView.findViewById(R.id.progress_bar);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final NetRingItem item = mRingList.get(position);
		Log.v("item", "item.getName++++"+ item.getName());
		
		String allName = item.getName();
		
		// Splits on single spaces into author and title: "Singer Song Title" gives author "Singer"
		// and title "SongTitle", because the remaining parts are joined without spaces; a name
		// with no space keeps the default author and uses the whole name as title.
		String[] names = allName.split(" ");
		
		String author = "佚名";
		String ringName ="";
		
		if(names.length > 1) {
			author = names[0]; 
			for(int i = 1; i< names.length; i++) {
				ringName += names[i];
			}
		} else {
			ringName = names[0]; 
		}
		// Each row is first reset to the start icon with no progress bar, because a recycled view
		// may still show another ring's preview state.
		holder.icon.setImageResource(R.drawable.ring_icon_start);
		holder.icon.setVisibility(View.VISIBLE);
		holder.progressBar.setVisibility(View.GONE);
		
		if (selectItemId == item.getId()) {
			holder.icon.setImageResource(R.drawable.pause);
			if (playStatu == 1) {
				holder.icon.setVisibility(View.VISIBLE);
				holder.progressBar.setVisibility(View.GONE);
			} else {
				holder.icon.setVisibility(View.GONE);
				holder.progressBar.setVisibility(View.VISIBLE);
			}
			// playStatu is cleared when a new preview starts, so later redraws keep the icon
			// while the preview plays.
		} 
		holder.tvAuthor.setText(author);
		holder.tvRingName.setText(ringName);
		long size = item.getSize();
		// Bytes become kilobytes with at most two decimals: 1536 formats to "1.50", parses back to
		// 1.5 and shows "1.5KB". Locale.US keeps a dot as decimal mark so Double.parseDouble can
		// read the text.
		DecimalFormat df=new DecimalFormat("########.00", new DecimalFormatSymbols(Locale.US));
		double resultSize = Double.parseDouble(df.format(size/1024.0));
		holder.tvSize.setText(resultSize +"KB");
		
		
		holder.icon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Any running preview is released first, so only one player exists; tapping the
				// already selected row therefore just stops it.
				releaseMediaPlayer();
				if (selectItemId == item.getId()) {
					selectItemId = -1;
				} else {
					// Without a network the preview cannot stream, so the selection is cleared and
					// the tap ends after a toast.
					if (!NetUtils.isNetworkAvailable(mContext)) {
						PromptUtils.showToast(mContext, Toast.LENGTH_SHORT, mContext
								.getResources().getString(R.string.is_net_connection_str));
						selectItemId = -1;
						notifyDataSetChanged();
						return;
					}
					// Setting the selection and playStatu 0 before preparing makes the redraw at
					// the end of this handler show the progress bar until onPrepared runs.
					selectItemId = item.getId();
					playStatu = 0;
					try {
						mp = new MediaPlayer();
						mp.reset();
						mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
						mp.setDataSource(mContext, Uri.parse(item.getPreviewUrl()));
						mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

							@Override
							public void onPrepared(MediaPlayer mp) {
								mp.start();
								playStatu =1;
								notifyDataSetChanged();
							}

						});
						
						mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

							@Override
							public void onCompletion(MediaPlayer mp) {
								releaseMediaPlayer();
								selectItemId = -1;
								notifyDataSetChanged();
							}
						});
						mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {

							@Override
							public boolean onError(MediaPlayer mp, int what,
									int extra) {
								if (mp != null) {
									releaseMediaPlayer();
								} 
								selectItemId = -1;
								notifyDataSetChanged();
								PromptUtils.showToast(mContext, Toast.LENGTH_SHORT, mContext
										.getResources().getString(R.string.error_ring_play));
								// Returning true marks the error as handled, so MediaPlayer does
								// not go on to call the completion listener.
								return true;
							}
						});
						// Preparation runs asynchronously, and playback starts in onPrepared.
						// Exceptions from setDataSource release the player, clear the selection
						// and show an error.
						mp.prepareAsync();
					} catch (Exception e) {
						e.printStackTrace();
						releaseMediaPlayer();
						selectItemId = -1;
						PromptUtils.showToast(mContext, Toast.LENGTH_SHORT, mContext
								.getResources().getString(R.string.error_ring_play));
					}	
				}
				notifyDataSetChanged();
			}
		});		
		holder.downLoadBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    // Downloading needs mounted external storage, where the target folder lives.
			    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {//确保有权访问SD卡
			    	v.setVisibility(View.GONE);
			    	// The progress view is a sibling of the button, found through the button's
			    	// parent; the button is passed on as the view that handler messages update.
			    	View progressView = ((View)v.getParent()).findViewById(R.id.progress_view);
			    	progressView.setVisibility(View.VISIBLE);
			    	downLoadNetRing(v,item,position);                         //开始下载
			    } else {  
			    	PromptUtils.showToast(mContext, Toast.LENGTH_SHORT,mContext.getResources().getString(R.string.toast_ringtone_nosdcard) );
			    }  
			}
		});	
		
		// The label becomes re-download when this ring's mp3 already exists in the download
		// folder.
		int downLoadStringId =R.string.no_money_down ;	
		String ringFile = path + File.separator + item.getName().concat(".mp3");
		if(isExistFile(ringFile)) {
			downLoadStringId = R.string.re_download;
		} 
		holder.downLoadBtn.setText(downLoadStringId);
		return convertView;
	}

	static class ViewHolder {
		
		/* 图标 */
		public ImageView icon;
		/*下载按钮*/
		public Button downLoadBtn;
		
		public TextView tvAuthor;
		public TextView tvRingName;
		public ImageView imgStar;
		public TextView tvSize;
		
		public View progressBar;
		
	}
	/**
	 * One in-progress download; progressHint holds the last formatted percentage text for it.
	 */
	static class DownloadingItem {
		public NetRingItem netRingItem;
		public int position;
		public String progressHint;
		public DownloadingItem (NetRingItem item, int position) {
			this.netRingItem = item;
			this.position = position;
		}
	}
	
	
	
	// --------------------------音乐播放和下载
	
	
	 public void releaseMediaPlayer() {
	        // Does nothing when mp is already null, so callers may call it before each new
	        // preview.
	        if (mp != null) {
	            if (mp.isPlaying()) {
	                mp.stop();
	            }
	            mp.release();
	            mp = null;
	        }
	    }

	@Override
	public void onCompletion(MediaPlayer mp) {
		 // Stops the finished player and clears the selection so the row returns to its start
		 // icon; unlike the preview's own completion listener, it does not release the player.
		 mp.stop();
		 selectItemId = -1;
		 notifyDataSetChanged();
	}
	
	/**
	 * Null when no preview is active.
	 */
	public MediaPlayer getMp() {
		return mp;
	}



	// --------------------------下载请求
	
	private Handler mHandler = new Handler() {

		/*
		 * 处理各个不同的msg.what值的消息
		 */
		@Override
		public void handleMessage(Message msg) {
			// Each message's obj is the download button of the row that started the download, and
			// the row's views are looked up from it.
			switch (msg.what) {

				case DOWN_FAILED:{
							// The id defaults to -10 when the bundle lacks it; such an id matches
							// no entry, so only the failure toast is shown.
							int ringId = msg.getData().getInt(HANDLE_NETRING_ID, -10); 
							synchronized (mDownloadings) {
								DownloadingItem item = mDownloadings.get(ringId);
								if (item != null) {
									View v = (View) msg.obj;
									final View progressView = ((View)v.getParent()).findViewById(R.id.progress_view);
									progressView.setVisibility(View.GONE);
									mDownloadings.remove(ringId);
									v.setVisibility(View.VISIBLE);
									
								}
							}
							PromptUtils.showToast(mContext, Toast.LENGTH_SHORT,mContext.getResources().getString(R.string.download_failed) );
						} break;
				case DOWN_PROGRESS: {
					// arg1 is the ring id and arg2 the percentage computed in DownloadThread.
					int ringId = msg.arg1;
					int progress = msg.arg2;
					DownloadingItem item ;
					synchronized (mDownloadings) {
						item = mDownloadings.get(ringId);
					}
				
					if (item!=null) {
						View v = (View) msg.obj;
						final View progressView = ((View)v.getParent()).findViewById(R.id.progress_view);
						TextView view = (TextView) progressView.findViewById(R.id.current_progress);
						// Progress reaching 100 is treated as completion, and DOWN_SUCCESS also finishes
						// downloads that never reach it. The button text is then refreshed from whether the file exists.
						if (progress < 100) {
							progressView.setVisibility(View.VISIBLE);
							v.setVisibility(View.GONE);
							// Example: progress 45 is formatted into the download_percent string,
							// kept in progressHint and then shown in current_progress.
							item.progressHint = String.format(mContext.getString(R.string.download_percent), progress);
							
						}  else {
							PromptUtils.showToast(mContext, Toast.LENGTH_SHORT,mContext.getResources().getString(R.string.download_success) );
							
							//还原进度条
							progressView.setVisibility(View.GONE);
							v.setVisibility(View.VISIBLE);	
							int downLoadStringId =R.string.no_money_down ;						
							if(item.netRingItem != null) {
								String ringFile = path + File.separator + item.netRingItem.getName().concat(".mp3");
								if(isExistFile(ringFile)) {
									downLoadStringId = R.string.re_download;
								} 
							}
							if(v instanceof Button) {
								Button btn = (Button) v;
								btn.setText(downLoadStringId);
							}
							
						}
						view.setText(item.progressHint);
						
					}
				}break;
				case DOWN_SUCCESS: {
					int ringId = msg.getData().getInt(HANDLE_NETRING_ID, -10);
					DownloadingItem item;
					synchronized (mDownloadings) {
						// A missing entry means the download was already removed, so nothing in
						// the row is updated.
						item = mDownloadings.remove(ringId);
					}
					if (item != null) {
						View v = (View) msg.obj;
						final View progressView = ((View)v.getParent()).findViewById(R.id.progress_view);
						// A visible progress view means progress never reached 100, so the success
						// toast and restore happen here instead.
						if (progressView.getVisibility() == View.VISIBLE) {
							PromptUtils.showToast(mContext, Toast.LENGTH_SHORT,mContext.getResources().getString(R.string.download_success) );
							progressView.setVisibility(View.GONE);
							v.setVisibility(View.VISIBLE);
						}
						if (v instanceof Button && item.netRingItem != null
								&& isExistFile(path + File.separator + item.netRingItem.getName().concat(".mp3"))) {
							((Button) v).setText(R.string.re_download);
						}
					}
				}break;
	
			}
			super.handleMessage(msg);
		}
	};
	
	
	private void downLoadNetRing(final View v ,final  NetRingItem item,int position) {
		
		synchronized (mDownloadings) {
			// The entry is stored before the thread starts, so the thread's first message can find
			// it.
			mDownloadings.put(item.getId(), new DownloadingItem(item, position));
		}
	
		new DownloadThread(v,item).start();
	}
	
	/**
	 * 通知媒体库扫描指定文件
	 * @param path
	 * @return void 
	 */
	public void fileScan(String path) {
		// Asks the media scanner to index the finished file so it appears among the device's
		// audio; nothing is sent if the file does not exist.
		final Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		   final File file = new File(path);
		   
		   if (file.exists()) {
			   Log.v(TAG, "文件存在!!!");
			   intent.setData(Uri.fromFile(file));
			   mContext.sendBroadcast(intent);
		   } else {
			   Log.v(TAG, "文件不存在------");
		   }
		  
	}
	
	
	//创建下载文件夹
	private void initCreateDir() {
		// The folder is AndSms/music under external storage, created with any missing parents.
		path = Environment.getExternalStorageDirectory().getPath()
				+ File.separator +"AndSms"+ File.separator+"music";
		Log.v(TAG,"************Path:"+path);
			
		File skinDir = new File(path);
		if (!skinDir.exists()) {
			skinDir.mkdirs();
		}
	}
	
	private boolean isInsideDir(String dir, String fileName) throws IOException {
		// Canonical paths resolve ".." parts and links before comparing: a ring name "../x" gives
		// path/../x.mp3, which resolves into the AndSms folder and fails; appending the separator
		// also rejects a sibling folder such as "music2".
		String base = new File(dir).getCanonicalPath();
		String target = new File(fileName).getCanonicalPath();
		return target.startsWith(base + File.separator);
	}
	
	private boolean isExistFile(String fileName) {
		boolean isExist = false;
		File file =  new  File (fileName);
		if (file.exists()){
			isExist = true;
		} 
		return  isExist;
	}
	
	/**
	 * Ignores a null argument and a close failure, so cleanup in a catch block cannot throw.
	 */
	private void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException ignored) {
			}
		}
	}
	
	/**
	 * Runs one download off the UI thread, streaming the ring's download URL into its mp3 file and
	 * posting progress, success or failure to mHandler with v, the row's button, as obj.
	 */
	class DownloadThread  extends Thread {

		private NetRingItem mRing;
		private View v;
		public DownloadThread(View v, NetRingItem item) {
			mRing = item;
			this.v = v;
		}
		@Override
		public void run() {	
				
			String url = mRing.getDownloadUrl();
			int fileSize = 0;
			int readedSize = 0;
			InputStream is = null;
			FileOutputStream fos = null;
		
			try {
				URLConnection connection = HttpDownloader.getURLConnection(url);

				Log.v(TAG, "******connection.Url"+connection.getURL());
				
				connection.connect();

			 	// getContentLength gives -1 when the server sends no length; the ring's stated
			 	// size then serves as the total for percentages.
			 	fileSize = connection.getContentLength();
				Log.v(TAG, "******fileSize"+fileSize);
				if(fileSize <= 0) {
					fileSize = (int) mRing.getSize();
				}
			
				is = connection.getInputStream();
				if (is == null) {
					throw new RuntimeException("输入流为空！");
				} 
				String fileName = path + File.separator +mRing.getName().concat(".mp3");
				Log.v(TAG, fileName);
				// A target outside the download folder raises an IOException, which the catch
				// block reports as DOWN_FAILED.
				if (!isInsideDir(path, fileName)) {
					is.close();
					throw new IOException("Invalid ring file name: " + fileName);
				}
				fos = new FileOutputStream(fileName);
				byte[] buf = new byte[1024];
				// Interruption is checked before each read; an interrupted thread leaves the loop
				// without sending success or failure and then closes both streams.
				for (; !Thread.interrupted();) {									
							int readed = is.read(buf);
							if (readed != -1) {
								fos.write(buf, 0, readed);
								readedSize += readed;									
								// Integer percentage of the total: 524288 bytes read of 1048576
								// gives 50. A total of 0 makes the division throw, which is caught
								// and reported as failure.
								int progress = readedSize * 100 / fileSize;
								
								Message progressMessage = new Message();
								progressMessage.what = DOWN_PROGRESS;
								progressMessage.arg1 = mRing.getId();
								progressMessage.arg2 = progress;
								progressMessage.obj = v;

								mHandler.sendMessage(progressMessage);

							} else {
								// End of stream: the file is scanned, a download event is recorded
								// through MobclickAgent, and DOWN_SUCCESS is sent with the ring id
								// in the bundle.
								Log.v(TAG, "下载完成");
								 //通知媒体库更新铃声列表
								fileScan(fileName);
								MobclickAgent.onEvent(mContext, String.valueOf(ProductFuntionConsts.FUNC_DOWNLOAD_RING));
								
								Message msg = new Message();
								msg.what = DOWN_SUCCESS;
								msg.obj=v;
								Bundle bundle = new Bundle();
								bundle.putInt(HANDLE_NETRING_ID, mRing.getId());
								msg.setData(bundle);
								mHandler.sendMessage(msg);
								break;
							}
				}
				fos.close();
				is.close();
			} catch (Exception e) {
				// Any failure, such as a connection error, a null stream or a rejected file name,
				// closes what was opened and sends DOWN_FAILED with the ring id.
				e.printStackTrace();
				closeQuietly(fos);
				closeQuietly(is);
				Message msg = new Message();
				msg.what = DOWN_FAILED;
				msg.obj=v;
				Bundle bundle = new Bundle();
				bundle.putInt(HANDLE_NETRING_ID, mRing.getId());
				msg.setData(bundle);
				mHandler.sendMessage(msg);
				e.printStackTrace();
			}
			
			
		}
	}
	

}
