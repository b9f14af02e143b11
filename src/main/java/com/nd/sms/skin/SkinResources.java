/*
 * Base type for a skin's resource source. It holds the app context and the skin, and declares
 * name-based lookups for drawables, colours, layouts and identifiers. It also declares the theme
 * and font-size hooks that SkinManager calls on whichever implementation it chose for the skin's
 * type.
 */
package com.nd.sms.skin;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

public abstract class SkinResources {
	protected Context appContext;
	protected Skin skin;

	public SkinResources(Context context, Skin skin) {
		appContext = context;
		this.skin = skin;
	}
	
	public Skin getSkin() {
		return skin;
	}
	
	/**
	 * Delegates to the stored skin, which must be non-null.
	 */
	public int getSkinType() {
		return skin.getType();
	}
	
	public abstract void setTheme(String theme);
	public abstract int getIdentifier(String res, String type);
	public abstract Drawable getDrawable(String res);
	public abstract View getView(Context context, String res);
	public abstract View getView(Context context, String res, ViewGroup root);
	public abstract View getView(Context context, String res, ViewGroup root, boolean attachToRoot);
	public abstract int getColor(String res);
	public abstract ColorStateList getColorStateList(String res);
	/**
	 * Called by SkinManager.applyTheme for every scope other than 1.
	 */
	protected abstract void applyTheme(Context context);

	protected abstract void changeFontSize(SkinManager.FontSize fontSize);
}
