package com.nd.sms.ui;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.Annotation;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

import com.nd.sms.android.provider.Telephony;
import com.nd.sms.data.Contact;

import java.util.ArrayList;
import java.util.List;

/**
 * The recipients field: recipients separated by ',' or ';'. A recipient is either typed text (a
 * number) or a token made by {@link #contactToToken}, which shows the contact's name and number
 * and carries the number in a "number" annotation.
 */
public class RecipientsEditor extends EditText {

    public RecipientsEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The text of a contact as one recipient, its number kept in an annotation. */
    public static CharSequence contactToToken(Contact c) {
        SpannableString s = new SpannableString(c.getNameAndNumber());
        int len = s.length();
        if (len == 0) {
            return s;
        }
        s.setSpan(new Annotation("number", c.getNumber()), 0, len,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    /** The numbers of the recipients, in their order. */
    public List<String> getNumbers() {
        List<String> numbers = new ArrayList<String>();
        Spanned sp = getText();
        for (int[] r : recipientRanges()) {
            String number = null;
            for (Annotation a : sp.getSpans(r[0], r[1], Annotation.class)) {
                if ("number".equals(a.getKey())) {
                    number = a.getValue();
                    break;
                }
            }
            if (TextUtils.isEmpty(number)) {
                number = sp.subSequence(r[0], r[1]).toString().trim();
            }
            numbers.add(number);
        }
        return numbers;
    }

    /** The recipients as they read in the field, e.g. "Ann <13800138000>" or a typed number. */
    public List<String> getNameAndNumbers() {
        List<String> names = new ArrayList<String>();
        Spanned sp = getText();
        for (int[] r : recipientRanges()) {
            names.add(sp.subSequence(r[0], r[1]).toString().trim());
        }
        return names;
    }

    public int getRecipientCount() {
        return recipientRanges().size();
    }

    /** Whether a recipient can be sent to: a phone number, or an e-mail address for MMS. */
    public boolean hasValidRecipient(boolean isMms) {
        for (String number : getNumbers()) {
            if (PhoneNumberUtils.isWellFormedSmsAddress(number)
                    || (isMms && Telephony.Mms.isEmailAddress(number))) {
                return true;
            }
        }
        return false;
    }

    /** On leaving the field, the last typed recipient is closed with a separator. */
    public void onFocusChange() {
        Editable text = getText();
        String s = text.toString().trim();
        if (s.length() > 0 && !s.endsWith(",") && !s.endsWith(";")) {
            text.append(',');
        }
    }

    /**
     * Start and end of each recipient: the text between separators, not blank. A separator inside
     * a contact token (a name with a comma) does not split it.
     */
    private List<int[]> recipientRanges() {
        List<int[]> ranges = new ArrayList<int[]>();
        Spanned sp = getText();
        int len = sp.length();
        int start = 0;
        int i = 0;
        while (i <= len) {
            if (i < len) {
                Annotation[] tokens = sp.getSpans(i, i + 1, Annotation.class);
                if (tokens.length > 0 && sp.getSpanEnd(tokens[0]) > i) {
                    i = sp.getSpanEnd(tokens[0]);
                    continue;
                }
            }
            char c = i < len ? sp.charAt(i) : ',';
            if (c == ',' || c == ';') {
                if (TextUtils.getTrimmedLength(sp.subSequence(start, i)) > 0) {
                    ranges.add(new int[] { start, i });
                }
                start = i + 1;
            }
            i++;
        }
        return ranges;
    }
}
