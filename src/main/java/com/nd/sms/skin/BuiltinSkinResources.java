/*
 * Resolves a skin's resources inside the app's own package by prefixing names with the skin name
 * and an underscore, so skin "blue" reads layout "main" as "blue_main". The parent does the actual
 * lookups in the app package; the getIdentifier override here prefixes style and color lookups
 * made through it, while getView and getDrawable prefix first and then call the parent. The theme
 * id chosen by changeFontSize or setTheme is kept in this class's own field and applied by
 * applyTheme.
 */
package com.nd.sms.skin;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.nd.util.Log;

public class BuiltinSkinResources extends OwnSkinResources {
    private static final String TAG = "BuiltinSkinResources";


    private int mThemeId; // 主题id

    @Override
    protected void changeFontSize(SkinManager.FontSize fontSize) {
        String themeStr = "SmsTheme";
        // With skin "blue" and SMALL the lookup is "blue_SmsTheme_SmallFont". Any other size, or a
        // missing sized style, falls back to "blue_SmsTheme", and whatever id results, 0 included,
        // is set on the app context.
        mThemeId = 0;
        switch (fontSize) {
            case SMALL:
                themeStr = "SmsTheme_SmallFont";
                mThemeId = getIdentifier(themeStr, "style");
                break;
            case LARGE:
                themeStr = "SmsTheme_LargeFont";
                mThemeId = getIdentifier(themeStr, "style");
                break;
            default:
                break;
        }
        if (mThemeId == 0) {
            themeStr = "SmsTheme";
            mThemeId = getIdentifier(themeStr, "style");
        }
        appContext.setTheme(mThemeId);
    }

    public BuiltinSkinResources(Context appContext, Skin skin) throws PackageManager.NameNotFoundException {
        super(appContext, skin);

    }

    public static BuiltinSkinResources newBuiltinSkinResources(
            Context context, Skin skin) {
        if (skin != null) {
            try {
                return new BuiltinSkinResources(context, skin);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, e.getMessage());
            }
        }

        return null;
    }

    @Override
    public View getView(Context context, String name, ViewGroup root, boolean attachToRoot) {
        // The prefixed layout is used only if it exists, otherwise the plain name. The parent
        // looks names up directly rather than through getIdentifier, so the name is not prefixed
        // twice.
        String newName = addPrefix(name);
        int newId = super.getIdentifier(newName, "layout");
        if (newId != 0) {
            name = newName;
        }
        return super.getView(context, name, root, attachToRoot);
    }

    @Override
    public Drawable getDrawable(String name) {
        return super.getDrawable(addPrefix(name));
    }

    @Override
    public int getIdentifier(String name, String defType) {
        if (!defType.equals("id")) {
            name = addPrefix(name);
        }
        return super.getIdentifier(name, defType);
    }


    @Override
    protected void applyTheme(Context context) {
        context.setTheme(mThemeId);
    }

    private String addPrefix(String name) {
        StringBuilder mBuilder = new StringBuilder();
        mBuilder.append(skin.getName()).append("_").append(name);
        return mBuilder.toString();
    }

    @Override
    public void setTheme(String themeName) {
        // Tries the skin-prefixed style first, then the plain name through the parent, e.g.
        // "blue_Dialog" and then "Dialog". mThemeId stays 0 if both are missing.
        mThemeId = getIdentifier(themeName, "style");

        if (mThemeId == 0) {
            mThemeId = super.getIdentifier(themeName, "style");
        }
    }

}
