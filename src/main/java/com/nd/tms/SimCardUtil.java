/*
 * UI helpers for choosing which SIM to use, built on the manager returned by
 * phoneManager.getInstance. A call goes straight out when a preferred card id is saved and still
 * resolves to a card. Otherwise a dialog offers slot 1 and slot 2, and the chosen button passes
 * its slot to phone(). The SMS chooser lists all cards in an adapter, and a tap hands the row's
 * mode to phone(). getActionPhoneType turns telephony phone-type constants into labels.
 */
package com.nd.tms;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.sms.R;
import com.nd.sms.ui.CustomDialog;
import com.nd.sms.ui.DualSimCardListAdapter;
import com.nd.sms.util.SharedPreferencesUtil;

import java.util.ArrayList;

public class SimCardUtil {

    /**
     * NONE maps to an empty string, GSM and CDMA to their names, and any other type, such as SIP,
     * falls through to null, so callers must handle null.
     */
    public static String getActionPhoneType(int action) {
        String mActionPhoneType = null;
        switch (action) {
            case TelephonyManager.PHONE_TYPE_NONE:
                mActionPhoneType = "";
                break;
            case TelephonyManager.PHONE_TYPE_GSM:
                mActionPhoneType = "GSM";
                break;
            case TelephonyManager.PHONE_TYPE_CDMA:
                mActionPhoneType = "CDMA";
                break;

            default:
                break;
        }
        return mActionPhoneType;
    }

    /**
     * Dials without asking when the "prefer_call_sim" preference names a card that the manager
     * still finds; otherwise it shows a two-button chooser.
     */
    public static void showCallDialog(final Context context, final String number) {

        SharedPreferencesUtil preUtil = new SharedPreferencesUtil(context);
        String preCallId = preUtil.getString("prefer_call_sim", null);
        boolean needShow = true;
        // A saved id whose card is no longer found is treated like no preference, so the dialog
        // still appears.
        if (!TextUtils.isEmpty(preCallId)) {
            SimCard preSimCard = phoneManager.getInstance(context).getSimCardByCardId(preCallId);
            if (preSimCard!= null) {
                phoneManager.getInstance(context).phone(context, number,
                        preSimCard.getCardSlot());
                needShow = false;
            }
        }

        if (needShow) {
            String title = context.getString(R.string.dual_sim_call);
            final View mDialogView = LayoutInflater.from(context).inflate(
                    R.layout.dialog_dual_simcard_call_selecter, null);
            TextView phoneView = (TextView) mDialogView.findViewById(R.id.call_number);
            phoneView.setText(number);
            Button cardBtn1 = (Button) mDialogView.findViewById(R.id.simcard1);
            Button cardBtn2 = (Button) mDialogView.findViewById(R.id.simcard2);
            
            // Slots are numbered from 1 here, matching the fixed slot values 1 and 2 the buttons
            // pass to phone().
            SimCard simCard1 = phoneManager.getInstance(context).getSimCardBySlot(1);
            SimCard simCard2 = phoneManager.getInstance(context).getSimCardBySlot(2);

            // A button whose slot has no card keeps its layout text and icon, but its click still
            // dials through that slot number.
            if (simCard1 != null) {
                cardBtn1.setText(simCard1.getCardName());
                Drawable icon = simCard1.getCardIconDrawable();
                cardBtn1.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            }

            if (simCard2 != null) {
                cardBtn2.setText(simCard2.getCardName());
                Drawable icon = simCard2.getCardIconDrawable();
                cardBtn2.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            }

            CustomDialog.Builder cb = new CustomDialog.Builder(context);
            final CustomDialog cdlg = cb.setTitle(title)
                    .setContentView(mDialogView)
                    .create();

            cdlg.show();
            // The listeners are set after show(); this runs on the UI thread, so no click can be
            // handled before they are in place.
            cardBtn1.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    phoneManager.getInstance(context).phone(context, number, 1);
                   cdlg.dismiss();
                }
            });
            cardBtn2.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    phoneManager.getInstance(context).phone(context, number, 2);
                    cdlg.dismiss();
                }
            });
        }

    }

    /**
     * Lists every card from getSimCards in a dialog with a cancel button; tapping a row dials
     * phone through that row's mode.
     */
    public static void showSimCardDialog(final Context context, final String phone) {
        String title = context.getString(R.string.dual_sim_sms);
        ArrayList<SimCard> simCards = phoneManager.getInstance(context).getSimCards();

        ListView mDialogListView = (ListView) LayoutInflater.from(context).inflate(
                R.layout.dialog_listview, null);
        DualSimCardListAdapter mDualAdapter = new DualSimCardListAdapter(
                context, simCards, 2);
        mDialogListView.setAdapter(mDualAdapter);

        CustomDialog.Builder cb = new CustomDialog.Builder(context);
        final CustomDialog cdlg = cb.setTitle(title)
                .setContentView(mDialogListView)
                .setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();

        cdlg.show();
        mDialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row view's tag must be the adapter's ViewHolder; its mode field is what
                // phone() receives as the phone id.
                DualSimCardListAdapter.ViewHolder viewHolder = (DualSimCardListAdapter.ViewHolder) view.getTag();

                // With no tag or an empty number nothing is dialled, but the dialog is still
                // closed below.
                if (viewHolder != null && !TextUtils.isEmpty(phone)) {
                    phoneManager.getInstance(context).phone(context, phone, viewHolder.mode);
                }
                if (cdlg != null) {
                    cdlg.dismiss();
                }
            }
        });

    }
}
