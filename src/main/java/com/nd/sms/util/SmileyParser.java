package com.nd.sms.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.nd.sms.R;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 把文字中的表情符号(如 ":-)")换成表情图片。表情文字、名称和图片资源名分别来自数组
 * default_smiley_texts、default_smiley_names 和 default_smiley_filename, 三者一一对应。
 */
public class SmileyParser {
    private static SmileyParser sInstance;

    /**
     * 默认表情的图片资源, 与 default_smiley_texts / default_smiley_names 一一对应; init 之后可用。
     */
    public static int[] DEFAULT_SMILEY_RES_IDS;

    private final Context mContext;
    private final String[] mSmileyTexts;
    private final Pattern mPattern;
    private final HashMap<String, Integer> mSmileyToRes;

    public static SmileyParser getInstance() {
        return sInstance;
    }

    public static void init(Context context) {
        sInstance = new SmileyParser(context);
    }

    private SmileyParser(Context context) {
        mContext = context;
        Resources res = context.getResources();
        mSmileyTexts = res.getStringArray(R.array.default_smiley_texts);
        String[] fileNames = res.getStringArray(R.array.default_smiley_filename);
        int[] resIds = new int[fileNames.length];
        for (int i = 0; i < fileNames.length; i++) {
            resIds[i] = res.getIdentifier(fileNames[i], "drawable", context.getPackageName());
        }
        DEFAULT_SMILEY_RES_IDS = resIds;
        mSmileyToRes = buildSmileyToRes();
        mPattern = buildPattern();
    }

    private HashMap<String, Integer> buildSmileyToRes() {
        if (DEFAULT_SMILEY_RES_IDS.length != mSmileyTexts.length) {
            // 两个数组对不上时无法知道哪个文字对应哪张图
            throw new IllegalStateException("Smiley resource ID/text mismatch");
        }
        HashMap<String, Integer> smileyToRes = new HashMap<String, Integer>(mSmileyTexts.length);
        for (int i = 0; i < mSmileyTexts.length; i++) {
            smileyToRes.put(mSmileyTexts[i], DEFAULT_SMILEY_RES_IDS[i]);
        }
        return smileyToRes;
    }

    /**
     * 所有表情文字组成的正则: (\Q:-)\E|\Q:-(\E|...)
     */
    private Pattern buildPattern() {
        StringBuilder patternString = new StringBuilder(mSmileyTexts.length * 3);
        patternString.append('(');
        for (String s : mSmileyTexts) {
            patternString.append(Pattern.quote(s));
            patternString.append('|');
        }
        patternString.replace(patternString.length() - 1, patternString.length(), ")");
        return Pattern.compile(patternString.toString());
    }

    /**
     * 给表情文字加上图片。传入可改的文字(如输入框的 Editable)时直接在其上加, 并返回它本身;
     * 否则返回一个加好图片的副本。
     */
    public CharSequence addSmileySpans(CharSequence text) {
        if (text == null) {
            return null;
        }
        Spannable spannable;
        if (text instanceof Spannable) {
            spannable = (Spannable) text;
            // 文字改过后先去掉上次加的表情, 再按现在的文字重加
            for (SmileySpan span : spannable.getSpans(0, spannable.length(), SmileySpan.class)) {
                spannable.removeSpan(span);
            }
        } else {
            spannable = new SpannableStringBuilder(text);
        }
        Matcher matcher = mPattern.matcher(text);
        while (matcher.find()) {
            int resId = mSmileyToRes.get(matcher.group());
            spannable.setSpan(new SmileySpan(mContext, resId), matcher.start(), matcher.end(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    private static class SmileySpan extends ImageSpan {
        SmileySpan(Context context, int resId) {
            super(context, resId);
        }
    }
}
