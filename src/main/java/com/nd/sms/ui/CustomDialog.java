/*
 * Collects the parts of a dialog in Builder fields and turns them into a CustomDialog only when
 * create() is called. Each create() inflates a fresh layout, fills in the parts that were set, and
 * wires each button that has text to a click handler. The handler gives the dialog and its button
 * constant to the caller's listener, or dismisses the dialog itself. The builder keeps its fields
 * after create(), so later setter calls only affect dialogs built afterwards.
 */
package com.nd.sms.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.nd.sms.R;

/**
 * The app's dialog: a title, then a message and/or a view of the caller's, then up to two
 * buttons. Built with CustomDialog.Builder. A button hands the dialog to its listener, which
 * dismisses it when it should; a button without a listener just closes the dialog.
 */
public class CustomDialog extends Dialog {

    /**
     * Only Builder.create() constructs the dialog, and it always uses the app's dialog theme.
     */
    private CustomDialog(Context context) {
        super(context, R.style.CustomDialogTheme);
    }

    public static class Builder {

        private final Context mContext;
        /**
         * A null title, message, view or button text leaves that part out of the dialog.
         */
        private CharSequence mTitle;
        private CharSequence mMessage;
        private View mContentView;
        private CharSequence mPositiveText;
        private CharSequence mNegativeText;
        private DialogInterface.OnClickListener mPositiveListener;
        private DialogInterface.OnClickListener mNegativeListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setTitle(int titleId) {
            // getText keeps any styling of the resource text.
            mTitle = mContext.getText(titleId);
            return this;
        }

        public Builder setMessage(String message) {
            mMessage = message;
            return this;
        }

        public Builder setMessage(int messageId) {
            mMessage = mContext.getText(messageId);
            return this;
        }

        public Builder setContentView(View view) {
            mContentView = view;
            return this;
        }

        /**
         * A null text leaves the button out even if a listener is given; a null listener with a
         * text gives a button that only dismisses.
         */
        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            mPositiveText = text;
            mPositiveListener = listener;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            // getString drops any styling of the resource text, unlike getText for the title and
            // message.
            return setPositiveButton(mContext.getString(textId), listener);
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            mNegativeText = text;
            mNegativeListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            return setNegativeButton(mContext.getString(textId), listener);
        }

        public CustomDialog create() {
            final CustomDialog dialog = new CustomDialog(mContext);
            // With a null root, the layout attributes on the layout's root element are not applied
            // here.
            View layout = LayoutInflater.from(mContext).inflate(R.layout.custom_dialog, null);

            TextView title = (TextView) layout.findViewById(R.id.custom_dialog_title);
            if (mTitle != null) {
                title.setText(mTitle);
            } else {
                // GONE also frees the space the title would take.
                title.setVisibility(View.GONE);
            }

            // The message, content view and button row are only ever made visible here, never
            // hidden, so when unset they keep whatever state the layout gives them.
            if (mMessage != null) {
                TextView message = (TextView) layout.findViewById(R.id.custom_dialog_message);
                message.setText(mMessage);
                message.setVisibility(View.VISIBLE);
            }

            if (mContentView != null) {
                FrameLayout content = (FrameLayout) layout.findViewById(R.id.custom_dialog_content);
                // A view can have only one parent, and addView throws if it still has one.
                // Detaching it lets the same view go into a dialog from a second create(), but
                // that takes it out of the earlier dialog.
                if (mContentView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) mContentView.getParent()).removeView(mContentView);
                }
                content.addView(mContentView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                content.setVisibility(View.VISIBLE);
            }

            // Uses |= rather than ||, so the negative button is still set up when the positive one
            // already returned true.
            boolean hasButton = setUpButton(dialog, (Button) layout.findViewById(R.id.custom_dialog_positive),
                    mPositiveText, mPositiveListener, DialogInterface.BUTTON_POSITIVE);
            hasButton |= setUpButton(dialog, (Button) layout.findViewById(R.id.custom_dialog_negative),
                    mNegativeText, mNegativeListener, DialogInterface.BUTTON_NEGATIVE);
            if (hasButton) {
                // The button row is shown when at least one button has text.
                layout.findViewById(R.id.custom_dialog_buttons).setVisibility(View.VISIBLE);
            }

            dialog.setContentView(layout);
            return dialog;
        }

        /**
         * Returns false and leaves the button as the layout has it when text is null. Otherwise it
         * shows the button and returns true.
         */
        private static boolean setUpButton(final CustomDialog dialog, Button button, CharSequence text,
                final DialogInterface.OnClickListener listener, final int which) {
            if (text == null) {
                return false;
            }
            button.setText(text);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The listener receives BUTTON_POSITIVE or BUTTON_NEGATIVE and must
                        // dismiss the dialog itself if it should close.
                        listener.onClick(dialog, which);
                    } else {
                        dialog.dismiss();
                    }
                }
            });
            return true;
        }
    }
}
