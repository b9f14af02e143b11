/*
 * Shows saved SMS messages as a category list beside a message list. At startup the "newest"
 * button is clicked in code, which lists messages saved since the date seven days back. Picking a
 * category lists only that category. mtypename records the active view, and null means the date
 * view. Tapping a message row opens a toolbar to forward it, delete it or open its first link;
 * when the screen was started to pick a common phrase, the tap instead returns the text as the
 * result. Deletes run on a worker thread and report to mHandler, which reloads the lists, and
 * onResume reloads both lists from the database.
 */
package com.nd.sms.plaza;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nd.sms.R;
import com.nd.sms.activity.ComposeMessageActivity;
import com.nd.sms.activity.ThemeBaseActivity;
import com.nd.sms.database.CommonUserCollectSmsDb;
import com.nd.sms.net.WebServicesHandler;
import com.nd.sms.plaza.adapter.LocalSmsFromArrayUtil;
import com.nd.util.PromptUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

public class FavoriteActivity extends ThemeBaseActivity {
	private ListView coltypelist;
	private ListView coldetaillist;
	private CollectAdapter coladapter;
	private DetailSmsAdapter detailadapter;
    private CommonUserCollectSmsDb db;
    private List<CollectionSmsEntity> typeList;
    private List<CollectionSmsEntity> detailList;

    private ImageView newestbtn;
    private TextView  newtext;
    /**
     * Date string passed to searchBytime. Only the newest button sets it, so it stays in place
     * while a category is shown and is reused when the date view is reloaded.
     */
    private String time;
    /**
     * Name of the category on show, or null for the date view. The reloads in mHandler and
     * onResume use it to choose the query.
     */
    private String mtypename;
    private AnimationSet expandAnimation;
	private AnimationSet collapseAnimation;
	/**
	 * Position of the row whose toolbar is playing its collapse animation. -2 means none; it can
	 * never equal a list position, and it differs from the -1 used for "no selection".
	 */
	private int posTag = -2;
	private boolean isSelectCommonUseSms = false;	//是否由"常用短语"进入，此时点击item以setResult返回数据
	/**
	 * 收藏短信刷新
	 */
	public static final String SMS_FLUSH_FAVORITE_ACTIOIN = "91SMS_FLUSH_FAVORITE_ACTIOIN";
	/**
	 * 删除成功
	 */
	private static final int DELSSUCCESS = 1;
	/**
	 * 删除失败
	 */
	private static final int DELFALSE = 0;
	/**
	 * 更新短信
	 */
	private static final int UPDATEDETAILVIEW = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plaza_favorite);
		Intent intent=getIntent();
		// Without the extra, the flag stays false and row taps expand the toolbar instead of
		// returning a result.
		if(intent.hasExtra("SELECT_COMMONUSESMS")){
			isSelectCommonUseSms=intent.getBooleanExtra("SELECT_COMMONUSESMS", false);
		}
		coldetaillist=(ListView)findViewById(R.id.smsdetaillist);
		// Toggles which message row is expanded. Tapping the expanded row clears the selection
		// (-1), and tapping any other row selects it. detailadapter already exists here because
		// performClick at the end of onCreate creates it before any tap can arrive.
		coldetaillist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				if( detailadapter.getSelectedIndex() == arg2){
				    detailadapter.setSelectedIndex(-1);
				}else{
					detailadapter.setSelectedIndex(arg2);
				}
                detailadapter.notifyDataSetChanged();
			}
			});
        db = new CommonUserCollectSmsDb(this);
        // The category list is loaded once here. It is loaded again in onResume and after
        // deletions that affect categories.
        typeList=db.getalltype();
		coladapter=new CollectAdapter(this,typeList);
        coltypelist=(ListView)findViewById(R.id.typelist);
        coltypelist.setAdapter(coladapter);
        coltypelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Highlights the tapped category, clears the newest button and lists that
				// category's messages. A new DetailSmsAdapter starts with no row expanded.
				coladapter.setSelectedIndex(arg2);
                coladapter.notifyDataSetChanged();
                newestbtn.setSelected(false);
                
               mtypename = typeList.get(arg2).getTypeName();
               detailList=db.searchByType(typeList.get(arg2).getTypeName());
               detailadapter=new DetailSmsAdapter(FavoriteActivity.this,detailList);
               coldetaillist.setAdapter(detailadapter);
			}
			});
        
        newestbtn=(ImageView)findViewById(R.id.btnnew);
        newtext=(TextView)findViewById(R.id.newtext);
        newestbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Switches to the date view. mtypename becomes null, so later reloads query by
				// date. The cutoff is the current date minus seven days of the year, formatted
				// with the same pattern every time.
				coladapter.setSelectedIndex(-1);
                coladapter.notifyDataSetChanged();
                newestbtn.setSelected(true);
                mtypename=null;
                SimpleDateFormat   formatter   =   new   SimpleDateFormat ("yyyy年MM月dd日");
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date());
                cal.add(Calendar.DAY_OF_YEAR, -7);
                time=formatter.format(cal.getTime());
                detailadapter=new DetailSmsAdapter(FavoriteActivity.this,db.searchBytime(time));
                coldetaillist.setAdapter(detailadapter);
			}
		});
        
        // performClick runs the listener at once. So time, mtypename and detailadapter are all set
        // before onCreate returns and before onResume uses them.
        newestbtn.performClick();
	}

	/**
	 * Adapter for the category list. mSelectedIndex is the highlighted row, and -1 leaves every
	 * icon unselected.
	 */
	public class CollectAdapter extends BaseAdapter{
		private List<CollectionSmsEntity>typeList;
		private int mSelectedIndex = -1;
		private LayoutInflater mInflater;
		public CollectAdapter(Context context,List<CollectionSmsEntity>typelist){
			super();
			this.typeList = typelist;
			mInflater=(LayoutInflater)context.getSystemService(
					 Context.LAYOUT_INFLATER_SERVICE	);
		}

		public int getCount() {
			// A null list shows no rows instead of failing.
			return typeList != null ? typeList.size() : 0;
		}

		public Object getItem(int position) {
			return typeList.get(position);
		}

		@Override
		public long getItemId(int position) {
			 return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			typeViewHolder holder;
			
			// Inflates a row only when there is no view to recycle, and keeps the child views in
			// the tag so they are found once.
			if (convertView == null) {
				convertView=mInflater.inflate(R.layout.plaza_favorite_collecttype_item, null);
				holder=new typeViewHolder();
				holder.image=(ImageView)convertView.findViewById(R.id.favor_class_image);
				holder.imageName=(TextView)convertView.findViewById(R.id.favor_class_name);
				convertView.setTag(holder);
			}else{
				holder=(typeViewHolder)convertView.getTag();
			}
			if(position == mSelectedIndex){
				holder.image.setSelected(true);
			}else{
				holder.image.setSelected(false);
			}
			// Looks up the icon on every bind. When no image exists, the default category icon is
			// used.
			Drawable draw = getNativeImage(typeList.get(position).getTypeName());
			if (draw == null){
				holder.image.setImageResource(R.drawable.category_icon);
			} else {
				holder.image.setImageDrawable(draw);
			}
			holder.imageName.setText(typeList.get(position).getTypeName());
			return convertView;
		}
		public void setSelectedIndex(int ind){
			 mSelectedIndex = ind;
		 }
	}
	
	/**
	 * Returns the icon for a category name in one of two ways. First it decodes a PNG named after
	 * the category from /sdcard/CategoryImages; for example, the name "Work" gives
	 * /sdcard/CategoryImages/Work.png. Otherwise it maps the name to a key with
	 * LocalSmsFromArrayUtil and looks up a packaged drawable with that resource name. It returns
	 * null when neither is found.
	 */
	private Drawable getNativeImage(String imagename){
		Drawable draw = null;
		String path = "/sdcard/CategoryImages/" + imagename + ".png";
		File file = new File(path);
		if(file.exists()){
			Bitmap bm = BitmapFactory.decodeFile(path);
			draw = new BitmapDrawable(getResources(), bm);
		} else {
			String key = LocalSmsFromArrayUtil.getTypeEnName(imagename);
			// An empty key means the name has no mapping, so no resource lookup is tried.
			if(!"".equals(key)){
				// 本地图片
				int drawableId = getResources().getIdentifier(key, "drawable", getPackageName());
				// getIdentifier returns 0 when no drawable has that name, which leaves draw null.
				if(drawableId > 0){
					draw = getResources().getDrawable(drawableId);
				}
			}
		}
		return draw;
	}
	
	static class typeViewHolder{
		public ImageView image;
		public TextView imageName;
	}

	/**
	 * Adapter for the message list. mSelectedIndex is the row whose toolbar is open, and -1 means
	 * every toolbar is closed. Calling notifyDataSetChanged after changing the selection rebinds
	 * the rows, and the toolbar logic in getView then runs for each of them.
	 */
	public class DetailSmsAdapter extends BaseAdapter{
		private List<CollectionSmsEntity>detailList;
		private Context context;
		private LayoutInflater mInflater;
		private int mSelectedIndex = -1;
		
		public int getSelectedIndex() {
			return mSelectedIndex;
		}

		public void setSelectedIndex(int selectedIndex) {
			mSelectedIndex = selectedIndex;
		}

		public DetailSmsAdapter(Context context,List<CollectionSmsEntity>list){
			super();
			this.detailList = list;
			this.context = context;
			this.mInflater=(LayoutInflater)context.getSystemService(
							 Context.LAYOUT_INFLATER_SERVICE	);
		}

		public int getCount() {
			return detailList != null ? detailList.size() : 0;
		}

		public Object getItem(int position) {
			return detailList.get(position);
		}

		@Override
		public long getItemId(int position) {
			 return position;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
            ViewHolder holder; 
			
			// The button listeners are attached once per inflated view. They read the entity or
			// URL from the button tags, which are reset on every bind, so a recycled view acts on
			// the row it currently shows.
			if (convertView == null) {
				convertView=mInflater.inflate(R.layout.plaza_favorite_collectdetail_item, null);
				holder=new ViewHolder();
				holder.layHolder=(RelativeLayout) convertView.findViewById(R.id.lay_favorite_holder);
				holder.detail_classname=(TextView) convertView.findViewById(R.id.favor_category_name);
				holder.detail_textview=(TextView) convertView.findViewById(R.id.favor_sms_content);
				holder.toolbar = convertView.findViewById(R.id.favor_toolbar);
				holder.forwardButton = convertView.findViewById(R.id.favor_forword_button);
				holder.delButton = convertView.findViewById(R.id.favor_del_button);
				holder.openUrlButton = convertView.findViewById(R.id.plaza_open_button);
				holder.forwardButton.setOnClickListener(forwardClickListener);
				holder.delButton.setOnClickListener(delFavorClickListener);
				holder.openUrlButton.setOnClickListener(urlClickListener);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder)convertView.getTag();
			}

			CollectionSmsEntity entity = detailList.get(position);
			holder.forwardButton.setTag(entity);
			holder.delButton.setTag(entity);
			// The open-link button carries the message's first web link, and shows only when it has one.
			SpannableString text = new SpannableString(entity.getSmsText());
			Linkify.addLinks(text, Linkify.WEB_URLS);
			URLSpan[] urls = text.getSpans(0, text.length(), URLSpan.class);
			holder.openUrlButton.setTag(urls.length > 0 ? urls[0].getURL() : null);
			holder.openUrlButton.setVisibility(urls.length > 0 ? View.VISIBLE : View.GONE);

			holder.detail_classname.setText(detailList.get(position).getTypeName());
			holder.detail_textview.setText(detailList.get(position).getSmsText());
			
			// expandAnimation grows the toolbar from zero height down from its top edge (pivot y 0), and collapseAnimation
			// shrinks it back, each over 400 ms. Both fields are rebuilt on every bind, so the
			// latest bind's sets are the ones used.
			ScaleAnimation myAnimation_Scale = new ScaleAnimation(1.0f,1.0f,0.0f,1.0f,
		    		Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.0f);
		    myAnimation_Scale.setInterpolator(new AccelerateInterpolator());
		    expandAnimation = new AnimationSet(true);
		    expandAnimation.addAnimation(myAnimation_Scale);
			expandAnimation.setDuration(400);
		    
		    ScaleAnimation myAnimation_Scale2 = new ScaleAnimation(1.0f,1.0f,1.0f,0.0f,
		    		Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.0f);
		    myAnimation_Scale2.setInterpolator(new AccelerateInterpolator());
		    collapseAnimation = new AnimationSet(true);
			collapseAnimation.addAnimation(myAnimation_Scale2);
			collapseAnimation.setDuration(400);
		    
            // A new listener is attached on each bind so that it captures this row's position.
            holder.layHolder.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// 选择常用短语进入，回传数据
					ViewHolder holder=(ViewHolder)((ViewGroup)v.getParent()).getTag();
					// Sets the result on this activity and on up to two parent activities, so
					// whichever one started the picker receives the text, then finishes. Reading
					// the holder through v.getParent() requires lay_favorite_holder to be a direct
					// child of the row view whose tag is the ViewHolder.
					if(isSelectCommonUseSms){
						Intent data=new Intent();
						data.putExtra("PARAM_COMMON_SMS", holder.detail_textview.getText().toString());
						FavoriteActivity.this.setResult(Activity.RESULT_OK, data);
						if(FavoriteActivity.this.getParent()!=null){
							FavoriteActivity.this.getParent().setResult(Activity.RESULT_OK, data);
						}
						if(FavoriteActivity.this.getParent()!=null && FavoriteActivity.this.getParent().getParent()!=null){
							FavoriteActivity.this.getParent().getParent().setResult(Activity.RESULT_OK, data);
						}
						FavoriteActivity.this.finish();
					}else{
						// Tapping the open row closes it, and posTag remembers the row so its
						// collapse can be animated. Tapping another row opens that row, and posTag
						// is set back to -2.
						if(detailadapter.getSelectedIndex() == position){
						    posTag = position;
						    detailadapter.setSelectedIndex(-1);
						}else{
							posTag = -2;
							detailadapter.setSelectedIndex(position);
						}
		                detailadapter.notifyDataSetChanged();					
					}
					
				
				}
			});
            
            // The selected row shows its toolbar and plays the opening animation. The row just
            // collapsed stays visible until collapseAnimation ends, then hides and resets posTag. Every other
            // row is hidden.
            if(position != mSelectedIndex){
			    if(posTag == position) {
				    holder.toolbar.setVisibility(View.VISIBLE);
				    holder.toolbar.startAnimation(collapseAnimation);
				    final ViewHolder currentHolder = holder;

				    // When the collapse ends, the toolbar hides and posTag returns to -2. Later
				    // rebinds of that row then hide its toolbar without animating again.
				    collapseAnimation.setAnimationListener(new Animation.AnimationListener() {
					    @Override
					    public void onAnimationStart(Animation arg0) {
						    currentHolder.toolbar.setVisibility(View.VISIBLE);
					    }		  
			    		@Override
			    	    public void onAnimationRepeat(Animation arg0) {}
			    			
			    	    @Override
			    	    public void onAnimationEnd(Animation arg0) {
			    	    	currentHolder.toolbar.setVisibility(View.GONE);
			    	    	posTag = -2;
			    	    }
				    });
			    }else{
				    holder.toolbar.setVisibility(View.GONE);
				}
			}else{
				holder.toolbar.clearAnimation();
				holder.toolbar.setVisibility(View.VISIBLE);
				holder.toolbar.startAnimation(expandAnimation);
			}
			return convertView;
		}
		/**
		 * 转发短信
		 * 
		 * @param mBody
		 */
		private void forwardMessage(String mBody) {
			final Intent intent = ComposeMessageActivity.createIntent(context, 0);
			intent.putExtra("exit_on_sent", true);
			intent.putExtra("forwarded_message", true);
			intent.putExtra("sms_body", mBody);
			intent.setClassName(context,"com.nd.sms.activity.ForwardMessageActivity");
			FavoriteActivity.this.startActivity(intent);
		}
		
		
		private View.OnClickListener forwardClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Reports the forward to the web service on a separate thread without waiting for
				// it. The forward screen opens at once whatever the network result.
				final CollectionSmsEntity entity=(CollectionSmsEntity)arg0.getTag();
				Thread t=new Thread(){
					public void run(){
						LinkedHashMap<String, Object> param=new LinkedHashMap<String, Object>();
			       		param.put("smsId", entity.getSmsId());
			       		WebServicesHandler.execute("SendMessageNum", param);
					}
				};
				t.start();
				forwardMessage(entity.getSmsText());
			}
		};
		

		private View.OnClickListener urlClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The tag is the first web link found during the bind. The button is hidden when
				// there is no link, so a click from a visible button carries a URL.
				String urlString=(String)arg0.getTag();
				Intent intent=new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(urlString));
				startActivity(intent);
			}
		};

		private View.OnClickListener weiboClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				CollectionSmsEntity tag=(CollectionSmsEntity)arg0.getTag();
			}
		};
		
		private View.OnClickListener delFavorClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Deletes off the UI thread and posts the outcome to mHandler, so the toast and
				// list updates run on the handler's thread. On success two messages are sent in
				// order: the toast first, then the reload.
				final	CollectionSmsEntity tag=(CollectionSmsEntity)arg0.getTag();
				Thread thr = new Thread(){
					public void run(){
						int _id=tag.getSmsId();
						boolean success = db.delById(_id);	
						if(success){
							mHandler.sendEmptyMessage(DELSSUCCESS);
							mHandler.sendEmptyMessage(UPDATEDETAILVIEW);
						}else{
			        		mHandler.sendEmptyMessage(DELFALSE);
			        	}
					}
				};
				thr.start();	
			}
		};


	};
	
	static class ViewHolder {
		TextView detail_classname;
		TextView detail_textview;
        public View toolbar;
        public View weiboButton;
		public View forwardButton;
		public View delButton;
		public View openUrlButton;
		View layHolder;
	}
	
	 /**
	  * Built as a field of the activity, so it is tied to the thread that creates the activity,
	  * and handleMessage runs there.
	  */
	 private Handler mHandler = new Handler() {
         public void handleMessage(Message msg) {
             switch (msg.what) {
	             case DELFALSE:
	            	 PromptUtils.showToast(FavoriteActivity.this,0,"删除失败");
	                 break;
	             case DELSSUCCESS:
	            	 PromptUtils.showToast(FavoriteActivity.this,0,"删除成功");
	            	 break;
	             case UPDATEDETAILVIEW:
	            	// Reloads whichever view was showing. In the date view, or if the list is now empty,
	            	// the category list is reloaded too, since the deleted SMS may have been the last of its category.
	            	if(mtypename != null){
	            		detailList=db.searchByType(mtypename);
	            	} else {
	            		detailList=db.searchBytime(time); 
	            	}
	                detailadapter=new DetailSmsAdapter(FavoriteActivity.this,detailList);
	                coldetaillist.setAdapter(detailadapter);
	                if(mtypename == null || detailadapter.getCount()==0) {
	            	 	typeList=db.getalltype();
	            	 	coladapter=new CollectAdapter(FavoriteActivity.this,typeList);
	                 	coltypelist.setAdapter(coladapter);
	            	}
	                break;
             }
         };
	 };

	 @Override
	 protected void onResume() {
		 super.onResume();
		 typeList=db.getalltype();
		 coladapter=new CollectAdapter(this,typeList);
		 if(mtypename != null && typeList != null){
			 for(int i=0;i<typeList.size();i++){
				 if(mtypename.equals(typeList.get(i).getTypeName())){
					 coladapter.setSelectedIndex(i);
				 }
			 }
		 }
		 coltypelist.setAdapter(coladapter);
		 // Reloads the view that was active. The date view reuses the time set by the last tap on
		 // the newest button.
		 detailList = mtypename != null ? db.searchByType(mtypename) : db.searchBytime(time);
		 detailadapter=new DetailSmsAdapter(this,detailList);
		 coldetaillist.setAdapter(detailadapter);
	 }
	 

}
