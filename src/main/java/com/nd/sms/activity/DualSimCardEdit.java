/*
 * Lets the user rename each of two SIM slots and pick an icon for each. onCreate loads each slot's
 * card from phoneManager and locks the controls of a slot whose card is absent or not ready.
 * Tapping a slot's icon opens a CustomDialog list of icons, and picking one only records the
 * decoded bitmap and list position in per-slot fields. When Back is pressed, the edited names,
 * bitmaps and indices are copied onto the SimCard objects, changed cards are written through
 * SimCardDb, and the activity finishes. Two TextWatchers trim each name field once it reaches nine
 * characters.
 */
package com.nd.sms.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.nd.sms.R;
import com.nd.sms.database.SimCardDb;
import com.nd.sms.ui.CustomDialog;
import com.nd.sms.ui.SimCardIconAdapter;
import com.nd.tms.SimCard;
import com.nd.tms.phoneManager;
import com.nd.util.PromptUtils;
import com.nd.ws.utils.ProductFuntionConsts;
import com.umeng.analytics.MobclickAgent;

public class DualSimCardEdit extends ThemeBaseActivity implements View.OnClickListener
{
    private Context mContext;
    /**
     * Stays null when slot 1 has no ready card, and onBackPressed then skips slot 1 entirely.
     */
    private SimCard simCard1;
    private SimCard simCard2;
    private SimCardDb mSimCardDb;
    private ImageButton slot1Icon;
    private ImageButton slot2Icon;
    private EditText slot1Name;
    private EditText slot2Name;
    private ListView mSimCardIconsListView;
    private SimCardIconAdapter mIconAdapter;
    private phoneManager mPhoneManager;
    /**
     * Holds the most recently shown icon dialog so the item listener can dismiss it after a pick.
     */
    private CustomDialog cdlg;
    private Bitmap slot1Bitmap;
    private Bitmap slot2Bitmap;
    /**
     * A value of -1 means no icon was picked in this session, so onBackPressed leaves the stored
     * index alone.
     */
    private int slot1IconIndex = -1;
    private int slot2IconIndex = -1;
    /**
     * Name loaded at start, compared on Back so an unchanged name is not saved again; it stays
     * null if the card had an empty name, so any non-empty text then counts as a change.
     */
    private String oldSlot1Name;
    private String oldSlot2Name;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dualsimcard_edit);

        mContext = this;
        mPhoneManager = phoneManager.getInstance(this);
        mSimCardDb = new SimCardDb(this);

        // findViews must run first because initSlot enables or disables the widgets it looks up.
        findViews();
        initSlot(1);
        initSlot(2);
    }

    /**
     * Slots other than 1 and 2 fall through both switches and change nothing.
     */
    private void initSlot(int slot)
    {
        SimCard simCard = mPhoneManager.getSimCardBySlot(slot);
        // A missing card or a subscriber id that is not ready locks this slot's controls and
        // returns early, leaving simCard1 or simCard2 null.
        if (simCard == null || !mPhoneManager.isReady(simCard.getCardSubscriberId()))
        {
            switch(slot)
            {
                case 1:
                    slot1Icon.setEnabled(false);
                    slot1Name.setEnabled(false);
                    // Focus is removed as well, so the disabled name field cannot receive keyboard
                    // input.
                    slot1Name.setFocusable(false);
                    break;
                case 2:
                    slot2Icon.setEnabled(false);
                    slot2Name.setEnabled(false);
                    slot2Name.setFocusable(false);
                    break;
                default:
                    break;
            }
            return;
        }

        Bitmap icon = simCard.getCardIconBitmap();
        String name = simCard.getCardName();

        switch(slot)
        {
            case 1:
                simCard1 = simCard;
                slot1Icon.setEnabled(true);
                slot1Name.setEnabled(true);
                if (icon != null)
                {
                    slot1Icon.setImageBitmap(icon);
                }
                if (!TextUtils.isEmpty(name))
                {
                    slot1Name.setText(name);
                    // Places the cursor after the loaded name so typing appends to it.
                    slot1Name.setSelection(name.length());
                    oldSlot1Name = name;
                }
                // The watcher is attached after setText, so loading the existing name does not run
                // the length check.
                slot1Name.addTextChangedListener(textWatcher1);
                break;
            case 2:
                simCard2 = simCard;
                slot2Icon.setEnabled(true);
                slot2Name.setEnabled(true);
                if (icon != null)
                {
                    slot2Icon.setImageBitmap(icon);
                }
                if (!TextUtils.isEmpty(name))
                {
                    slot2Name.setText(name);
                    slot2Name.setSelection(name.length());
                    oldSlot2Name = name;
                }
                slot2Name.addTextChangedListener(textWatcher2);
                break;
            default:
                break;
        }
    }
    
    private void findViews()
    {
        slot1Icon = (ImageButton)findViewById(R.id.slot1_icon);
        slot1Icon.setOnClickListener(this);
        slot2Icon = (ImageButton)findViewById(R.id.slot2_icon);
        slot2Icon.setOnClickListener(this);

        slot1Name = (EditText)findViewById(R.id.slot1_name);
        slot2Name = (EditText)findViewById(R.id.slot2_name);
    }

    /**
     * The adapter was built with the card of the slot whose icon was tapped, so that card's slot
     * number decides which slot's fields receive the pick; any slot other than 1 goes to slot 2.
     */
    private AdapterView.OnItemClickListener iconClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            SimCardIconAdapter.ViewHolder viewHolder = (SimCardIconAdapter.ViewHolder)view.getTag();
            SimCardIconAdapter adapter = (SimCardIconAdapter)parent.getAdapter();
            SimCard simCard = adapter.getSimCard();
            if (viewHolder != null)
            {
                // The icon view's tag holds a drawable resource id, which is decoded into the
                // bitmap that is shown and later saved.
                int iconRes = (Integer)viewHolder.icon.getTag();
                Bitmap iconBitmap = BitmapFactory.decodeResource(getResources(), iconRes);
                if (iconBitmap != null)
                {
                    if (simCard.getCardSlot() == 1)
                    {
                        slot1Icon.setImageBitmap(iconBitmap);
                        slot1Bitmap = iconBitmap;
                        // The row position in the icon list is kept as the card's icon index.
                        slot1IconIndex = position;
                    }
                    else
                    {
                        slot2Icon.setImageBitmap(iconBitmap);
                        slot2Bitmap = iconBitmap;
                        slot2IconIndex = position;
                    }
                }
            }
            // The dialog is dismissed even if no holder or bitmap was obtained, so a failed pick
            // just closes the list.
            if (cdlg != null)
            {
                cdlg.dismiss();
            }
        }
    };

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.slot1_icon:
                // A disabled icon button does not receive clicks, so the card passed here is the
                // one stored by initSlot.
                showSimCardDialog(1,simCard1);
                break;
            case R.id.slot2_icon:
                showSimCardDialog(2,simCard2);
                break;
            default:
                break;
        }
        
        // The icon-setting event is reported on every click, provided the event constant is
        // non-negative.
        int eventID = ProductFuntionConsts.FUNTION_DUAL_SIMCARD_ICON_SETTING;
        if (eventID >= 0)
        {
            MobclickAgent.onEvent(this, String.valueOf(eventID));
        }
    }

    /**
     * Each call inflates a new list and adapter and replaces cdlg, so the item listener always
     * dismisses the newest dialog.
     */
    private void showSimCardDialog(int slot,SimCard simcard)
    {
        String title = null;
        // Slot 1 gets its own title; every other slot uses the slot 2 title.
        if (slot == 1)
        {
            title = getString(R.string.slot1_icon_edit);
        }
        else
        {
            title = getString(R.string.slot2_icon_edit);
        }

        mSimCardIconsListView = (ListView) LayoutInflater.from(this).inflate(
                R.layout.dialog_listview, null);
        mIconAdapter = new SimCardIconAdapter(this,simcard);
        mSimCardIconsListView.setAdapter(mIconAdapter);
        mSimCardIconsListView.setOnItemClickListener(iconClickListener);

        CustomDialog.Builder cb = new CustomDialog.Builder(this);
        cdlg = cb
                .setTitle(title)
                .setContentView(mSimCardIconsListView)
                .setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        }).create();
        cdlg.show();
    }

    /**
     * backPress
     */
    @Override
    public void onBackPressed()
    {      
        
        // Stays -1, and no analytics event is sent, unless a slot's name changed; icon changes
        // alone never set it.
        int eventID = -1;
        
        if (simCard1 != null)
        {
            String name1 = slot1Name.getText().toString();
            // Empty text is ignored, so clearing the field keeps the stored name; for example, old
            // name "Work" and field "Home" sets the name, marks the card changed and selects the
            // name-setting event.
            if (!TextUtils.isEmpty(name1) && !name1.equals(oldSlot1Name))
            {
                simCard1.setCardName(name1);
                simCard1.setChanged(true);
                eventID = ProductFuntionConsts.FUNTION_DUAL_SIMCARD_NAME_SETTING;
            }

            // The bitmap and the index are applied separately, and each marks the card changed.
            if (slot1Bitmap != null)
            {
                simCard1.setCardIcon(slot1Bitmap);
                simCard1.setChanged(true);
            }
            if (slot1IconIndex != -1)
            {
                simCard1.setCardIconIndex(slot1IconIndex);
                simCard1.setChanged(true);
            }
            // Only a card flagged as changed is written to the database.
            if (simCard1.isChange())
            {
                mSimCardDb.updateSimCard(simCard1);
            }
        }
        
        if (simCard2 != null)
        {
            String name2 = slot2Name.getText().toString();
            if (!TextUtils.isEmpty(name2) && !name2.equals(oldSlot2Name))
            {
                simCard2.setCardName(name2);
                simCard2.setChanged(true);
                eventID = ProductFuntionConsts.FUNTION_DUAL_SIMCARD_NAME_SETTING;
            }

            if (slot2Bitmap != null)
            {
                simCard2.setCardIcon(slot2Bitmap);
                simCard2.setChanged(true);
            }
            if (slot2IconIndex != -1)
            {
                simCard2.setCardIconIndex(slot2IconIndex);
                simCard2.setChanged(true);
            }
            if (simCard2.isChange())
            {
                mSimCardDb.updateSimCard(simCard2);
            }
        }           
                
        if (eventID >= 0)
        {
            MobclickAgent.onEvent(this, String.valueOf(eventID));
        }
        
        // The activity finishes directly after saving rather than calling the superclass back
        // handling.
        this.finish();
    }
    
    /**
     * Limits the slot 1 name field; textWatcher2 does the same for slot 2.
     */
    private TextWatcher textWatcher1 = new TextWatcher()
    { 
        // Set to the sequence passed to beforeTextChanged; its length is what afterTextChanged
        // tests against 9.
        private CharSequence temp;
        private int editStart;
        private int editEnd;
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) 
        {
            temp = s;
        }

        // At nine or more characters, shows a toast and deletes from one before the cursor start
        // to the cursor end, removing the last typed character plus any selection. For example,
        // typing a ninth character at the end leaves the cursor at 9, and delete(8, 9) brings the
        // text back to eight characters.
        @Override
        public void afterTextChanged(Editable s) {
            editStart = slot1Name.getSelectionStart();
            editEnd = slot1Name.getSelectionEnd();
            if (temp.length() >= 9) 
            {
                PromptUtils.showToast(mContext, 0,
                        R.string.slot_max_text);

                s.delete(editStart - 1, editEnd);
                int tempSelection = editStart;
                // The trimmed text is written back into the field and the cursor is placed from
                // the saved start.
                slot1Name.setText(s);
                slot1Name.setSelection(tempSelection);
                slot1Name.setTextKeepState(s);
            }
        }
    };
    
    /**
     * Same trimming rule as textWatcher1, applied to the slot 2 name field.
     */
    private TextWatcher textWatcher2 = new TextWatcher()
    { 
        private CharSequence temp;
        private int editStart;
        private int editEnd;
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) 
        {
            temp = s;
        }

        @Override
        public void afterTextChanged(Editable s) 
        {
            editStart = slot2Name.getSelectionStart();
            editEnd = slot2Name.getSelectionEnd();
            // Nine characters is the threshold, matching slot 1.
            if (temp.length() >= 9) 
            {
                PromptUtils.showToast(mContext, 0,
                        R.string.slot_max_text);

                s.delete(editStart - 1, editEnd);
                int tempSelection = editStart;
                slot2Name.setText(s);
                slot2Name.setSelection(tempSelection);
                slot2Name.setTextKeepState(s);
            }
        }
    };   

}
