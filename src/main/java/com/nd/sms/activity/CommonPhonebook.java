/*
 * Shows a fixed directory of common phone numbers. A category list chooses which entries appear in
 * a detail list, and typing in the search box filters all entries instead, with matches
 * highlighted. Entries and categories come from PhoneBook's static accessors and are read once in
 * onCreate. Every reload builds a new TelephoneDetailAdapter and stores it in detailAdapter, which
 * the row click handler uses to track the one expanded row. Tapping a row reveals an option bar
 * whose buttons call the number, start a message to it, or forward its name and number as message
 * text.
 */
package com.nd.sms.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nd.sms.R;
import com.nd.sms.data.PhoneBook;
import com.nd.tms.SimCardUtil;
import com.nd.tms.phoneManager;
import com.nd.ws.utils.ProductFuntionConsts;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 常用号码
 */
public class CommonPhonebook extends ThemeBaseActivity {
    private String TAG = "CommonPhonebook";
    /**
     * Indexed with the position tapped in the category list. TelephoneTypeAdapter loads its own
     * list from the same PhoneBook call, so both must return the categories in the same order.
     */
    private List<PhoneBook.Category> mCategories;
    private List<PhoneBook> mPhoneList;
    private Context mContext;
    private TelephoneTypeAdapter typeAdapter;//常用号码分类
    private ListView list_telephone_type;
    private TelephoneDetailAdapter detailAdapter;//常用号码分类下的详细
    private ListView list_telephone_detail;
    /**
     * Category whose entries are shown while the search box is empty. It stays null when there are
     * no categories, in which case reloads match no entries and show the empty-state text.
     */
    private String mSelectedType;
    /**
     * Rebuilt on every detail getView call and shared by all rows; the expand handler plays
     * whichever instance was built last.
     */
    private AnimationSet itemAnimation;
    private EditText searchEdit_commontelephone;
    private TextView nodata_commontelephone;
    private RelativeLayout mCategoryLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView("commontelephone");
        mContext = this;
        mPhoneList = new ArrayList<>();
        // Copies the map's values into a list that both reload methods scan in full.
        mPhoneList.addAll(PhoneBook.getPhoneBooks().values());
        mCategories = PhoneBook.getPhoneCategory();
        searchEdit_commontelephone = (EditText) findViewById(R.id.searchEdit_commontelephone);
        searchEdit_commontelephone.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the box returns to the selected category rather than showing every
                // entry.
                if (!TextUtils.isEmpty(searchEdit_commontelephone.getText())) {
                    reloadPhonesBySearch();
                } else {
                    reloadPhonesByType(mSelectedType);
                }
            }
        });
        nodata_commontelephone = (TextView) findViewById(R.id.nodata_commontelephone);
        list_telephone_type = (ListView) findViewById(R.id.list_telephone_type);
        list_telephone_detail = (ListView) findViewById(R.id.list_telephone_detail);
        mCategoryLayout = (RelativeLayout) findViewById(R.id.layout_telephone_type);

        list_telephone_type.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                typeAdapter.setSelectedIndex(position);
                typeAdapter.notifyDataSetChanged();

                PhoneBook.Category c = mCategories.get(position);
                // mSelectedType is set before the box is cleared because setText can fire
                // afterTextChanged, which reloads by mSelectedType.
                mSelectedType = c.categoryName;

                searchEdit_commontelephone.setText("");
                reloadPhonesByType(mSelectedType);

                // 增加统计
                MobclickAgent.onEvent(CommonPhonebook.this,
                                String.valueOf(ProductFuntionConsts.FUNTION_TOOLS_COMMONTELEPHONE_TYPE_CLICK),
                                c.categoryName);
            }

        });

        // Shows the first category at start; its index 0 matches the default selected index in
        // TelephoneTypeAdapter.
        if (mCategories.size() > 0) {
            mSelectedType = mCategories.get(0).categoryName;

            reloadPhonesByType(mSelectedType);
        }

        // Built after the first reload; its selected index already starts at 0, matching the
        // category shown.
        typeAdapter = new TelephoneTypeAdapter(this);
        list_telephone_type.setAdapter(typeAdapter);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Looks up a drawable by resource name at run time. getIdentifier returns 0 for an unknown
     * name, which gives null and leaves the icon blank.
     */
    private Drawable getNativeImage(String imagename) {
        int id = getResources().getIdentifier(imagename, "drawable", getPackageName());
        if (id > 0) {
            return getResources().getDrawable(id);
        }
        return null;
    }

    private void reloadPhonesBySearch() {
        // The text is trimmed and upper-cased before matching. The same text goes to the adapter,
        // whose highlight ignores case and keeps the entry's own letters.
        String search_txt = searchEdit_commontelephone.getText().toString().trim().toUpperCase();
        ArrayList<PhoneBook> data = new ArrayList<PhoneBook>();
        for (PhoneBook pb : mPhoneList) {
            if (pb.isMatch(search_txt)) {
                data.add(pb);
            }
        }
        // With no match, the list is hidden and the empty-state text is shown; the previous
        // adapter stays attached but is not visible.
        if (data.size() > 0) {
            detailAdapter = new TelephoneDetailAdapter(this, data, search_txt);
            list_telephone_detail.setAdapter(detailAdapter);
            list_telephone_detail.setVisibility(View.VISIBLE);
            nodata_commontelephone.setVisibility(View.GONE);
        } else {
            list_telephone_detail.setVisibility(View.GONE);
            nodata_commontelephone.setVisibility(View.VISIBLE);
        }
    }

    private void reloadPhonesByType(String type) {
        ArrayList<PhoneBook> data = new ArrayList<PhoneBook>();
        for (PhoneBook pb : mPhoneList) {
            // Exact, case-sensitive category match. The empty search string passed below turns off
            // highlighting in the new adapter.
            if (pb.getType().equals(type)) {
                data.add(pb);
            }
        }
        if (data.size() > 0) {
            detailAdapter = new TelephoneDetailAdapter(this, data, "");
            list_telephone_detail.setAdapter(detailAdapter);
            list_telephone_detail.setVisibility(View.VISIBLE);
            nodata_commontelephone.setVisibility(View.GONE);
        } else {
            list_telephone_detail.setVisibility(View.GONE);
            nodata_commontelephone.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 常用号码详细列表Adapter
     */
    public class TelephoneDetailAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private ArrayList<PhoneBook> data;
        /**
         * Position of the row whose option bar is open, or -1 for none. Because each reload
         * creates a fresh adapter, every reload collapses all rows.
         */
        private int mSelectedIndex = -1;
        private String search_txt;

        public TelephoneDetailAdapter(Context context, ArrayList<PhoneBook> data, String search_txt) {
            this.data = data;
            this.search_txt = search_txt;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getSelectedIndex() {
            return mSelectedIndex;
        }

        public void setSelectedIndex(int selectedIndex) {
            mSelectedIndex = selectedIndex;
        }

        @Override
        public int getCount() {
            return data != null ? data.size() : 0;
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
            final PhoneBook row = data.get(position);
            DetailViewHolder holder = null;
            if (null == convertView) {
                convertView = mInflater.inflate(R.layout.commontelephone_detail_item, null);
                holder = new DetailViewHolder();
                holder.lay_telephone = (LinearLayout) convertView
                                .findViewById(R.id.lay_telephone_holder);
                holder.telephoneText = (TextView) convertView
                                .findViewById(R.id.telephone_detail_text);

                holder.bar = convertView.findViewById(R.id.telephone_detail_list_option_box);
                holder.callBtn = (Button) holder.bar.findViewById(R.id.btn_called);
                holder.sendSmsBtn = (Button) holder.bar.findViewById(R.id.btn_sendsms);
                holder.sendPhoneBtn = (Button) holder.bar.findViewById(R.id.btn_sendphone);
                holder.callBtn.setOnClickListener(callClickListener);
                holder.sendSmsBtn.setOnClickListener(sendSmsClickListener);
                holder.sendPhoneBtn.setOnClickListener(sendPhoneClickListener);
                convertView.setTag(holder);
            } else {
                holder = (DetailViewHolder) convertView.getTag();
            }
            // The buttons are tagged with the current row on every bind, so the three shared
            // listeners act on whichever entry this recycled view now shows.
            holder.callBtn.setTag(row);
            holder.sendPhoneBtn.setTag(row);
            holder.sendSmsBtn.setTag(row);

            // Name and number on two lines: for a name A and number 110, the text is A, a newline,
            // then 110.
            String content = row.getName().concat("\n").concat(row.getNumber());
            // The search text is quoted so that characters such as + or ( match literally, and
            // matching ignores case. With search 110 and number 110, the found text is wrapped in
            // a green font tag, then the newline becomes <br> so Html.fromHtml keeps the two
            // lines.
            if (search_txt != null && !"".equals(search_txt)) {
                // highlight the search keyword, matched literally
                Pattern pattern = Pattern.compile("(".concat(Pattern.quote(search_txt)).concat(")"),
                                Pattern.CASE_INSENSITIVE);
                // Create a matcher with an input string
                Matcher m = pattern.matcher(content);
                StringBuffer sb = new StringBuffer();
                boolean result = m.find();
                // Loop through and create a new String
                // with the replacements
                while (result) {
                    // quoteReplacement stops a $ or backslash in the matched text from being read
                    // by appendReplacement as a group reference.
                    m.appendReplacement(sb, Matcher.quoteReplacement("<font color='green'>".concat(m.group())
                                    .concat("</font>")));
                    result = m.find();
                }
                // Add the last segment of input to
                // the new String
                m.appendTail(sb);
                holder.telephoneText.setText(Html.fromHtml(sb.toString().replace("\n", "<br>")));
            } else {
                holder.telephoneText.setText(content);
            }

            // 动画方式
            ScaleAnimation myAnimation_Scale = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f,
                            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.0f);
            // The bar grows vertically from zero to full height, pivoting on its top edge, over
            // 400 ms on an accelerating curve.
            myAnimation_Scale.setInterpolator(new AccelerateInterpolator());

            itemAnimation = new AnimationSet(true);
            itemAnimation.addAnimation(myAnimation_Scale);
            itemAnimation.setDuration(400);

            holder.lay_telephone.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The holder is tagged on the row view, which this handler expects to be the
                    // layout's parent.
                    DetailViewHolder holder = (DetailViewHolder) ((ViewGroup) v.getParent())
                                    .getTag();

                    if (null != holder) {
                        // The bar is toggled at once for immediate feedback. The
                        // notifyDataSetChanged below then rebinds every row, and getView leaves
                        // the bar open only at mSelectedIndex.
                        if (holder.bar.getVisibility() == View.GONE) {
                            holder.bar.clearAnimation();
                            holder.bar.setVisibility(View.VISIBLE);
                            holder.bar.startAnimation(itemAnimation);
                        } else {
                            holder.bar.setVisibility(View.GONE);
                        }
                    }
                    // Tapping the open row again closes it, and tapping another row moves the
                    // selection there, so after rebinding at most one bar is open.
                    if (detailAdapter.getSelectedIndex() == position) {
                        detailAdapter.setSelectedIndex(-1);
                    } else {
                        detailAdapter.setSelectedIndex(position);
                    }
                    detailAdapter.notifyDataSetChanged();
                }
            });

            // Recycled views keep their bar state, so every bind resets it; the open row restarts
            // its grow animation on each rebind.
            if (position != mSelectedIndex) {
                holder.bar.setVisibility(View.GONE);
            } else {
                holder.bar.clearAnimation();
                holder.bar.setVisibility(View.VISIBLE);
                holder.bar.startAnimation(itemAnimation);
            }
            return convertView;
        }

        class DetailViewHolder {
            public View lay_telephone;
            public TextView telephoneText;
            public View bar;
            public Button callBtn;
            public Button sendSmsBtn;
            public Button sendPhoneBtn;
        }

        private View.OnClickListener callClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PhoneBook row = (PhoneBook) v.getTag();
                String phone = row.getNumber();
                // Dual-SIM phones get a SIM chooser. Otherwise ACTION_CALL places the call
                // directly instead of opening the dialer, which Android permits only with the
                // CALL_PHONE permission.
                boolean isDualMode = phoneManager.getInstance(mContext).isDualModePhone();
                if (isDualMode)
                    SimCardUtil.showCallDialog(mContext, phone);
                else {
                    Intent dialIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
                    startActivity(dialIntent);
                }
            }
        };
        
        private View.OnClickListener sendSmsClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PhoneBook row = (PhoneBook) v.getTag();
                String phone = row.getNumber();
                Intent intent = ComposeMessageActivity.createIntent(CommonPhonebook.this, 0);
                // The number travels in the address extra of the compose intent.
                intent.putExtra("address", phone);
                startActivity(intent);
            }
        };
        
        private View.OnClickListener sendPhoneClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PhoneBook row = (PhoneBook) v.getTag();
                // Builds the message body as the name, a colon and a space, then the number; for
                // example, A: 110.
                String s = String.valueOf(row.getName()) + ": ";
                String number = row.getNumber();
                Intent intent = ComposeMessageActivity.createIntent(CommonPhonebook.this, 0);
                intent.putExtra("exit_on_sent", true);
                intent.putExtra("forwarded_message", true);
                intent.putExtra("sms_body", s + number);
                // Replaces the target set by createIntent with the forwarding screen, keeping the
                // extras set above.
                intent.setClassName(CommonPhonebook.this,
                                "com.nd.sms.activity.ForwardMessageActivity");
                startActivity(intent);
            }
        };
    }

    /**
     * 常用号码分类Adapter
     */
    public class TelephoneTypeAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        /**
         * Starts at 0 so that the first category, which onCreate shows, is marked.
         */
        private int mSelectedIndex = 0;

        private List<PhoneBook.Category> typeList;

        public TelephoneTypeAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Fetched again here rather than shared with mCategories.
            typeList = PhoneBook.getPhoneCategory();
        }

        @Override
        public int getCount() {
            return typeList.size();
        }

        @Override
        public Object getItem(int position) {
            return typeList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void setSelectedIndex(int index) {
            mSelectedIndex = index;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            TypeViewHolder holder = null;
            if (null == convertView) {
                convertView = mInflater.inflate(R.layout.plaza_favorite_collecttype_item, null);
                holder = new TypeViewHolder();
                holder.typeImage = (ImageView) convertView.findViewById(R.id.favor_class_image);
                holder.telephoneTypeName = (TextView) convertView
                                .findViewById(R.id.favor_class_name);
                convertView.setTag(holder);
            } else {
                holder = (TypeViewHolder) convertView.getTag();
            }

            // Marks the icon view selected so that its drawable's selected state can show the
            // current category.
            if (position == mSelectedIndex) {
                holder.typeImage.setSelected(true);
            } else {
                holder.typeImage.setSelected(false);
            }
            // iconRes is a drawable name resolved at run time; an unknown name leaves the icon
            // empty.
            Drawable draw = getNativeImage(typeList.get(position).iconRes);
            holder.typeImage.setImageDrawable(draw);
            holder.telephoneTypeName.setText(typeList.get(position).categoryName);
            return convertView;
        }
    }

    /**
     * Cached views for one category row, stored as the row view's tag.
     */
    private static class TypeViewHolder {
        public ImageView typeImage;
        public TextView telephoneTypeName;
    }
}
