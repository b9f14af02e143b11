/*
 * Process-wide holder of the selected skin for two scopes: scope 0, and scope 1, which uses the
 * "SmsPopup" theme. init must run before getInstance returns non-null. It reads the saved type,
 * name and font size from shared preferences and builds a SkinResources for each scope. The skin
 * type picks the implementation (0 own, 1 built-in, 2 installed package), falling back to
 * OwnSkinResources when a factory returns null. setSkin swaps the skin, persists it and notifies
 * the static listener list. The class also lists built-in, installed and database skins, and
 * starts the uninstall of package skins.
 */
package com.nd.sms.skin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.nd.sms.R;
import com.nd.sms.database.SkinDataTable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SkinManager {
	private static final String TAG = "SkinManager";

	// 皮肤包的ID前缀
	public static final String PREFIX_SKIN_PACKAGENAME = "com.nd.sms.style.";
	public static final String PREFIX_SMSPOPUP_SKIN_PACKAGENAME = "com.nd.sms.style.smspopup.";
	
	/**
	 * 主题切换回调的接口。
	 */
	public static interface ThemeChangeListener {
		public void onThemeChange(Skin oldSkin, Skin newSkin);
	}
	
	private static SkinManager mInstance = null;
	/**
	 * Static and shared by all instances; every access synchronizes on the list itself.
	 */
	private static List<ThemeChangeListener> themeChangeListeners = new ArrayList<ThemeChangeListener>();

	private Context mContext;
	private SharedPreferences mPrefs;
	private Skin mSkin;
	private Skin mSmsPopupSkin;
	private FontSize mFonSize;
	private SkinResources mSkinResources;
	private SkinResources mSmsPopupSkinResources;

	private static final String SKIN_PREFERENCES = "skin_preferences";
	private static final String PREF_KEY_SKIN_TYPE = "pref_key_skin_type";
	private static final String PREF_KEY_SKIN_NAME = "pref_key_skin_name";
	private static final String PREF_KEY_SMS_POPUP_TYPE = "pref_key_sms_popup_type";
	private static final String PREF_KEY_SMS_POPUP_NAME = "pref_key_sms_popup_name";
	private static final String PREF_KEY_FONT_SIZE = "pref_key_font_size";
	
	public static enum FontSize {
		SMALL, MIDDLE, LARGE,
	}
	
	
	/**
	 * The same listener can be added twice and is then notified twice per change.
	 */
	public static void addThemeChanagedListener(ThemeChangeListener customThemeChangeListener) {
		synchronized (themeChangeListeners) {
			themeChangeListeners.add(customThemeChangeListener);
		}
	}

	public static void removeThemeChangedListener(ThemeChangeListener customThemeChangeListener) {
		synchronized (themeChangeListeners) {
			themeChangeListeners.remove(customThemeChangeListener);
		}
	}

	/**
	 * Null until init has run.
	 */
	public static SkinManager getInstance() {
		return mInstance;
	}

	public static void init(Context context) {
		// Stores the application context, so the singleton does not keep the caller's context.
		mInstance = new SkinManager(context.getApplicationContext());
		mInstance.loadSkin(context);
	}

	public SkinManager(Context context) {
		mContext = context;
		mPrefs = mContext.getSharedPreferences(SKIN_PREFERENCES, Context.MODE_PRIVATE);
	}

	private void loadSkin(Context context) {
		int type = mPrefs.getInt(PREF_KEY_SKIN_TYPE, 0);
		String name = mPrefs.getString(PREF_KEY_SKIN_NAME, "");
		// Must be loaded before applySkin, which passes it to changeFontSize. Defaults to MIDDLE
		// when unset; valueOf throws IllegalArgumentException for an unrecognised stored string.
		mFonSize = FontSize.valueOf(mPrefs.getString(PREF_KEY_FONT_SIZE, "MIDDLE"));
		mSkin = new Skin(name, type, 0);
		applySkin();
		
		type = mPrefs.getInt(PREF_KEY_SMS_POPUP_TYPE, 0);
		name = mPrefs.getString(PREF_KEY_SMS_POPUP_NAME, "");
		mSmsPopupSkin = new Skin(name, type, 1);
		applySmsPopupSkin();
	}

	private void saveSkin() {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putInt(PREF_KEY_SKIN_TYPE, mSkin.getType());
		editor.putString(PREF_KEY_SKIN_NAME, mSkin.getName());
		editor.commit();
	}
	
	private void saveSmsPopupSkin() {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putInt(PREF_KEY_SMS_POPUP_TYPE, mSmsPopupSkin.getType());
		editor.putString(PREF_KEY_SMS_POPUP_NAME, mSmsPopupSkin.getName());
		editor.commit();
	}

	/**
	 * Does nothing for null or for a skin equal to the current one of its scope. Resources are
	 * rebuilt before the choice is saved and listeners run. A scope other than 0 or 1 stores
	 * nothing but still notifies listeners.
	 */
	public void setSkin(Skin skin) {
		if (skin != null) {
			Skin oldSkin = getSkin(skin.getScope());
			if (!skin.equals(oldSkin)) {
				switch (skin.getScope()) {
					case 0:
						mSkin = skin;
						applySkin();
						saveSkin();
						break;

					case 1:
						mSmsPopupSkin = skin;
						applySmsPopupSkin();
						saveSmsPopupSkin();
						break;
				}
				
				synchronized (themeChangeListeners) {
					for (ThemeChangeListener customThemeChangeListener
						: themeChangeListeners) {
						// Listeners run on the caller's thread while the list lock is held.
						customThemeChangeListener.onThemeChange(oldSkin, skin);
					}
				}
			}
		}
	}

	/**
	 * Any scope other than 0 returns the popup skin, while getSkinResources(int) instead treats
	 * only 1 as the popup scope.
	 */
	public Skin getSkin(int scope) {
		return scope == 0 ? mSkin : mSmsPopupSkin;
	}

	/**
	 * For a type outside 0–2 the switch assigns nothing, so the previous mSkinResources is kept
	 * and receives the font size.
	 */
	private void applySkin() {
		if (mSkin != null) {
			switch (mSkin.getType()) {
				case 0:
					mSkinResources = new OwnSkinResources(mContext, mSkin);
					break;
	
				case 1:
					mSkinResources = BuiltinSkinResources.newBuiltinSkinResources(
						mContext, mSkin);
					if (mSkinResources == null) {
						mSkinResources = new OwnSkinResources(mContext, mSkin);
					}
					break;
	
				case 2:
					mSkinResources = PackageSkinResources.newPackageSkinResources(
						mContext, mSkin);
					if (mSkinResources == null) {
						mSkinResources = new OwnSkinResources(mContext, mSkin);
					}
					break;
			}
			
			// Font size is applied only to the scope-0 resources; the popup scope gets
			// setTheme("SmsPopup") instead.
			mSkinResources.changeFontSize(mFonSize);
		}
	}
	
	private void applySmsPopupSkin() {
		if (mSmsPopupSkin != null) {
			switch (mSmsPopupSkin.getType()) {
				case 0:
					mSmsPopupSkinResources = new OwnSkinResources(mContext, mSmsPopupSkin);
					break;
	
				case 1:
					mSmsPopupSkinResources = BuiltinSkinResources.newBuiltinSkinResources(
						mContext, mSmsPopupSkin);
					if (mSmsPopupSkinResources == null) {
						mSmsPopupSkinResources = new OwnSkinResources(mContext, mSmsPopupSkin);
					}
					break;
	
				case 2:
					mSmsPopupSkinResources = PackageSkinResources.newPackageSkinResources(
						mContext, mSmsPopupSkin);
					if (mSmsPopupSkinResources == null) {
						mSmsPopupSkinResources = new OwnSkinResources(mContext, mSmsPopupSkin);
					}
					break;
			}
			
			mSmsPopupSkinResources.setTheme("SmsPopup");
		}
	}
	
	/**
	 * Persisted before being applied, and pushed only to the scope-0 resources; mSkinResources
	 * must already exist, so init must have run.
	 */
	public void setFontSize(FontSize fontSize) {
		if (mFonSize != fontSize) {
			mFonSize = fontSize;
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putString(PREF_KEY_FONT_SIZE, mFonSize.name());
			editor.commit();
			mSkinResources.changeFontSize(mFonSize);
		}
	}
	
	public FontSize getFontSize() {
		return mFonSize;
	}
	
	public SkinResources getSkinResources() {
		return mSkinResources;
	}
	
	public SkinResources getSkinResources(int scope) {
		return scope == 1 ? mSmsPopupSkinResources : mSkinResources;
	}
	
	public SkinResources getSmsPopupSkinResources() {
		return mSmsPopupSkinResources;
	}
	
	/**
	 * Scope -1 returns every built-in skin, and a missing scope attribute counts as 0. Each Skin
	 * gets the requested scope, not the XML attribute, so with -1 each one carries -1. On a parse
	 * error the skins collected so far are returned.
	 */
	public List<Skin> getBuiltinSkins(int scope) {
		List<Skin> list = new ArrayList<Skin>();
		int eventType;
		Resources res = mContext.getResources();
		XmlResourceParser xml = res.getXml(R.xml.builtin_skins);
		try {
			eventType = xml.next();
		    while (eventType != XmlPullParser.END_DOCUMENT) {
		    	if (eventType == XmlPullParser.START_TAG && xml.getName().equals("skin")) {
		    		if (scope == -1 || scope == xml.getAttributeIntValue(null, "scope", 0)) {
		    			String name = xml.getAttributeValue(null, "name");
		    			int type = xml.getAttributeIntValue(null, "type", 0);
		    			String displayname = xml.getAttributeValue(null, "displayName");
	    				list.add(new Skin(0, name, type, displayname, "1.0", scope));
		    		}
		    	}
		        eventType = xml.next();
		    }
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		xml.close();
		return list;
	}
	
	/**
	 * Every match is a package skin (type 2). The label stays "null, error" when loadLabel throws.
	 */
	public List<Skin> getInstalledSkins() {
		List<Skin> list = new ArrayList<Skin>();
		PackageManager pm = mContext.getPackageManager();
		List<PackageInfo> packages = pm.getInstalledPackages(0);
		for (PackageInfo pkgInfo : packages) {
			String name = pkgInfo.packageName;
			if (name.startsWith(PREFIX_SKIN_PACKAGENAME)) {
				ApplicationInfo appInfo = pkgInfo.applicationInfo;
				String displayname = "null, error";
				try {
					displayname = appInfo.loadLabel(pm).toString();
				} catch (Exception e) {
				}
				String version = pkgInfo.versionName;
				// Scope
				int scope = name.startsWith(PREFIX_SMSPOPUP_SKIN_PACKAGENAME) ?
					1 : 0;
				list.add(new Skin(0, name, 2, displayname, version, scope));
			}
		}
		return list;
	}
	
	/**
	 * Built-in skins first, followed by the entries stored in the skin database table.
	 */
	public List<Skin> getAllSkins(int scope) {
		List<Skin> skin_list = getBuiltinSkins(scope);
        SkinDataTable dt = new SkinDataTable(mContext);
        skin_list.addAll(dt.getAllSkins(scope));
        return skin_list;
	}
	
	/**
	 * Unlike applySkin, there is no OwnSkinResources fallback here. The result is null when the
	 * factory returns null or the type is unknown, and the drawable name is "preview" for scope 0
	 * and "popup_preview" otherwise.
	 */
	public Drawable getPreviewDrawable(Skin skin) {
		Drawable drawable = null;
		if (skin != null) {
			SkinResources res = null;
			switch (skin.getType()) {
				case 0:
					res = new OwnSkinResources(mContext, skin);
					break;
	
				case 1:
					res = BuiltinSkinResources.newBuiltinSkinResources(mContext, skin);
					break;
	
				case 2:
					res = PackageSkinResources.newPackageSkinResources(mContext, skin);
					break;
			}
			if (res != null) {
				drawable = res.getDrawable(skin.getScope()
					== 0 ? "preview" : "popup_preview");
			}
		}
		return drawable;
	}
	
	/**
	 * Only package skins (type 2) are handled; it starts the system uninstall activity for that
	 * package name.
	 */
	public void removeSkin(Context context, Skin skin) {
		if (skin != null && skin.getType() == 2) {
			String string = "package:" + skin.getName();
			Uri packageURI = Uri.parse(string);
			Intent intent = new Intent(Intent.ACTION_DELETE, packageURI);
			context.startActivity(intent);
		}
		return;
	}

	/**
	 * Scope 1 always uses the fixed SmsPopup style; any other scope delegates to the current
	 * scope-0 resources, which requires init to have run.
	 */
	public static void applyTheme(Context context, int scope) {
		if (scope == 1) {
			context.setTheme(R.style.SmsPopup);
		}
		else {
			SkinManager.getInstance().mSkinResources.applyTheme(context);
		}
	}
}
