/*
 * Serves skin resources from a separately installed package named after the skin, reached through
 * a package context created at construction. Layouts are inflated by an inflater on that context
 * carrying a PackageLayoutFactory, and the app's own layout of the same name is used when the skin
 * lacks it or inflation fails. Drawables, colors and color lists come only from the skin package.
 * changeFontSize keeps two themes: the app style id for applyTheme, and a skin style set on the
 * skin context.
 */
package com.nd.sms.skin;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nd.sms.R;
import com.nd.util.Log;
import com.umeng.analytics.MobclickAgent;

public class PackageSkinResources extends SkinResources {
    private static final String TAG = "PackageSkinResources";

    private LayoutInflater mInflater;
    private String mPackageName;
    private Resources mResources;
    private Resources mAppResources;
    private int mThemeId;
    private SkinFactory mSkinFactory;
    private String mAppPackageName;

    private PackageLayoutFactory mPackageLayoutFactory;

    private Context mSkinPackageContext;

    /**
     * 根据传入的{@link Context}对象和{@code Skin}对象创建所需对象。
     * 
     * @param context
     * @param skin
     * @return 返回{@code PackageSkinResources}对象，或者<code>null</code>。
     */
    public static PackageSkinResources newPackageSkinResources(
            Context context, Skin skin) {
        // A null skin, or a skin package that is not installed, gives null, and the lookup failure
        // is logged.
        if (skin != null) {
            try {
                return new PackageSkinResources(context, skin);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, e.getMessage());
            }
        }

        return null;
    }

    /**
     * 使用应用程序应用上下文和{@code Skin}对象构建{@code PackageSkinResources}新对象。
     * 
     * @param context 应用上下文
     * @param skin
     * @throws PackageManager.NameNotFoundException 当找不到软件包的时候生成异常
     */
    public PackageSkinResources(Context context, Skin skin) throws PackageManager.NameNotFoundException {
        super(context, skin);
        // Throws NameNotFoundException when no package with the skin's name is installed, which
        // newPackageSkinResources turns into null.
        mSkinPackageContext = appContext.createPackageContext(skin.getName(),
                Context.CONTEXT_IGNORE_SECURITY);
        mResources = mSkinPackageContext.getResources();
        mAppResources = appContext.getResources();

        mAppPackageName = appContext.getPackageName();
        mPackageName = skin.getName();
        mInflater = LayoutInflater.from(mSkinPackageContext);
        mPackageLayoutFactory = new PackageLayoutFactory();
        // This is the only setFactory call on this inflater; LayoutInflater accepts a factory just
        // once.
        mInflater.setFactory(mPackageLayoutFactory);
        mSkinFactory = new SkinFactory(mSkinPackageContext);
    }

    @Override
    public View getView(Context context, String name) {
        return getView(context, name, null);
    }

    @Override
    public View getView(Context context, String name, ViewGroup root) {
        boolean attachToRoot = root != null;
        return getView(context, name, root, attachToRoot);
    }

    @Override
    public View getView(Context context, String name, ViewGroup root, boolean attachToRoot) {
        View v;
        int resId = mResources.getIdentifier(name, "layout", mPackageName);
        if (resId != 0) {
            // The factory needs the caller's context during inflation to load custom view classes
            // and swap view contexts. It is cleared on both the success and the failure path, so
            // no activity context is held between calls.
            mPackageLayoutFactory.setmActivityContext(context);
            try {
                v = mInflater.inflate(resId, root, attachToRoot);
                mPackageLayoutFactory.setmActivityContext(null);
            } catch (Exception e) {
                mPackageLayoutFactory.setmActivityContext(null);
                String sErr = "mPackageName:" + mPackageName + " 加载view 出错View: " + name + "    错误信息：" + e.getMessage();
                // After the failure is reported with the skin package and layout name, the
                // same-named layout is inflated from the app with the caller's inflater.
                MobclickAgent.reportError(context, sErr);
                // 如果该View有异常的话,使用默认View
                resId = mAppResources.getIdentifier(name, "layout", mAppPackageName);
                LayoutInflater inflater = LayoutInflater.from(context);
                // SkinFactory is installed only when the caller's inflater has no factory, because
                // LayoutInflater rejects a second setFactory call.
                if (inflater.getFactory() == null) {
                    inflater.setFactory(mSkinFactory);
                }
                v = inflater.inflate(resId, root, attachToRoot);

            }

        } else {
            // A layout the skin lacks is taken from the app's own resources under the same name.
            resId = mAppResources.getIdentifier(name, "layout", mAppPackageName);
            LayoutInflater inflater = LayoutInflater.from(context);

            if (inflater.getFactory() == null) {
                inflater.setFactory(mSkinFactory);
            }

            v = inflater.inflate(resId, root, attachToRoot);
        }

        return v;
    }

    @Override
    public Drawable getDrawable(String name) {
        Drawable d = null;
        // 如果皮肤包没有这个id 直接返回null
        int resId = mResources.getIdentifier(name, "drawable", mPackageName);
        if (resId != 0) {
            try {
                // A load failure is reported through MobclickAgent, and d stays null, just as for
                // a missing name.
                d = mResources.getDrawable(resId);
            } catch (Exception e) {
                String sMsg = " 加载Drawable 出错 "
                        + "packageName:" + mPackageName + "; DrawableName:" + name +
                        "  错误信息:"
                        + e.getMessage();
                MobclickAgent.reportError(mSkinPackageContext, sMsg);

            }
        }
        return d;
    }

    @Override
    protected void changeFontSize(SkinManager.FontSize fontSize) {

        // The app context gets the app's own style for the size, kept in mThemeId for applyTheme;
        // sizes other than SMALL and LARGE use SmsTheme.
        mThemeId = R.style.SmsTheme;
        switch (fontSize) {
            case SMALL:
                mThemeId = R.style.SmsTheme_SmallFont;
                break;
            case LARGE:
                mThemeId = R.style.SmsTheme_LargeFont;
                break;
            default:
                // do nothing
        }

        appContext.setTheme(mThemeId);

        // The skin context gets the skin package's style of the same name, e.g. SmsTheme_LargeFont
        // for LARGE. It falls back to the skin's SmsTheme when the sized style is absent or the
        // size is neither SMALL nor LARGE.
        int resId = 0;
        switch (fontSize)
        {
            case SMALL:
                resId = mResources.getIdentifier("SmsTheme_SmallFont", "style", mPackageName);
                break;
            case LARGE:
                resId = mResources.getIdentifier("SmsTheme_LargeFont", "style", mPackageName);
                break;
            default:
                break;
        }

        if (resId == 0) {
            resId = mResources.getIdentifier("SmsTheme", "style", mPackageName);
        }
        mSkinPackageContext.setTheme(resId);
    }

    @Override
    public int getIdentifier(String name, String defType) {
        return mResources.getIdentifier(name, defType, mPackageName);
    }

    @Override
    protected void applyTheme(Context context) {
        context.setTheme(mThemeId);
    }

    @Override
    public void setTheme(String themeName) {

        // Only the skin context's theme changes, and only when the skin package has the style.
        // mThemeId, which applyTheme uses, is left as it is.
        int themeId = 0;

        themeId = getIdentifier(themeName, "style");
        if (themeId != 0) {
            mSkinPackageContext.setTheme(themeId);
        }
    }

    /**
     * 获取颜色
     */
    @Override
    public int getColor(String name) {
        int color = 0;
        // 如果皮肤包没有这个id 直接返回0
        int resId = mResources.getIdentifier(name, "color", mPackageName);
        if (resId != 0) {
            color = mResources.getColor(resId);
        }
        return color;
    }

    /**
     * 获取ColorStateList
     */
    @Override
    public ColorStateList getColorStateList(String name) {
        ColorStateList colors = null;
        int resId = mResources.getIdentifier(name, "color", mPackageName);
        if (resId != 0) {
            colors = mResources.getColorStateList(resId);
        }

        return colors;
    }
}
