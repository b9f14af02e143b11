/*
 * Serves skin resources from the app's own package, looking names up in the Resources object taken
 * from SmsApp under the app's package name. When a name is not found, the view, drawable, color
 * and color-list getters return null or 0 instead of throwing. changeFontSize and setTheme pick a
 * style id into mThemeId, and applyTheme later sets it on a given context.
 */
package com.nd.sms.skin;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nd.sms.R;
import com.nd.sms.SmsApp;

public class OwnSkinResources extends SkinResources {
    private static final String TAG = "OwnSkinResources";


    private LayoutInflater mInflater;
    private String mPackageName;
    private Resources mResources;
    private int mThemeId;


    public OwnSkinResources(Context context, Skin skin) {
        super(context, skin);
        mPackageName = appContext.getPackageName();
        mResources = SmsApp.getApplication().getSuperResources();
    }

    @Override
    public View getView(Context context, String name) {
        return getView(context, name, null);
    }

    @Override
    public View getView(Context context, String name, ViewGroup root) {
        // attachToRoot is true only when a root is given, as with the two-argument
        // LayoutInflater.inflate.
        boolean attachToRoot = root != null;
        return getView(context, name, root, attachToRoot);
    }

    @Override
    public View getView(Context context, String name, ViewGroup root, boolean attachToRoot) {
        View v;
        int resId = mResources.getIdentifier(name, "layout", mPackageName);
        if (resId == 0) {
            v = null;
        } else {
            // The inflater is taken from the caller's context on each call, so the view is built
            // with that context.
            mInflater = LayoutInflater.from(context);
            v = mInflater.inflate(resId, root, attachToRoot);
        }

        return v;
    }

    @Override
    public Drawable getDrawable(String name) {
        Drawable d = null;
        int resId = mResources.getIdentifier(name, "drawable", mPackageName);
        if (resId != 0) {
            d = mResources.getDrawable(resId);
        }
        return d;
    }

    @Override
    public int getColor(String name) {
        int color = 0;
        // Goes through the overridable getIdentifier, so a subclass that rewrites names also
        // changes color lookups. getView and getDrawable call mResources directly and bypass it.
        int resId = getIdentifier(name, "color");
        if (resId != 0) {
            color = mResources.getColor(resId);
        }
        return color;
    }

    @Override
    public ColorStateList getColorStateList(String name) {
        ColorStateList colors = null;
        int resId = getIdentifier(name, "color");
        if (resId != 0) {
            colors = mResources.getColorStateList(resId);
        }

        return colors;
    }

    @Override
    protected void changeFontSize(SkinManager.FontSize fontSize) {
        // Sizes other than SMALL and LARGE keep SmsTheme; the id is stored for applyTheme as well
        // as set on the app context.
        mThemeId = R.style.SmsTheme;
        switch (fontSize) {
            case SMALL:
                mThemeId = R.style.SmsTheme_SmallFont;
                break;
            case LARGE:
                mThemeId = R.style.SmsTheme_LargeFont;
                break;
            default:
                break;
        }
        appContext.setTheme(mThemeId);
    }

    @Override
    public int getIdentifier(String name, String defType) {
        return mResources.getIdentifier(name, defType, mPackageName);
    }

    @Override
    protected void applyTheme(Context context) {
        try {
            // Exceptions thrown by setTheme are caught and ignored.
            context.setTheme(mThemeId);
        } catch (Exception e) {
        }
    }

    @Override
    public void setTheme(String themeName) {
        // Stores 0 when the style is absent, and applyTheme then passes that 0 on.
        mThemeId = getIdentifier(themeName, "style");
    }

}
