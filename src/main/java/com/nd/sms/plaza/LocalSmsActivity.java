/*
 * Shows built-in message templates in two lists: categories on the left, built from
 * LocalSmsFromArrayUtil's parallel arrays, and on the right the messages of the chosen category,
 * loaded from string-array resources named after the category number. Picking a category rebuilds
 * the right list with a new LocalSmsDetailAdapter. Tapping a message opens or closes its action
 * bar, which holds forward and favourite buttons. The bar's animations are coordinated through the
 * shared posTag and animation fields. When SmsListActivity.isSelectCommonUseSms is set, tapping a
 * message's text instead returns that text as the result and finishes.
 */
package com.nd.sms.plaza;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.sms.R;
import com.nd.sms.activity.ComposeMessageActivity;
import com.nd.sms.activity.ThemeBaseActivity;
import com.nd.sms.database.CommonUserCollectSmsDb;
import com.nd.sms.net.WebServicesHandler;
import com.nd.sms.plaza.adapter.LocalSmsAdapter;
import com.nd.sms.plaza.adapter.LocalSmsFromArrayUtil;
import com.nd.sms.plaza.adapter.SmsManageSelectCommonUseSmsAdapter;
import com.nd.util.Log;
import com.nd.util.PromptUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class LocalSmsActivity extends ThemeBaseActivity {
	public static final String TAG = "LocalSmsActivity";
	/**
	 * Intent extra key for the select-mode flag; FavoriteMainActivity uses the same key when
	 * starting this screen.
	 */
	public static final String PARAM_SELECT_COMMONUSESMS =  "SELECT_COMMONUSESMS";
	public static final String PARAM_CHANGE =  "PARAM_CHANGE_COMMON";
    public static final int SMS_EDIT = 1;
    public static final int SMS_DELETE = 1;
    public static final int SMS_FORWARD = 1;
    /**
     * Result extra key under which the chosen message text is returned.
     */
    public static final String PARAM_SELECT_COMMON_SMS = "PARAM_COMMON_SMS";
    private ListView local_commom_typelist;
    private ListView listview_commomsms;//常用短信详细list
    private LocalSmsTypeAdapter typeAdapter;
    private LocalSmsDetailAdapter DetailAdapter;
    private ArrayList<HashMap<String, String>> typelist;
    //是否是选择常用短信进行插入编辑的，作此区别选择的短信只做插入操作，不做发送,及其他操作
	public static boolean isSelectCommonUseSms = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.local_sms);
        
        Intent intent = getIntent();
        if (intent.hasExtra(PARAM_SELECT_COMMONUSESMS)) {
            // The field is static, so the value outlives this instance and changes only when an
            // incoming intent carries the extra.
            isSelectCommonUseSms = intent.getBooleanExtra(PARAM_SELECT_COMMONUSESMS, false);
    	}
        //主界面窗口，左边list加载
        local_commom_typelist = (ListView)findViewById(R.id.local_commom_typelist);	// 按类别进行短信列表显示
        local_commom_typelist.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
        	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3){
            	// The highlight is updated before the reload, so the left list repaints with the
            	// new selection even when the reload finds no messages.
            	typeAdapter.setSelectedIndex(arg2);
            	typeAdapter.notifyDataSetChanged();
        		HashMap<String, String> item = (HashMap<String, String>)arg0.getAdapter().getItem(arg2);
        		// The category number, stored as a string, picks the resource array
        		// common_smstype<id>.
        		int id = Integer.valueOf(item.get("id"));
				reloadCommonSmsByType(id);//右边listview刷新
            }
        });
        
        //主界面窗口,右边详细短信list，点击
        listview_commomsms = (ListView)findViewById(R.id.local_commom_smsdetaillist);	//常用短信列表显示
        listview_commomsms.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
        	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
        	{
                // Tapping the selected row clears the selection, since -1 matches no position;
                // tapping another row moves it there, so at most one row is selected.
                if (DetailAdapter.getSelectedIndex() == arg2) {
                    DetailAdapter.setSelectedIndex(-1);
                } else {
                    DetailAdapter.setSelectedIndex(arg2);
                }
                DetailAdapter.notifyDataSetChanged();
            }
        });
		
        initCommonSmstypeList();	
		
    }

	
	private void initCommonSmstypeList(){//短信分类名称加载
		typelist = new ArrayList<HashMap<String, String>>();
		ArrayList<HashMap<String, String>> smslist = new ArrayList<HashMap<String, String>>();
		if (LocalSmsFromArrayUtil.COMMONSMS_TYPE_NAME.length > 0) {
			// The three arrays are read at the same index, so COMMONSMS_TYPE_ID and
			// COMMONSMS_TYPE_ENNAME need at least as many entries as COMMONSMS_TYPE_NAME.
			for(int i = 0,j=LocalSmsFromArrayUtil.COMMONSMS_TYPE_NAME.length;i<j;i++){
				HashMap<String, String> item = new HashMap<String, String>();
				item.put("id", new StringBuilder(String.valueOf(LocalSmsFromArrayUtil.COMMONSMS_TYPE_ID[i])).toString());
				item.put("name", LocalSmsFromArrayUtil.COMMONSMS_TYPE_NAME[i]);
				item.put("idname", LocalSmsFromArrayUtil.COMMONSMS_TYPE_ENNAME[i]);
				typelist.add(item);
			}
			typeAdapter = new LocalSmsTypeAdapter(this,typelist);
			local_commom_typelist.setAdapter(typeAdapter);
			// Category 9 is loaded directly; the left highlight comes separately from the type
			// adapter's starting index of 0.
			reloadCommonSmsByType(9);//默认加载类别9的短信
		}
		
	}
	
    private Drawable getNativeImage(String imagename) {
    	// getIdentifier gives 0 when no drawable has that name; the null returned then leaves the
    	// category icon empty.
    	int id = this.getResources().getIdentifier(imagename, "drawable", this.getPackageName());
    	if(id>0){
    		return this.getResources().getDrawable(id);
    	}else{
    		return null;
    	}
	}
    
    
    private void reloadCommonSmsByType(final int pos){//短信详细列表加载
    	// The resource name is built from the category number, so 9 gives common_smstype9. Every
    	// category id needs such an array, because getStringArray throws
    	// Resources.NotFoundException for id 0.
    	int Id=this.getResources().getIdentifier("common_smstype"+pos, "array", this.getPackageName());
    	Log.v(TAG, Id+".......");
		String[] smslist = this.getResources().getStringArray(Id);
		// Each message map holds its index in the resource array and its category number; the
		// favourite handler later combines the two into a stored id.
		ArrayList<HashMap<String, String>> smspolist = this.getCommonSmsPolist(smslist, new StringBuilder(String.valueOf(pos)).toString());
		//除类别10外，打乱短信顺序
		if (pos!=10) {
			// The shuffle comes after each message got its resource index, so that index stays
			// fixed while the display order changes; category 10 keeps the resource order.
			Collections.shuffle(smspolist);
		}
		// Numbering runs after the shuffle, so the numbers follow the display order, not the
		// resource order.
		this.addIndexForCommonSmsPolist(smspolist);
		// An empty array leaves the old adapter in place, so the right list keeps showing the
		// previous category.
		if (smspolist!=null&&smspolist.size()>0) {	
			DetailAdapter = new LocalSmsDetailAdapter(this, smspolist);
			listview_commomsms.setAdapter(DetailAdapter);			
		}
	}
	
    
	private ArrayList<HashMap<String, String>> getCommonSmsPolist(String[] smsItems,String smstype){
		ArrayList<HashMap<String, String>> polist = new ArrayList<HashMap<String, String>>();
		// A null array yields an empty list.
		if (smsItems!=null) {
			for (int i = 0; i < smsItems.length; i++) {
				HashMap<String, String> po = new HashMap<String, String>();
				// Stored under KEY_NAMES[1], [2] and [3]: the index within the array, the category
				// as a string, and the message text; an array of three items gets indexes 0, 1 and
				// 2.
				po.put(SmsManageSelectCommonUseSmsAdapter.KEY_NAMES[1], new StringBuilder(String.valueOf(i)).toString());
				po.put(SmsManageSelectCommonUseSmsAdapter.KEY_NAMES[2], smstype);
				po.put(SmsManageSelectCommonUseSmsAdapter.KEY_NAMES[3], smsItems[i]);
				polist.add(po);
			}			
			return polist;
		}
		return polist;
	}
	
	private void addIndexForCommonSmsPolist(ArrayList<HashMap<String, String>> lst){
		if (lst==null||lst.size()<=0) {
			return;
		}
		int len = lst.size();
        for (int i = 0; i < len; i++) {
        	// Position i is stored as i+1 under LocalSmsAdapter.KEY_NAMES[0], so the first row is
        	// numbered 1.
        	lst.get(i).put(LocalSmsAdapter.KEY_NAMES[0],new StringBuilder(String.valueOf(i+1)).toString());
        }
	}
    
    
    /**
     * Binds one category's message maps to rows that hold the text, an action bar that can open
     * and close, and a favourite button; mSelectedIndex marks the row whose bar is open, or -1
     * when none is.
     */
    public class LocalSmsDetailAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private ArrayList<HashMap<String, String>> data;

        private int mSelectedIndex = -1;
        
        public int getSelectedIndex() {
            return mSelectedIndex;
        }

        public void setSelectedIndex(int selectedIndex) {
            mSelectedIndex = selectedIndex;
        }
        //监听转发按钮点击事件
        private View.OnClickListener forwardClickListener = new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // getView puts the row's map in the button's tag on every bind, so the click
                // always acts on the message shown at that moment.
                final HashMap<String, String> entity = (HashMap<String, String>)v.getTag();
                //点击发送日志统计
                new Thread() {
                    public void run() {
               
                        LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
                        params.put("smsId", entity.get("id"));
                        WebServicesHandler.execute("SendMessageNum", params);
                    }
                }.start();
                forwardMessage(entity.get("sms"));
            }
        };
        //监听收藏点击事件
        private View.OnClickListener favorClickListener = new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (v != null) {
                    HashMap<String, String> entity = (HashMap<String, String>)v.getTag();
                    CommonUserCollectSmsDb db = new CommonUserCollectSmsDb(v.getContext());
                    // The ids are indexes within one category, so the stored id carries the
                    // category as well, negative to stay apart from the plaza's ids.
                    int smsType = Integer.parseInt(entity.get("smstype"));
                    // For category 9 and entry id 4 this gives -(9 * 1000 + 4 + 1) = -9005. The +1
                    // keeps category 0, id 0 from mapping to 0. Ids stay distinct across
                    // categories as long as entry ids stay below 1000.
                    int smsId = -(smsType * 1000 + Integer.parseInt(entity.get("id")) + 1);
                    //判断数据库中是否存在该短信，有则提示已经添加，无则执行收藏操作
                    boolean isHave = db.isHaveSms(smsId);
                    if (!isHave) {
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日");
                        Date curDate = new Date(System.currentTimeMillis());
                        //收藏数据库表中没有该收藏项时，保存短信id、内容、分类名称和当前日期
                        String time = formatter.format(curDate);
                        // The category number is turned back into its display name, which is
                        // stored with the favourite.
                        String typename = LocalSmsFromArrayUtil.getTypeName(smsType);
                        db.save(String.valueOf(smsId), entity.get("sms"), typename, time);
                        PromptUtils.showToast(v.getContext(), Toast.LENGTH_SHORT, "保存成功");
                    } else {
                        PromptUtils.showToast(v.getContext(), Toast.LENGTH_SHORT, "已经存在收藏夹中");
                    }
                } 
            }

            
        };
        //构造方法
        public LocalSmsDetailAdapter(Context context, ArrayList<HashMap<String, String>> data) {
            this.data = data;
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // A null list reports no rows.
            return (data != null) ? data.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }


        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
        	
            detailViewHolder holder = null;

            // New rows get their button listeners once. The listeners read the message from the
            // button tags, which are refreshed on every bind below, so recycled rows still act on
            // their current message.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.local_sms_list_item, null);
                
                holder = new detailViewHolder();
              //本地短信的内容
                holder.layHolder = (LinearLayout)convertView.findViewById(R.id.lay_local_sms_holder);
                holder.smsText = (TextView)convertView.findViewById(R.id.localsmstext);
                //点击后显示的操作栏（转发、收藏）
                holder.bar = convertView.findViewById(R.id.sms_list_option_box);
                holder.forwardbtn = (Button)holder.bar.findViewById(R.id.btn_forward);
                holder.forwardbtn.setOnClickListener(forwardClickListener);
                
                holder.favorButton = (Button)convertView.findViewById(R.id.favor_button);
                holder.favorButton.setOnClickListener(favorClickListener);
                convertView.setTag(holder);
            } else {
                holder = (detailViewHolder)convertView.getTag();
            }
            
            holder.smsText.setText(data.get(position).get("sms"));
            holder.forwardbtn.setTag(data.get(position));
            holder.favorButton.setTag(data.get(position));
            
            // init animations
            ScaleAnimation myAnimation_Scale = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            myAnimation_Scale.setInterpolator(new AccelerateInterpolator());
            // expandAnimation and collapseAnimation are activity fields that are replaced on every getView call, so only the
            // animations from the latest bind are kept.
            expandAnimation = new AnimationSet(true);
            expandAnimation.addAnimation(myAnimation_Scale);
            expandAnimation.setDuration(400);
            
            ScaleAnimation myAnimation_Scale2 = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            myAnimation_Scale2.setInterpolator(new AccelerateInterpolator());
            collapseAnimation = new AnimationSet(true);
            collapseAnimation.addAnimation(myAnimation_Scale2);
            collapseAnimation.setDuration(400);
                     
            
            // A new listener is set on every bind so that it captures this position; it finds the
            // holder through the parent's tag, so the content view must sit directly inside the
            // row's root view.
            holder.layHolder.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                	// 点击短信内容选择后，将该短信回调到短信写信界面
                    detailViewHolder holder = (detailViewHolder)((ViewGroup)v.getParent()).getTag();
                    if (SmsListActivity.isSelectCommonUseSms) {
                        Intent intent = new Intent();
                        intent.putExtra(LocalSmsActivity.PARAM_SELECT_COMMON_SMS, holder.smsText.getText().toString());
                        setResult(RESULT_OK, intent);
                        // The same result is also set on the parent and grandparent, so any outer
                        // activity that hosts this screen returns the chosen text too.
                        if (getParent() != null) {
                            getParent().setResult(RESULT_OK, intent);
                        }
                        
                        if (getParent() != null && getParent().getParent() != null) {
                            getParent().getParent().setResult(RESULT_OK, intent);
                        }
                        finish();
                    } else {
                        //没有选择短信的时候，则将操作栏显示或者隐藏
                        if (DetailAdapter.getSelectedIndex() == position) {
                            posTag = position;
                            DetailAdapter.setSelectedIndex(-1);
                        } else {
                            posTag = -2;
                            DetailAdapter.setSelectedIndex(position);
                        }
                        DetailAdapter.notifyDataSetChanged();
                    }
                }
            });
            
            // An unselected row that was just closed shows its bar and plays the collapse, and the
            // bar is hidden and posTag cleared when that ends. Other unselected rows hide the bar
            // at once. The selected row drops any running animation, shows the bar and plays the
            // expand.
            if (position != mSelectedIndex) {   
                if (posTag == position) {
                    holder.bar.setVisibility(View.VISIBLE);
                    holder.bar.startAnimation(collapseAnimation);//隐藏操作栏，点击别处或者操作后，操作栏隐藏效果动画
                    final detailViewHolder animHolder = holder;
                    // Set just after startAnimation; the animation only begins on a later frame,
                    // so the start and end callbacks still fire.
                    collapseAnimation.setAnimationListener(new Animation.AnimationListener(){
                        @Override
                        public void onAnimationEnd(Animation arg0) {
                            animHolder.bar.setVisibility(View.GONE);
                            posTag = -2;
                        }

                        @Override
                        public void onAnimationRepeat(Animation arg0) {

                        }

                        @Override
                        public void onAnimationStart(Animation arg0) {
                            animHolder.bar.setVisibility(View.VISIBLE);
                        }
                        
                    });
                } else {
                    holder.bar.setVisibility(View.GONE);
                }
            } else {
                holder.bar.clearAnimation();
                holder.bar.setVisibility(View.VISIBLE);
                holder.bar.startAnimation(expandAnimation);//弹出操作栏，点击后操作栏弹出效果
            }
            
            return convertView;
        }   
        
        
        private void forwardMessage(String mBody) {
            // The intent from ComposeMessageActivity.createIntent has its target class replaced by
            // ForwardMessageActivity, and the message text goes in sms_body.
            Intent intent = ComposeMessageActivity.createIntent(LocalSmsActivity.this, 0L);
            intent.putExtra("exit_on_sent", true);
            intent.putExtra("forwarded_message", true);
            intent.putExtra("sms_body", mBody);
            intent.setClassName(LocalSmsActivity.this, "com.nd.sms.activity.ForwardMessageActivity");
            LocalSmsActivity.this.startActivity(intent);
        }
    }
    

    /**
     * Binds the category maps to icon-and-name rows; mSelectedIndex starts at 0, so the first
     * category is highlighted until a tap changes it.
     */
    public class LocalSmsTypeAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private ArrayList<HashMap<String, String>> typeList;
        private int mSelectedIndex = 0;
        public LocalSmsTypeAdapter(Context context, ArrayList<HashMap<String, String>> typelist) {
        	typeList = typelist;
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return (typeList != null) ? typeList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return typeList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.plaza_favorite_collecttype_item, null);
                holder = new ViewHolder();
                holder.image = (ImageView)convertView.findViewById(R.id.favor_class_image);
                holder.name = (TextView)convertView.findViewById(R.id.favor_class_name);
                convertView.setTag(holder);
            } else { 
                holder = (ViewHolder)convertView.getTag();
            }
            // The current category is marked only through the icon's selected state.
            if (position == mSelectedIndex) {
                holder.image.setSelected(true);
            } else {
                holder.image.setSelected(false);
            }
            Drawable draw = getNativeImage(typeList.get(position).get("idname"));
            holder.image.setImageDrawable(draw);
            holder.name.setText(typeList.get(position).get("name"));
            return convertView;
        }
        public void setSelectedIndex(int SelectedIndex){
        	mSelectedIndex = SelectedIndex;
        }
    }
    
    static class ViewHolder{
        public ImageView image; 
        public TextView name;
    }
    
    static class detailViewHolder{
    	View layHolder;
        TextView smsText;
        public Button forwardbtn;
        public View bar;
        public Button favorButton;
    }
    
    /**
     * -2 means no row is collapsing; any other value is the position whose bar plays the collapse
     * on its next bind.
     */
    private int posTag=-2;
    private AnimationSet expandAnimation;
    private AnimationSet collapseAnimation;
    
    
    /**
     * The text is put into the launching intent itself, and that intent becomes the result, so the
     * caller also gets back the extras it sent.
     */
    public void returnSelectCommonUseSms(String body) {
    	Intent intent = getIntent();
    	
    	intent.putExtra(LocalSmsActivity.PARAM_SELECT_COMMON_SMS, body);
    	setResult(RESULT_OK, intent);
    	finish();
    }
}
