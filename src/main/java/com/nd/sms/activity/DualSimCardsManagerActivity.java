/*
 * Dual-SIM settings screen with two rows. One row chooses which card's subscriber id is stored
 * under PREFER_CALL_SIM through SharedPreferencesUtil, and the other opens DualSimCardEdit.
 * onResume reloads the card list from phoneManager and refreshes the row texts through initPrefer,
 * so names edited in DualSimCardEdit appear on return. Picking a card in the CustomDialog list
 * writes the preference and updates the tip text. Clicks on both rows are reported to
 * MobclickAgent.
 */
package com.nd.sms.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.sms.R;
import com.nd.sms.ui.CustomDialog;
import com.nd.sms.ui.DualSimCardListAdapter;
import com.nd.sms.util.SharedPreferencesUtil;
import com.nd.tms.SimCard;
import com.nd.tms.phoneManager;
import com.nd.ws.utils.ProductFuntionConsts;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class DualSimCardsManagerActivity extends ThemeBaseActivity implements
        View.OnClickListener
{
    private static final String TAG = "DualSimCardsManagerActivity";

    private View mCallSetting;
    private TextView mSmsTip;
    private View mSimCardEdit;
    private TextView mChangeTip;
    /**
     * Null until the first onResume; onClick checks for null and emptiness before using it.
     */
    private ArrayList<SimCard> simCards;
    private Context mContext;

    private ListView mDialogListView;
    private DualSimCardListAdapter mDualAdapter;
    private SharedPreferencesUtil mPreUtil;
    private phoneManager mPhoneManager;

    /**
     * Mode values passed to DualSimCardListAdapter and read back from each row's ViewHolder; only
     * the call mode sets a title, a preselected id and the stored preference.
     */
    public final static int SELECT_SIM_SMS_MODE = 1;
    public final static int SELECT_SIM_CALL_MODE = 2;

    /**
     * Keys in SharedPreferencesUtil; the call key holds a subscriber id, or null for asking each
     * time.
     */
    public final static String PREFER_SMS_SIM = "prefer_sms_sim";
    public final static String PREFER_CALL_SIM = "prefer_call_sim";

    private CustomDialog cdlg;
    /**
     * Message codes handled by mHandler, each reopening the selection dialog in the matching mode.
     */
    private static final int QUERY_CALL_COMPLET = 100;
    private static final int QUERY_SMS_COMPLET = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dualsimcard_setting);

        mContext = this;

        mPreUtil = new SharedPreferencesUtil(this);
        mPhoneManager = phoneManager.getInstance(mContext);

        findViews();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        initPrefer();
    }

    /**
     * mSmsTip is the text that shows the call preference chosen here.
     */
    private void initPrefer()
    {
        simCards = mPhoneManager.getSimCards();
        String tip = null;
        // With no cards, both rows show the no-SIM text.
        if (simCards.size() == 0)
        {
            mSmsTip.setText(R.string.dual_sim_none);
            mChangeTip.setText(R.string.dual_sim_none);
        }
        else if (simCards.size() == 1)
        {
            mSmsTip.setText(simCards.get(0).getCardName());
            mChangeTip.setText("");
            mPreUtil.putString(PREFER_CALL_SIM, simCards.get(0).getCardSubscriberId());
        }
        else
        {
            // With two or more cards, the ask-each-time text is the default, replaced by the name
            // of the card whose id matches the stored preference. For example, a preference of "X"
            // with card ids "A" and "X" shows the second card's name. The loop does not stop at a
            // match, so with duplicate ids the last one wins.
            tip = getString(R.string.dual_sim_ask);
            SimCard simCard = null;
            String prefer = mPreUtil.getString(PREFER_CALL_SIM);
            for (int i = 0; i < simCards.size(); i++)
            {
                simCard = simCards.get(i);

                if (!TextUtils.isEmpty(prefer))
                {
                    if (prefer.equals(simCard.getCardSubscriberId()))
                    {
                        tip = simCard.getCardName();
                    }
                }
            }
            mSmsTip.setText(tip);
            mChangeTip.setText("");
        }
    }

    private void findViews()
    {
        mCallSetting = findViewById(R.id.ll_setting_dual_call);
        mCallSetting.setOnClickListener(this);
        mSmsTip = (TextView) findViewById(R.id.txt_sms_display);
        mSimCardEdit = findViewById(R.id.ll_setting_dual_change);
        mChangeTip = (TextView) findViewById(R.id.txt_change_display);
        mSimCardEdit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        int eventID = -1;
        
        switch (v.getId())
        {
            case R.id.ll_setting_dual_call:
                eventID = ProductFuntionConsts.FUNTION_DUAL_CALL_SETTING;
                // The dialog opens only when at least one card is known; the analytics event is
                // still sent otherwise.
                if (simCards != null && simCards.size() > 0)
                {
                	showSimCardDialog(SELECT_SIM_CALL_MODE);
                }
                break;
            case R.id.ll_setting_dual_change:
                eventID = ProductFuntionConsts.FUNTION_DUAL_SIMCARD_CUSTOM_SETTING;
                if (simCards != null && simCards.size() > 0)
                {
                    Intent intent = new Intent(mContext, DualSimCardEdit.class);
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
        if (eventID >= 0)
        {
            MobclickAgent.onEvent(this, String.valueOf(eventID));
        }
    }

    /**
     * The title stays null unless the mode is the call mode.
     */
    private void showSimCardDialog(int mode)
    {
        String title = null;
        mDialogListView = (ListView) LayoutInflater.from(this).inflate(
                R.layout.dialog_listview, null);
        mDualAdapter = new DualSimCardListAdapter(this, simCards,1);
        mDialogListView.setAdapter(mDualAdapter);
        mDualAdapter.setSelectMode(mode);
        if (mode == SELECT_SIM_CALL_MODE)
        {
        	title = getString(R.string.dual_sim_call);
            // Marks the currently stored card as selected in the list.
            mDualAdapter.setSelectedSimId(mPreUtil.getString(PREFER_CALL_SIM));
        }

        mDialogListView.setOnItemClickListener(typeClickListener);

        CustomDialog.Builder cb = new CustomDialog.Builder(mContext);
        cdlg = cb
                .setTitle(title)
                .setContentView(mDialogListView)
                .setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which)
                            {
                                dialog.dismiss();
                            }
                        }).create();
        cdlg.show();
    }

    /**
     * A row with an empty sim id stands for asking each time: the preference is cleared to null
     * and the ask text is shown. Any other row stores its id and shows its displayed name.
     */
    private AdapterView.OnItemClickListener typeClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> adapter, View view,
                int position, long id)
        {
            DualSimCardListAdapter.ViewHolder viewHolder = (DualSimCardListAdapter.ViewHolder) view
                    .getTag();

        	if (viewHolder != null)
            {
                if (viewHolder.mode == SELECT_SIM_CALL_MODE)
                {
                    if (TextUtils.isEmpty(viewHolder.simId))
                    {
                        mSmsTip.setText(R.string.dual_sim_ask);
                        mPreUtil.putString(PREFER_CALL_SIM, null);
                    }
                    else
                    {
                        mSmsTip.setText(viewHolder.name.getText());
                        mPreUtil.putString(PREFER_CALL_SIM, viewHolder.simId);
                    }
                }
            }


            // Dismissed even when the row had no holder, so a tap always closes the dialog.
            if (cdlg != null)
            {
                cdlg.dismiss();
            }
        }
    };

    /**
     * On the main thread, reopens the selection dialog for whichever completion message arrives.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case QUERY_CALL_COMPLET:
                    showSimCardDialog(SELECT_SIM_CALL_MODE);
                    break;
                case QUERY_SMS_COMPLET:
                    showSimCardDialog(SELECT_SIM_SMS_MODE);
                    break;

                default:
                    break;
            }
        }
    };

}
