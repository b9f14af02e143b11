/*
 * Resources subclass that, for one skin scope, serves drawables, colors and color state lists from
 * the active skin by resource entry name, and falls back to its own packaged resources.
 * getResources keeps one instance per scope in a shared map and builds it under a lock on first
 * request. Each lookup asks SkinManager for the scope's current skin at call time, so a skin
 * switch takes effect without a new instance.
 */
package com.nd.sms.res;

import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.nd.sms.skin.SkinManager;

import java.util.HashMap;

/**
 * 资源解析类
 */
public class SmsResources extends Resources {

    /**
     * Keyed by skin scope; once an entry exists, later getResources calls for that scope return it
     * and their other arguments are not used.
     */
    private static HashMap<Integer, SmsResources> sInstances = new HashMap<Integer, SmsResources>();
    private Resources mParent;
    private int mSkinScope;

    public static SmsResources getResources(Resources parent, AssetManager assets, DisplayMetrics metrics,
            Configuration configuration, int skinScope) {
        SmsResources resources;
        synchronized (sInstances) {
            resources = sInstances.get(skinScope);
            if (resources == null) {
                resources = new SmsResources(parent, assets, metrics, configuration,
                        skinScope);
                sInstances.put(skinScope, resources);
            }
        }
        return resources;
    }

    private SmsResources(Resources parent, AssetManager assets, DisplayMetrics metrics,
            Configuration configuration, int skinScope) {
        super(assets, metrics, configuration);
        mParent = parent;
        mSkinScope = skinScope;
    }

    @Override
    public Drawable getDrawable(int id) throws NotFoundException {
        SkinManager sm = SkinManager.getInstance();
        Drawable drawable;
        // type 0 is the built-in default skin
        if (sm.getSkin(mSkinScope).getType() == 0) {
            drawable = super.getDrawable(id);
        } else {
            // The skin is searched by the entry name of id rather than the numeric id; a null
            // result falls back to the packaged drawable.
            String name = getResourceEntryName(id);
            drawable = sm.getSkinResources(mSkinScope).getDrawable(name);
            if (drawable == null)
                drawable = super.getDrawable(id);
        }
        return drawable;
    }

    @Override
    public int getColor(int id) throws NotFoundException {
        SkinManager sm = SkinManager.getInstance();
        int color;
        if (sm.getSkin(mSkinScope).getType() == 0) {
            color = super.getColor(id);
        } else {
            String name = getResourceEntryName(id);
            color = sm.getSkinResources(mSkinScope).getColor(name);
            // A skin color of 0 counts as missing, so 0x00000000 from the skin yields
            // super.getColor(id) instead.
            if (color == 0)
                color = super.getColor(id);
        }
        return color;
    }

    @Override
    public ColorStateList getColorStateList(int id) throws NotFoundException {
        SkinManager sm = SkinManager.getInstance();
        ColorStateList list;
        if (sm.getSkin(mSkinScope).getType() == 0) {
            list = super.getColorStateList(id);
        } else {
            String name = getResourceEntryName(id);
            list = sm.getSkinResources(mSkinScope).getColorStateList(name);
            if (list == null)
                list = super.getColorStateList(id);
        }
        return list;
    }

    @Override
    public Configuration getConfiguration() {
        // Configuration comes from the parent Resources, not from the one passed at construction.
        return mParent.getConfiguration();
    }
}
