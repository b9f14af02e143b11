/*
 * Shows the phone's contacts under three tabs: a sorted contact list with a search box and a
 * letter side bar (tab 0), numbers from the call log (tab 1), and contacts grouped by contact
 * group in an expandable list (tab 2). Each source loads off the main thread and hands its results
 * back through a Handler: a plain Thread for contacts, an AsyncQueryHandler for the call log, and
 * ContactGroupThread for groups. In selection mode, mSelectContact holds the chosen numbers. Both
 * adapters read it and the shared checkbox listener writes it, and the confirm button returns it
 * as the activity result. A content observer reloads the list tabs when contacts change, and a
 * floating TextView overlay shows the current initial letter while the list scrolls.
 */
package com.nd.sms.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nd.sms.R;
import com.nd.sms.data.Contact;
import com.nd.sms.ui.ContactListItem;
import com.nd.sms.ui.TabSwitcher;
import com.nd.sms.util.ContactsGroupUtils;
import com.nd.sms.util.KeyValueEntity;
import com.nd.sms.view.SideBar;
import com.nd.util.Log;
import com.nd.util.PromptUtils;
import com.nd.ws.utils.ProductFuntionConsts;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registers itself as the flat list's scroll listener, which drives the letter overlay. It is also
 * the click listener for the confirm and select-all buttons, which onClick tells apart by view id.
 */
public class ContactsListActivity extends ThemeBaseActivity        implements AbsListView.OnScrollListener, View.OnClickListener {
    private static final String TAG = "ContactsListActivity";
    /**
     * Extra holding an int mode, either MODE_CONTACT or MODE_SELETE_CONTACT; onCreate reads it,
     * and a missing extra falls back to MODE_CONTACT.
     */
    public static final String MODE_KEY = "mode_key";
    /**
     * Used twice: as the incoming extra with numbers to preselect, and as the result extra key
     * carrying mSelectContact back when the user confirms.
     */
    public static final String SELETE_CONTACT_KEY = "select_contact";
    public static final String PARAM_SELECTContactInfo = "SelectContactInfo";
    public static final String PARAM_ContactInfo = "ContactInfo";
    public static final int MODE_CONTACT = 0;    // normal mode
    public static final int MODE_SELETE_CONTACT = 1;    // contact selection mode

    static final int MENU_ITEM_VIEW_CONTACT = 1;
    static final int MENU_ITEM_CALL = 2;
    static final int MENU_ITEM_EDIT_BEFORE_CALL = 3;
    static final int MENU_ITEM_SEND_SMS = 4;
    static final int MENU_ITEM_SEND_IM = 5;
    static final int MENU_ITEM_EDIT = 6;
    static final int MENU_ITEM_DELETE = 7;
    static final int MENU_ITEM_TOGGLE_STAR = 8;
    /**
     * Dialog id handled by onCreateDialog, which builds an indeterminate, cancelable progress
     * dialog for it.
     */
    private final static int DLG_READ_PHONES_PROMPT = 2;
    protected static final int MSG_RELOAD_PHONE_INFO = 88;
    private int mMode = MODE_CONTACT;

    // for the recent call tab
    private boolean mRecentCall = false;

    /**
     * Token passed to AsyncQueryHandler so onQueryComplete and cancelOperation can tell the
     * call-log query apart.
     */
    private static final int TOKEN_RECENT_CALL = 1;
    /**
     * Used both as the job selector for ContactGroupThread and as the message what that
     * ContactGroupHandler answers with a group list refresh.
     */
    private static final int TOKEN_CONTACT_GROUP_QUERY = 2;
    /**
     * onQueryComplete reads the number by column index 2, so NUMBER must stay third in this array.
     */
    static final String[] CALL_LOG_PROJECTION = new String[]{
            CallLog.Calls._ID,                // 0
            CallLog.Calls.CACHED_NAME,        // 1
            CallLog.Calls.NUMBER,            // 2
            CallLog.Calls.DATE,            // 3
            CallLog.Calls.DURATION,        // 4
    };
    /**
     * Selected phone numbers, kept as the strings first added. The checkbox listener, select-all
     * and onCreate's preselection all change it, and it is returned unchanged as the result.
     */
    private ArrayList<String> mSelectContact = new ArrayList<String>();
    private ListView mList;
    /**
     * Created on the main thread, so runnables posted from the contact loader thread and the
     * overlay setup run on the UI thread.
     */
    private Handler mHandler = new Handler();
    private ContactsListAdapter<Contact> mAdapter;
    private Button mSubmit;
    private TabSwitcher mSwitcher;
    private ImageButton mAddContact;
    private EditText edtFilter;
    private AsyncQueryHandler mQueryHandler;
    private SideBar mSideBar;
    /**
     * Whether every number in the flat adapter's current list is selected. setSelectAllChecked
     * recomputes it, and it decides what the select-all button does next.
     */
    private boolean isSelectAll;
    
    private View contactSearch;
    private View mCleanSearch;
    private TextView mContactCount;
    private Button mSelectAll;
    private View mEmptyView;//无联系人时显示
    private TextView mEmptyTextView;//无联系人时显示
    
    //组表
    private View mContactListView;//联系人界面
    private ExpandableListView mExpandableListView; //联系人分组
    private ContactsGroupListAdapter mGroupAdapter;
    private ContactGroupHandler mGroupHandler;
    private ContactGroupThread mGroupThread;
    private TextView empty_groupView;//无组时显示
    private View groupRelative;
    
    /**
     * Numbers passed in the "secret_contact_phone_key" extra in selection mode. They are stripped
     * from the flat list and left out of group lists so they cannot be picked; it stays null in
     * normal mode.
     */
    private List<String> secretContactList; //隐藏联系人
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only DLG_READ_PHONES_PROMPT yields a dialog; any other id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dlg = null;
        switch (id) {
            case DLG_READ_PHONES_PROMPT:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage("正在读取号码信息，请稍候...");
                pd.setIndeterminate(true);
                pd.setCancelable(true);

                dlg = pd;
                break;
        }
        return dlg;
    }

    /**
     * Shared by row checkboxes in both adapters and by group header checkboxes. The tag tells them
     * apart: a Contact toggles one number, a Long group id toggles every member of that group.
     * Adds go through findSelectedNumber so a number already present in a loosely equal form is
     * not added twice. Removes delete the stored form that findSelectedNumber returns.
     */
    CompoundButton.OnCheckedChangeListener checkedChangedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            Object object = buttonView.getTag();
            if (object instanceof Contact) {
                Contact contact = (Contact) buttonView.getTag();
                String tempNumber = findSelectedNumber(contact.getNumber());
                if (isChecked) {
                    if (tempNumber == null) {
                        mSelectContact.add(contact.getNumber());
                    }
                } else {
                    if (tempNumber != null) {
                        mSelectContact.remove(tempNumber);
                    }
                }
            } else if (object instanceof Long) {
                long groupId = (Long) object;
                // The group map is keyed by group id, the same value getGroupView puts into the
                // header checkbox tag.
                List<Contact> childData = mGroupAdapter.getGroupMap().get(groupId);
                if (childData != null && childData.size() > 0) {
                    int size = childData.size();
                    for (int i = 0; i < size; i++) {
                        Contact contact = childData.get(i);
                        String tempNumber = findSelectedNumber(contact.getNumber());
                        if (isChecked) {
                            if (tempNumber == null) {
                                mSelectContact.add(contact.getNumber());
                            }
                        } else {
                            if (tempNumber != null) {
                                mSelectContact.remove(tempNumber);
                            }
                        }
                    }
                }
            }
            // Redraws group headers and children on the group tab so a group checkbox reflects
            // members toggled one by one, and member rows reflect a group toggle.
            if(mSwitcher.getPosition() == 2){
            	mGroupAdapter.notifyDataSetChanged();
            }
            // Recomputes the select-all state from the flat adapter; unchecking anything always
            // turns it off.
            setSelectAllChecked(isChecked);
            setBtnYesText();
        }
    };

    /**
     * mReady gates the overlay in onScroll: it is set in onCreate and onResume and cleared in
     * onPause and onDestroy. mShowing tracks whether the overlay is currently visible.
     */
    private boolean mReady;
    private boolean mShowing;
    private TextView mDialogText;
    private WindowManager mWindowManager;
    private LayoutInflater mInflater;
    private RemoveWindow mRemoveWindow = new RemoveWindow();
    Handler mTextHandler = new Handler();
    /**
     * Starts at Character.MIN_VALUE (0) so the first scroll callback only records a letter. The
     * overlay first appears on an actual letter change.
     */
    private char mPrevLetter = Character.MIN_VALUE;

    /**
     * Posted with a delay from onScroll and cancelled on every new scroll, so the overlay hides
     * only after scrolling pauses.
     */
    private final class RemoveWindow implements Runnable {
        public void run() {
            removeWindow();
        }
    }

    /**
     * Hides the overlay rather than removing it from the WindowManager; the view stays attached
     * until onDestroy.
     */
    private void removeWindow() {
        if (mShowing) {
            mShowing = false;
            mDialogText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fires for any change under the contacts URI, descendants included, as registered in
     * onCreate. It rebuilds the Contact cache and then reloads whichever list tab is active; on
     * the group tab nothing reloads until onStart or a group load runs again.
     */
    private final ContentObserver mContactsObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfUpdate) {
            Log.v(TAG, "contact changed, invalidate cache");
            Contact.invalidateCache();
            Contact.cacheAllContacts();
            if (mSwitcher.getPosition() < 2) {
	            startQuery();
            }
        }
    };

    /**
     * Shows the first visible row's letter in the overlay and schedules it to hide 3000 ms later.
     * Example: the previous letter was 'A' and the top row now starts with 'B', so the overlay
     * becomes visible showing "B". Further scrolling within 'B' only updates the text and pushes
     * the hide timer back.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // The call-log tab has no alphabetical order, so no overlay there.
        if (mRecentCall) {
            return;
        }
        if (mReady) {
            char firstLetter = mAdapter.getFirstLetter(firstVisibleItem);

            // getFirstLetter returns 0 for an out-of-range position or an empty sort key, so those
            // scroll events change nothing.
            if (firstLetter > 0) {
                if (!mShowing && mPrevLetter != Character.MIN_VALUE && firstLetter != mPrevLetter) {
                    mShowing = true;
                    mDialogText.setVisibility(View.VISIBLE);
                }
                mDialogText.setText(((Character) firstLetter).toString());
                mTextHandler.removeCallbacks(mRemoveWindow);
                mTextHandler.postDelayed(mRemoveWindow, 3000);
                mPrevLetter = firstLetter;
            }
        }
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Orders contacts by String.compareTo on their sort keys, which compares char codes, so
     * uppercase keys sort before lowercase ones. The contact loader thread and the group loader
     * thread both call it on their own lists.
     */
    private void sort(List<Contact> items) {
        Log.v(TAG, "sort by sortkey start");
        Collections.sort(items, new Comparator<Contact>() {
            public int compare(Contact object1, Contact object2) {
                return object1.getSortKey().compareTo(object2.getSortKey());
            }
        });
        Log.v(TAG, "sort by sortkey end");
    }

    /**
     * Reloads whichever tab is active each time the activity becomes visible. The group branch
     * passes mGroupHandler, which exists only once setExpandableListView has run for tab 2.
     */
    @Override
    protected void onStart() {
    	if(mSwitcher.getPosition() < 2){
        	startQuery();
    	}else{
    		mGroupThread = new ContactGroupThread(this,mGroupHandler,TOKEN_CONTACT_GROUP_QUERY);
    		mGroupThread.start();
    	}
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Removes the overlay view that onCreate added to the WindowManager through a posted
        // runnable, and stops contact change callbacks so they no longer reach this activity.
        mWindowManager.removeView(mDialogText);
        mReady = false;
        getContentResolver().unregisterContentObserver(mContactsObserver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mReady = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides any overlay left visible and blocks new ones until onResume sets mReady again.
        removeWindow();
        mReady = false;
    }

    /**
     * Tab 0 reloads contacts only when coming back from the call-log tab; otherwise the loaded
     * list and the filter text stay as they were. Tab 1 hides the search bar and count and starts
     * a call-log query only on entry. Tab 2 switches to the group view, which loads once on first
     * visit.
     */
    TabSwitcher.OnItemClickLisener onItemClickLisener = new TabSwitcher.OnItemClickLisener() {
        @Override
        public void onItemClickLisener(View view, int position) {
            switch (position) {
                case 0:
                    showListView();
                    if (mRecentCall) {
                        mRecentCall = false;
                        startQuery();
                    }
                    break;
                case 1:
                    showListView();
                    contactSearch.setVisibility(View.GONE);
                    mContactCount.setVisibility(View.GONE);
                    if (!mRecentCall) {
                        mRecentCall = true;
                        startQuery();
                    }
                    break;
                case 2:
                    setExpandableListView();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Trims the search text, shows the clear button only when something is left, and hands the
     * text to the adapter's Filter. The Filter works on a background thread and publishes on the
     * UI thread, so the list updates after this returns.
     */
    protected void doFilter() {
        String filter = edtFilter.getText().toString().trim();
        if (filter.length() > 0) {
            mCleanSearch.setVisibility(View.VISIBLE);
        } else {
            mCleanSearch.setVisibility(View.GONE);
        }
        mAdapter.getFilter().filter(filter);
    }

    /**
     * On the call-log tab, any pending call-log query is cancelled first so an older cursor cannot
     * arrive after a newer one. On the contact tab, a new thread reads all contacts from the
     * database and sorts them. It then posts the list to the UI thread, where the current filter
     * text is applied again.
     */
    private void startQuery() {
        try {
            Log.v(TAG, "startQuery");
            if (mRecentCall) {
                mContactCount.setText(getResources().getString(R.string.refreshing));
                mQueryHandler.cancelOperation(TOKEN_RECENT_CALL);
                mQueryHandler.startQuery(TOKEN_RECENT_CALL, null, CallLog.Calls.CONTENT_URI,
                        CALL_LOG_PROJECTION, null, null, CallLog.Calls.DEFAULT_SORT_ORDER);
            } else {
                mContactCount.setText(getResources().getString(R.string.refreshing));
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final List<Contact> contacts = Contact.getContactsInDatabase();
                        sort(contacts);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The user may have moved to the call-log tab while the contacts
                                // loaded; dropping the result keeps the call list on screen.
                                if (mRecentCall) {
                                    return;
                                }
                                // SetObjects clears the filter snapshot, so doFilter next filters
                                // the fresh list by the text still in the search box.
                                mAdapter.SetObjects(contacts);
                                ContactsListActivity.this.doFilter();
                                if (ContactsListActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                                    mSideBar.setVisibility(View.VISIBLE);
                                } else {
                                    mSideBar.setVisibility(View.GONE);
                                }
                                
                                mContactCount.setVisibility(View.VISIBLE);
                                mContactCount.setText(getResources().getString(R.string.all_contact_count, String.valueOf(contacts.size())));
                            }
                        });
                    }
                }).start();
            }

        } catch (Exception e) {
            PromptUtils.showToast(ContactsListActivity.this, 0, "获取信息失败.");
            e.printStackTrace();
        }
    }

    /**
     * Setup runs in dependency order. The confirm button is found before the extras are read,
     * because setBtnYesText in the selection branch writes to it. The adapter, query handler,
     * overlay and tab switcher are wired next, and the contacts observer is registered last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView("contacts_list");

        Intent intent = getIntent();
        mSubmit = (Button) findViewById(R.id.btn_yes);
        mSubmit.setOnClickListener(this);
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            mMode = bundle.getInt(MODE_KEY, MODE_CONTACT);
            switch (mMode) {
                case MODE_CONTACT:
                    break;
                case MODE_SELETE_CONTACT:
                    mSelectContact.clear();
                    ArrayList<String> selectList = bundle.getStringArrayList(SELETE_CONTACT_KEY);
                    if (selectList != null) {
                        mSelectContact.addAll(selectList);
                    }
                    secretContactList = bundle.getStringArrayList("secret_contact_phone_key");
                    setBtnYesText();
                    break;
            }
        }
        mAddContact = (ImageButton) findViewById(R.id.btn_add_contact);
        mAddContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Intent.setType replaces any earlier type, so only the RawContacts content type
                // reaches the insert screen.
                Intent intent = new Intent(Intent.ACTION_INSERT);
                intent.setType("vnd.android.cursor.dir/person");
                intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                startActivity(intent);
                MobclickAgent.onEvent(ContactsListActivity.this, String.valueOf(ProductFuntionConsts.FUNTION_CONTACT_ADD));
            }
        });

        contactSearch = findViewById(R.id.rl_contact_search);
        edtFilter = (EditText) findViewById(R.id.edt_filter);//搜索
        edtFilter.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit in the search box refilters the list at once.
                doFilter();
                MobclickAgent.onEvent(ContactsListActivity.this, String.valueOf(ProductFuntionConsts.FUNTION_CONTACT_ADD));
            }
        });

        mContactCount = (TextView) findViewById(R.id.tv_contact_count);

        mList = (ListView) findViewById(android.R.id.list);
        mAdapter = new ContactsListAdapter<Contact>(this);
        mList.setAdapter(mAdapter);
        mList.setOnScrollListener(this);
        mList.setRecyclerListener(mAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                if (mShowing) {
                    mShowing = false;
                    mDialogText.setVisibility(View.INVISIBLE);
                }

                // In selection mode a tap toggles the row's checkbox, which in turn fires
                // checkedChangedListener to update the selection. In normal mode it opens the
                // message composer addressed to the contact's number.
                if (mMode == MODE_SELETE_CONTACT) {
                    ContactItemHolder holder = (ContactItemHolder) view.getTag();
                    holder.seleted.toggle();
                } else {
                    ContactListItem cli = (ContactListItem) view;
                    Contact contact = cli.getContact();
                    if (contact != null) {
                        Intent intent = ComposeMessageActivity.createIntent(ContactsListActivity.this, 0);

                        intent.putExtra("address", contact.getNumber());
                        Log.v(TAG, "compose message to:" + contact.getNumber());
                        startActivity(intent);
                    }
                    
                    MobclickAgent.onEvent(ContactsListActivity.this, String.valueOf(ProductFuntionConsts.FUNTION_CONTACT_CLICK));//点击联系人
                }
            }
        });

        mSideBar = (SideBar) findViewById(R.id.vw_side_bar);
        mSideBar.setListView(mList);

        // For the call log it keeps at most the first 100 rows in the default sort order. A row is
        // skipped only when its number equals the row just before it, so only back-to-back repeats
        // collapse. Example: numbers 111, 111, 222, 111 give 111, 222, 111. Results are dropped if
        // the user already left tab 1.
        mQueryHandler = new AsyncQueryHandler(getContentResolver()) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                switch (token) {
                    case TOKEN_RECENT_CALL:
                        if (!mRecentCall) {
                            break;
                        }
                        mSideBar.setVisibility(View.GONE);
                        mContactCount.setVisibility(View.GONE);
                        List<Contact> contacts = new ArrayList<Contact>();
                        if (cursor != null) {
                            int i = 0;
                            String preNumber = "";
                            // moveToNext runs before the counter check, so exactly the first 100
                            // rows (or fewer) are examined.
                            while (cursor.moveToNext() && i++ < 100) {
                                String number = cursor.getString(2);
                                if (number != null && !number.equals(preNumber)) {
                                    // Contact.get with false is given just the number; the list
                                    // shows whatever Contact that lookup returns.
                                    Contact contact = Contact.get(number, false);
                                    contacts.add(contact);
                                    preNumber = number;
                                }
                            }
                        }
                        mAdapter.SetObjects(contacts);
                        if (!mRecentCall) {
                            doFilter();
                        }

                        break;
                }
                // The cursor is closed here after every token, so nothing may keep it beyond this
                // callback.
                super.onQueryComplete(token, cookie, cursor);

                if (cursor != null) {
                    cursor.close();
                }
            }
        };

        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because it is added straight to the WindowManager as its own
        // floating window, not into the activity layout.
        mDialogText = (TextView) mInflater.inflate(R.layout.list_position, null);
        mDialogText.setVisibility(View.INVISIBLE);
        // Adding the window is posted, so it runs after onCreate returns. The flags make the
        // overlay neither touchable nor focusable, so touches and keys reach the list beneath it.
        mHandler.post(new Runnable() {
            public void run() {
                mReady = true;
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);
                mWindowManager.addView(mDialogText, lp);
            }
        });

        mSwitcher = (TabSwitcher) findViewById(R.id.tabSwitcher);
        mSwitcher.setOnItemClickLisener(onItemClickLisener);

        // The confirm bar is shown only in selection mode; every other mode hides it.
        View brSubmit = findViewById(R.id.vw_submit);
        if (brSubmit != null) {
            switch (mMode) {
                default:
                    brSubmit.setVisibility(View.GONE);
                    break;
                case MODE_SELETE_CONTACT:
                    brSubmit.setVisibility(View.VISIBLE);
                    break;
            }
        }
        mReady = true;
        
        mCleanSearch = findViewById(R.id.image_clean_search);
        mCleanSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                edtFilter.setText("");
            }
        });
        mSelectAll = (Button) findViewById(R.id.btn_selectAll);
        mSelectAll.setOnClickListener(this);
        
        mEmptyView = findViewById(android.R.id.empty);
        mEmptyTextView = (TextView) findViewById(R.id.list_empty_text);

        // true means changes to any URI below the contacts URI also reach mContactsObserver.
        getContentResolver().registerContentObserver(
                ContactsContract.Contacts.CONTENT_URI,
                true,
                mContactsObserver);
    }

    /**
     * The side bar shows only in portrait and never on the call-log tab.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && !mRecentCall) {
            mSideBar.setVisibility(View.VISIBLE);
        } else {
            mSideBar.setVisibility(View.GONE);
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Cached child views of a contact row, stored in the row's tag. Both adapters use it, and the
     * click handlers read it to toggle the checkbox.
     */
    private static class ContactItemHolder {
        public ContactListItem contactListItem;
        public CheckBox seleted;
    }

    /**
     * Flat list adapter. mObjects is what the list shows. mOriginalValues is the unfiltered
     * snapshot the Filter searches; it is rebuilt from mObjects on the first filter after
     * SetObjects resets it. mLock guards both between the UI thread and the filter's worker
     * thread.
     */
    private class ContactsListAdapter<T> extends BaseAdapter implements Filterable,
            SectionIndexer, AbsListView.RecyclerListener {
        protected static final String TAG = "ContactsListAdapter";

        private Context mContext;
        private LayoutInflater mInflater;
        private List<Contact> mObjects = new ArrayList<Contact>();

        private List<Contact> mOriginalValues;
        private Filter mFilter;
        private final Object mLock = new Object();

        public ContactsListAdapter(Context context) {
            init(context);
        }

        private void init(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return mObjects.size();
        }

        public Object getItem(int position) {
            return mObjects.get(position);

        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Checkbox visibility is decided only when a row is first inflated, which works because
         * mMode is set once in onCreate. In selection mode the listener is detached before
         * setChecked, so binding a recycled row does not add or remove numbers; it is attached
         * again afterwards.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ContactItemHolder holder = null;
            Contact contact = mObjects.get(position);
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.contact_list_item, null);
                holder = new ContactItemHolder();
                holder.contactListItem = (ContactListItem) convertView;
                holder.seleted = (CheckBox) convertView.findViewById(R.id.cb_selected);
                if (mMode == MODE_SELETE_CONTACT) {
                    holder.seleted.setVisibility(View.VISIBLE);
                } else {
                    holder.seleted.setVisibility(View.GONE);
                }
                convertView.setTag(holder);
            } else {
                holder = (ContactItemHolder) convertView.getTag();
            }
            holder.contactListItem.bind(mContext, contact);
            if (mMode == MODE_SELETE_CONTACT) {
                holder.seleted.setTag(contact);
                holder.seleted.setOnCheckedChangeListener(null);
                boolean isExists = findSelectedNumber(contact.getNumber()) != null;
                holder.seleted.setChecked(isExists);
                holder.seleted.setOnCheckedChangeListener(checkedChangedListener);
            }
            return convertView;
        }

        /**
         * Each recycled row is unbound from its contact before reuse.
         */
        public void onMovedToScrapHeap(View view) {
            ContactListItem cli = (ContactListItem) view;
            cli.unbind();
        }

        /**
         * Built once and reused. Matching uses the contact's sort key and the uppercased search
         * text: a key that starts with the text matches, and otherwise any space-separated word of
         * the key containing the text matches. Example: key "ZHANG SAN" with "san" becomes "SAN".
         * It fails the prefix test, but the word "SAN" contains it, so it matches; "AN" would
         * match too, through "ZHANG". Empty text returns a full copy of the snapshot.
         */
        public Filter getFilter() {
            if (mFilter == null) {
                mFilter = new Filter() {

                    @Override
                    protected FilterResults performFiltering(CharSequence prefix) {
                        FilterResults results = new FilterResults();
                        final List<Contact> values;
                        synchronized (mLock) {
                            if (mOriginalValues == null) {
                                mOriginalValues = new ArrayList<Contact>(
                                        mObjects);
                            }
                            values = mOriginalValues;
                        }

                        if (prefix == null || prefix.length() == 0) {
                            synchronized (mLock) {
                                ArrayList<Contact> list = new ArrayList<Contact>(
                                        values);
                                results.values = list;
                                results.count = list.size();
                            }
                        } else {
                            String prefixString = prefix.toString().toUpperCase();

                            final int count = values.size();

                            final List<Contact> newValues = new ArrayList<Contact>(
                                    count);

                            for (int i = 0; i < count; i++) {
                                Contact value = values.get(i);
                                final String valueText = value.getSortKey();

                                // First match against the whole, non-splitted
                                // value
                                if (valueText.startsWith(prefixString)) {
                                    newValues.add(value);
                                } else {
                                    final String[] words = valueText.split(" ");
                                    final int wordCount = words.length;

                                    // Start at index 0, in case valueText
                                    // starts with space(s)
                                    for (int k = 0; k < wordCount; k++) {
                                        if (words[k].contains(prefixString)) {
                                            newValues.add(value);
                                            break;
                                        }
                                    }
                                }
                            }

                            results.values = newValues;
                            results.count = newValues.size();
                        }

                        return results;
                    }

                    @Override
                    protected void publishResults(CharSequence constraint,
                                                  FilterResults results) {
                        // mObjects is replaced by the result list itself, so a later SetObjects
                        // clears and refills that list. An empty result hides the list and shows
                        // the empty view, along with its select-all changes.
                        mObjects = (List<Contact>) results.values;
                        if (results.count > 0) {
                            notifyDataSetChanged();
                            setEmptyView(false);
                        } else {
                            notifyDataSetInvalidated();
                            setEmptyView(true);
                        }
                    }

                };

            }
            return mFilter;
        }

        /**
         * '#' maps to the first row. Any other section char maps to the first row whose sort key
         * begins with a char at or above it, and -1 means none. Example: keys starting A, B, D
         * with section 'C' return the index of the first D row.
         */
        @Override
        public int getPositionForSection(int section) {
            switch (section) {
                case '#':
                    return 0;
                default:
                    for (int i = 0; i < mObjects.size(); i++) {
                        Contact contact = mObjects.get(i);
                        char firstChar = contact.getSortKey().charAt(0);
                        if (firstChar >= section) {
                            return i;
                        }
                    }

                    break;
            }

            return -1;
        }

        /**
         * Only the section-to-position direction is used here: every position reports section 0,
         * and no section array is provided.
         */
        @Override
        public int getSectionForPosition(int position) {
            return 0;
        }

        @Override
        public Object[] getSections() {
            return null;
        }

        /**
         * Refills the current mObjects under the lock, strips hidden numbers, and drops the filter
         * snapshot so the next filter starts from the new data. When all was selected before, it
         * checks again whether every new item is still selected and updates the button.
         */
        public void SetObjects(List<Contact> objects) {
            synchronized (mLock) {
                mObjects.clear();
                if (objects != null) {
                    mObjects.addAll(objects);
                    removeSecretContact();//移除隐私联系人
                }
                mOriginalValues = null;
            }
            if (mObjects.size() > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
            if (isSelectAll) {
                setSelectAllChecked(isSelectAll);
            }
        }

        /**
         * 移除隐私联系人
         */
        public void removeSecretContact() {
            if (secretContactList != null && secretContactList.size() > 0) {

                int size = secretContactList.size();
                if (mSwitcher.getPosition() == 0) {
                    int objectsSize = mObjects.size();
                    if (objectsSize > 0) {
                        HashMap<String, Contact> map = new LinkedHashMap<String, Contact>();

                        for (int j = 0; j < objectsSize; j++) {
                            Contact contact = mObjects.get(j);
                            map.put(contact.getNumber(), contact);
                        }
                        for (int i = 0; i < size; i++) {
                            String key = secretContactList.get(i);
                            if (map.get(key) != null) {
                                map.remove(key);
                            }
                        }
                        mObjects.clear();
                        if (map.size() > 0) {
                            mObjects.addAll(map.values());
                        }
                    }
                } else {
                    for (int i = 0; i < size; i++) {
                        Contact contact = Contact.get(secretContactList.get(i), false);
                        mObjects.remove(contact);
                    }
                }
            }
        }

        /**
         * Returns the first char of the row's sort key. If the row above has the same first
         * sort-key char, it returns the first char of that row's name instead. Out-of-range
         * positions or empty keys return Character.MIN_VALUE, which onScroll ignores.
         */
        public char getFirstLetter(int firstVisibleItem) {
            char firstLetter = Character.MIN_VALUE;
            Contact contact = null;
            Contact contact1 = null;
            if (mObjects != null && firstVisibleItem >= 0
                    && firstVisibleItem < mObjects.size()) {
                contact = mObjects.get(firstVisibleItem);
                if (firstVisibleItem >= 1) {
                    contact1 = mObjects.get(firstVisibleItem - 1);
                }
            }

            if (contact != null
                    && contact.getSortKey() != null
                    && contact.getSortKey().length() >= 1) {
                firstLetter = contact.getSortKey().charAt(0);
                if (contact1 != null && contact1.getSortKey() != null && contact1.getSortKey().length() >= 1
                        && firstLetter == contact1.getSortKey().charAt(0)) {
                    firstLetter = contact1.getName().charAt(0);
                }
            }

            return firstLetter;
        }

    }

    /**
     * Shows the selection count in the confirm label; outside selection mode the count is always
     * 0.
     */
    private void setBtnYesText() {
        int count = 0;
        switch (mMode) {
            case MODE_SELETE_CONTACT:
                count = mSelectContact.size();
                break;
            default:
                break;
        }
        mSubmit.setText(String.format(
                getString(R.string.yes_plus_select_count), count));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // Returns the selected numbers as strings stored in mSelectContact and closes the
            // activity.
            case R.id.btn_yes:
                Intent intent = new Intent();
                intent.putExtra(SELETE_CONTACT_KEY, mSelectContact);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.btn_selectAll:
                allSelectedAndCancel();
                break;
            default:
                break;
        }
    }

    /**
     * Tries an exact match first and then falls back to PhoneNumberUtils.compare, which treats
     * differently formatted forms of one number as equal. It returns the stored string, not the
     * argument, so callers can remove that exact entry from mSelectContact; null means not
     * selected.
     */
    private String findSelectedNumber(String number) {
        String tempNumber = null;
        if (mSelectContact.contains(number)) {
            tempNumber = number;
        } else {
            int size = mSelectContact.size();
            for (int i = 0; i < size; i++) {
                tempNumber = mSelectContact.get(i);
                if (PhoneNumberUtils.compare(tempNumber, number)) {
                    break;
                } else {
                    tempNumber = null;
                }
            }
        }
        return tempNumber;
    }

    /**
     * If all are selected, this clears the whole selection, including numbers not shown in the
     * current filtered list. Otherwise it adds every number in the adapter's current, possibly
     * filtered, list that is not already loosely matched. The flag is flipped afterwards and both
     * adapters redraw their checkboxes.
     */
    private void allSelectedAndCancel() {
        if (isSelectAll) {
            mSelectAll.setText(R.string.select_all);
            mSelectContact.clear();
        } else {
            mSelectAll.setText(R.string.select_none);
            int count = mAdapter.getCount();
            for (int i = 0; i < count; i++) {
                Contact contact = (Contact) mAdapter.getItem(i);
                String number = contact.getNumber();
                if (findSelectedNumber(number) == null) {
                    mSelectContact.add(number);
                }
            }
        }
        isSelectAll = !isSelectAll;
        setBtnYesText();
        mAdapter.notifyDataSetChanged();
        if(mGroupAdapter != null){
            mGroupAdapter.notifyDataSetChanged();
        }
    }

    /**
     * All is selected only when isCheck is true and each row in the flat adapter's current list
     * loosely matches a selected number. With an empty list and isCheck true, the loop never runs,
     * so the result is true. Unchecking always gives false.
     */
    private void setSelectAllChecked(boolean isCheck) {
        isSelectAll = false;
        if (isCheck) {
            int count = mAdapter.getCount();
            isSelectAll = true;
            for (int i = 0; i < count; i++) {
                Contact contact = (Contact) mAdapter.getItem(i);
                String number = contact.getNumber();
                if (findSelectedNumber(number) == null) {
                    isSelectAll = false;
                    break;
                }
            }
        } else {
            isSelectAll = false;
        }

        if (isSelectAll) {
            mSelectAll.setText(R.string.select_none);
        } else {
            mSelectAll.setText(R.string.select_all);
        }
    }

    /**
     * Swaps the list for the empty message and hides the side bar and select-all button while
     * nothing matches. It restores them otherwise; the side bar comes back only in portrait.
     */
    private void setEmptyView(boolean isShow) {
        if (isShow) {
            mEmptyTextView.setText(R.string.no_contacts);
            mEmptyView.setVisibility(View.VISIBLE);
            mList.setVisibility(View.GONE);
            mSideBar.setVisibility(View.GONE);
            if (mMode == MODE_SELETE_CONTACT) {
                mSelectAll.setVisibility(View.GONE);
            }
        } else {
            mEmptyView.setVisibility(View.GONE);
            mList.setVisibility(View.VISIBLE);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                mSideBar.setVisibility(View.VISIBLE);
            } else {
                mSideBar.setVisibility(View.GONE);
            }
            if (mMode == MODE_SELETE_CONTACT) {
                mSelectAll.setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * true shows the expandable group list and hides the empty text; false does the reverse.
     */
    private void setEmptyGroup(boolean isShow){
    	if(isShow){
    		mExpandableListView.setVisibility(View.VISIBLE);
    		empty_groupView.setVisibility(View.GONE);
    	}else{
    		mExpandableListView.setVisibility(View.GONE);
    		empty_groupView.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * The first call finds the group views and creates the adapter, the handler and the child
     * click listener, then starts the first group load. Later calls only switch views, so group
     * data is reloaded only by onStart. The keyboard is hidden because the search box is not shown
     * on this tab.
     */
    private void setExpandableListView(){
    	mContactCount.setVisibility(View.GONE);
    	if(mExpandableListView == null){
        	mContactListView = findViewById(R.id.rl_list);
        	mExpandableListView = (ExpandableListView) findViewById(R.id.ex_list_view);
        	empty_groupView = (TextView) findViewById(R.id.list_empty_group);
        	groupRelative = findViewById(R.id.ex_group_relative);
        	mGroupAdapter = new ContactsGroupListAdapter(this);
        	mExpandableListView.setAdapter(mGroupAdapter);
        	mGroupHandler = new ContactGroupHandler();
        	mExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				
        		@Override
				public boolean onChildClick(ExpandableListView parent, View v,
						int groupPosition, int childPosition, long id) {
                    // Same behaviour as a flat list tap. Returning false leaves the click
                    // unconsumed.
                    if (mMode == MODE_SELETE_CONTACT) {
                        ContactItemHolder holder = (ContactItemHolder) v.getTag();
                        holder.seleted.toggle();
                    } else {
                        ContactListItem cli = (ContactListItem) v;
                        Contact contact = cli.getContact();
                        if (contact != null) {
                            Intent intent = ComposeMessageActivity.createIntent(ContactsListActivity.this, 0);

                            intent.putExtra("address", contact.getNumber());
                            Log.v(TAG, "compose message to:" + contact.getNumber());
                            startActivity(intent);
                        }
                        
                        MobclickAgent.onEvent(ContactsListActivity.this, String.valueOf(ProductFuntionConsts.FUNTION_CONTACT_CLICK));//点击联系人
                    }
					return false;
				}
			});
        	mGroupThread = new ContactGroupThread(this,mGroupHandler,TOKEN_CONTACT_GROUP_QUERY);
        	mGroupThread.start();
    	}
    	InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
 	    inputManager.hideSoftInputFromWindow(edtFilter.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    	
    	mContactListView.setVisibility(View.GONE);
    	groupRelative.setVisibility(View.VISIBLE);
    	contactSearch.setVisibility(View.GONE);
    }
    
    /**
     * Hides the group panel and shows the list panel again. The null checks cover the case where
     * tab 2 was never opened and those views were never looked up.
     */
    private void showListView(){
    	contactSearch.setVisibility(View.VISIBLE);
    	mContactCount.setVisibility(View.VISIBLE);
    	if(mContactListView != null && mContactListView.getVisibility() == View.GONE){
    		mContactListView.setVisibility(View.VISIBLE);
    	}
    	if(groupRelative != null){
    		groupRelative.setVisibility(View.GONE);
    	}
    }
    
    /**
     * 查询分组信息 
     * @param context
     */
    private void startGroupQuery(Context context){
    	List<KeyValueEntity> groupObjects = ContactsGroupUtils.findGroup(context);
    	Map<Long, List<Contact>> groupContactMap = new HashMap<Long, List<Contact>>();
        
    	if (groupObjects == null) {
            groupObjects = new ArrayList<KeyValueEntity>();
        } else if (groupObjects.size() > 0) {
            Map<Long, List<Long>> groupIdMap = new HashMap<Long, List<Long>>();
            List<Long> contactIdList = ContactsGroupUtils.findGroupMember(ContactsListActivity.this, groupObjects, groupIdMap);
            if (contactIdList != null && contactIdList.size() >0) {
                Map<Long, List<Contact>> contactIdMap = ContactsGroupUtils.findContactNumber(ContactsListActivity.this, contactIdList);
                Set<Long> set = groupIdMap.keySet();
                for (Iterator<Long> iterator = set.iterator(); iterator.hasNext();) {
                    long groupId = iterator.next();
                    List<Long> tempContactIdList = groupIdMap.get(groupId);
                    if (tempContactIdList != null && tempContactIdList.size() > 0) {
                        List<Contact> groupContactList = new ArrayList<Contact>();
                        int contactIdSize = tempContactIdList.size();
                        for (int i = 0; i < contactIdSize; i++) {
                            long contactId = tempContactIdList.get(i);
                            List<Contact> tempContactList = contactIdMap.get(contactId);
                            if (tempContactList != null && tempContactList.size() > 0) {
                                for(int j = 0;j < tempContactList.size();j++){
                                	Contact contact = tempContactList.get(j);
                                	if(!groupContactList.contains(contact)
                                			&& (secretContactList == null || !secretContactList.contains(contact.getNumber()))){
                                		groupContactList.add(contact);
                                	}
                                }
                            }
                        }
                        sort(groupContactList);
                        groupContactMap.put(groupId, groupContactList);
                    }
                }
            }
        }
    	
    	// The data and which view to show are posted to the handler, so the changes happen on the main thread.
    	final List<KeyValueEntity> groupData = groupObjects;
    	final Map<Long, List<Contact>> groupContacts = groupContactMap;
    	mGroupHandler.post(new Runnable() {
    		@Override
    		public void run() {
    			mGroupAdapter.setGroupData(groupData, groupContacts);
    			mGroupAdapter.notifyDataSetChanged();
    		}
    	});
    	// Sent after the data post on the same Handler, so the visibility switch is handled after
    	// the adapter has its data.
    	if(groupObjects.size() == 0){
    		mGroupHandler.sendEmptyMessage(GROUP_EMPTY_VISIBLE);
    	}else{
    		mGroupHandler.sendEmptyMessage(GROUP_EXPANDABLE_VISIBLE);
    	}
    }
    //组表结束
    
    class ContactGroupHandler extends Handler{
        @Override
    	public void handleMessage(Message msg) {
    		switch(msg.what){
    		case TOKEN_CONTACT_GROUP_QUERY:
                // The group adapter is refreshed only when the group tab is active.
                if(mSwitcher.getPosition() == 2){
                	mGroupAdapter.notifyDataSetChanged();
                }
    			break;
    		case GROUP_EXPANDABLE_VISIBLE:
    			setEmptyGroup(true);
    			break;
    		case GROUP_EMPTY_VISIBLE:
    			setEmptyGroup(false);
    			break;
    		}
    		super.handleMessage(msg);
    	}
    }
    
    private static final int GROUP_EXPANDABLE_VISIBLE = 5;
    private static final int GROUP_EMPTY_VISIBLE = 6;
    /**
     * Carries its own context, handler and token. Only TOKEN_CONTACT_GROUP_QUERY does any work;
     * any other token makes run return at once.
     */
    class ContactGroupThread extends Thread{
    	private Context context;
    	private Handler handler;
    	private int token;
    	
    	public ContactGroupThread(Context context,Handler handler,int token){
    		this.context = context;
    		this.handler = handler;
    		this.token = token;
    	}
    	
    	@Override
    	public void run() {
    		switch(token){
    		case TOKEN_CONTACT_GROUP_QUERY:
    			startGroupQuery(context);
                // Sent after startGroupQuery has queued its data and visibility messages, so this
                // refresh is handled last.
                handler.sendEmptyMessage(TOKEN_CONTACT_GROUP_QUERY);
    			break;
    		}
    	}
    }
    
    /**
     * Groups come from mGroupData in query order, and each group's children are looked up in
     * mGroupMap by the group's key. Group and child ids are simply their positions.
     */
    class ContactsGroupListAdapter extends BaseExpandableListAdapter{
    private static final String TAG = "ContactsGroupListAdapter";
        
        private Context mContext;
        private LayoutInflater mInflater;
        private List<KeyValueEntity> mGroupData;
        Map<Long,List<Contact>> mGroupMap;
        private int mChildPaddingLeft;
        
        public Map<Long,List<Contact>> getGroupMap(){
        	return mGroupMap;
        }
        
        public ContactsGroupListAdapter(Context context){
            mContext = context;
            mInflater = LayoutInflater.from(context);
            mGroupData = new ArrayList<KeyValueEntity>();
            mGroupMap = new HashMap<Long, List<Contact>>();
            mChildPaddingLeft =(int) context.getResources().getDimension(R.dimen.contact_group_child_padding_left);
        }
        
        /**
         * Copies the group entries into the adapter's own list but keeps the given map by
         * reference. A null or empty group list leaves the adapter with no groups.
         */
        public void setGroupData(List<KeyValueEntity> groupData,Map<Long,List<Contact>> groupContactMap){
        	synchronized(mGroupData){
        		mGroupData.clear();
        		if(groupData != null && groupData.size() > 0){
        			mGroupData.addAll(groupData);
        		}
        	}
        	synchronized(mGroupMap){
        		mGroupMap = groupContactMap;
        	}
        }
        
        /*
         * (non-Javadoc)
         * @see android.widget.ExpandableListAdapter#getGroupCount()
         */
        @Override
        public int getGroupCount() {
            return mGroupData.size();
        }
        /*
         * (non-Javadoc)
         * @see android.widget.ExpandableListAdapter#getChildrenCount(int)
         */
        @Override
        public int getChildrenCount(int groupPosition) {
        	// A group whose key has no map entry reports zero children.
        	KeyValueEntity entity = mGroupData.get(groupPosition);
            if(entity != null){
            	List<Contact> tempList =  mGroupMap.get(entity.getKey());
            	if(tempList != null){
            		return tempList.size();
            	}
            }
            return 0;
        }
        /*
         * (non-Javadoc)
         * @see android.widget.ExpandableListAdapter#getGroup(int)
         */
        @Override
        public Object getGroup(int groupPosition) {
        	return mGroupData.get(groupPosition);
        }
        /*
         * (non-Javadoc)
         * @see android.widget.ExpandableListAdapter#getChild(int, int)
         */
        @Override
        public Object getChild(int groupPosition, int childPosition) {
        	KeyValueEntity entity = mGroupData.get(groupPosition);
            if(entity != null){
            	List<Contact> childList =  mGroupMap.get(entity.getKey());
            	if(childList != null && childList.size() > childPosition){
            		return childList.get(childPosition);
            	}
            }
            return null;
        }
        /*
         * (non-Javadoc)
         * @see android.widget.ExpandableListAdapter#getGroupId(int)
         */
        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }
        /*
         * (non-Javadoc)
         * @see android.widget.ExpandableListAdapter#getChildId(int, int)
         */
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }
        /*
         * (non-Javadoc)
         * @see android.widget.ExpandableListAdapter#hasStableIds()
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }
        /*
         * (non-Javadoc)
         * @see android.widget.ExpandableListAdapter#getGroupView(int, boolean,
         * android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                ViewGroup parent) {
        	ContactGroupHolder groupHolder = null;
            KeyValueEntity entity = null;
            if(convertView == null){
            	convertView = mInflater.inflate(R.layout.contact_expandable_list_group,
                        null);
            	groupHolder = new ContactGroupHolder();
                groupHolder.expandedIconView = convertView
                        .findViewById(R.id.iv_expand_collapsed);
                groupHolder.groupNameTextView = (TextView) convertView
                        .findViewById(R.id.group_name);
                groupHolder.seleted = (CheckBox) convertView.findViewById(R.id.cb_selected);
            }else{
            	groupHolder = (ContactGroupHolder) convertView.getTag();
            }
            
            if(!isExpanded){
            	groupHolder.expandedIconView.setEnabled(false);
            }else{
            	groupHolder.expandedIconView.setEnabled(true);
            }
            
            
            entity = mGroupData.get(groupPosition);
            if (entity != null) {
            	groupHolder.groupNameTextView.setText(entity.getValue());
            	groupHolder.groupId = entity.getKey();
            } else {
            	groupHolder.groupId = 0;
            }
            if (mMode == MODE_SELETE_CONTACT) {
                groupHolder.seleted.setTag(groupHolder.groupId);
                groupHolder.seleted.setOnCheckedChangeListener(null);
                groupHolder.seleted.setChecked(isSelectedGroup(groupHolder.groupId));
                groupHolder.seleted.setOnCheckedChangeListener(checkedChangedListener);
                groupHolder.seleted.setVisibility(View.VISIBLE);
            } else {
            	groupHolder.seleted.setVisibility(View.GONE);
            }
            convertView.setTag(groupHolder);
            return convertView;
        }
        /*
         * (non-Javadoc)
         * @see android.widget.ExpandableListAdapter#getChildView(int, int,
         * boolean, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {
            Contact contact = null;
            ContactItemHolder holder = null;
            KeyValueEntity entity = mGroupData.get(groupPosition);
            if(entity != null){
            	List<Contact> childList =  mGroupMap.get(entity.getKey());
            	if(childList != null && childList.size() > childPosition){
            		contact = childList.get(childPosition);
            	}
            }
            if(convertView == null){
            	convertView = mInflater.inflate(R.layout.contact_list_item, null);
            	holder = new ContactItemHolder();
                holder.contactListItem = (ContactListItem) convertView;
                holder.seleted = (CheckBox) convertView.findViewById(R.id.cb_selected);
                convertView.setTag(holder);
                convertView.setPadding(mChildPaddingLeft, convertView.getPaddingTop(), convertView.getPaddingRight()/2, convertView.getPaddingBottom());
            }else{
            	holder = (ContactItemHolder) convertView.getTag();
            }
            
            if(contact != null){
            	holder.contactListItem.bind(mContext, contact);
                if (mMode == MODE_SELETE_CONTACT) {
                    holder.seleted.setTag(contact);
                    holder.seleted.setOnCheckedChangeListener(null);
                    holder.seleted.setChecked(mSelectContact.contains(contact.getNumber()));
                    holder.seleted.setOnCheckedChangeListener(checkedChangedListener);
                    holder.seleted.setVisibility(View.VISIBLE);
                } else {
                	holder.seleted.setVisibility(View.GONE);
                }
            }
            return convertView;
        }
        /*
         * (non-Javadoc)
         * @see android.widget.ExpandableListAdapter#isChildSelectable(int,
         * int)
         */
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
        /*
         * (non-Javadoc)
         * @see
         * android.widget.ExpandableListAdapter#onGroupCollapsed(int)
         */
        @Override
        public void onGroupCollapsed(int groupPosition) {
            
            super.onGroupCollapsed(groupPosition);
        }
        /*
         * (non-Javadoc)
         * @see
         * android.widget.ExpandableListAdapter#onGroupExpanded(int)
         */
        @Override
        public void onGroupExpanded(int groupPosition) {
            super.onGroupExpanded(groupPosition);
        }
        /**
         * true only when the group has at least one member and each member's number is in
         * mSelectContact by exact string match. A missing or empty group gives false.
         */
        private boolean isSelectedGroup(long groupId){
            boolean isSelected = false;
            List<Contact> childData = mGroupMap.get(groupId);
            if(childData != null && childData.size() > 0){
                isSelected = true;
                int size = childData.size();
                for(int i = 0;i < size;i++){
                    Contact contact = childData.get(i);
                    if(!mSelectContact.contains(contact.getNumber())){
                        isSelected = false;
                        break;
                    }
                }
            }
            return isSelected;
        }
        /**
         * Cached views of a group header plus the group id last bound to it. getGroupView stores
         * it in the header's tag.
         */
        class ContactGroupHolder {
            private TextView groupNameTextView;
            private View expandedIconView;
            private CheckBox seleted;
            private long groupId;

        }
    }
}
