/*
 * Sets an Activity's layout through the skin chosen by skinID, falling back to the app's own
 * layout. Skin type 2 asks the skin resources for a ready View, and type 1 looks up a layout id in
 * the skin's resources. Any other type, or a failed skin lookup, resolves the name in the
 * activity's own package. The int-id overloads skip the skin when its type is 0; otherwise they
 * turn the id into its entry name and call the name-based versions.
 */
package com.nd.sms.skin;

import android.app.Activity;
import android.view.View;

import com.nd.util.Log;

/**
 * 为 Activity 创建 View
 */
public class ThemeActivityImpl {
	private final static String TAG = "ThemeActivityImpl";

	public static void setContentView(Activity activity, String layoutName,
			int skinID) {
		SkinResources skinRes = SkinManager.getInstance().getSkinResources(
				skinID);

		// 主题时
		int skinType = skinRes.getSkinType();

		// 1. 包类型
		if (skinType == 2) {
			// A null view falls through to the default lookup; because skinType is 2, the type-1
			// branch below is skipped.
			View view = skinRes.getView(activity, layoutName);

			if (null != view) {
				activity.setContentView(view);
				return;
			}
		}

		// 2. 其他APK中的
		if (skinType == 1) {
			int id = skinRes.getIdentifier(layoutName, "layout");
			// An id of 0 is treated as not found and falls through to the app's own resources.
			if (0 != id) {
				activity.getWindow().setContentView(id);
				return;
			}
		}
		// 3. 默认
		int id = activity.getResources().getIdentifier(layoutName, "layout",
				activity.getPackageName());

		// The layout is in neither the skin nor the app, so the error is only logged and the
		// content view stays unchanged.
		if (0 == id) {
			Log.e(TAG, layoutName + " layout not found.");
		} else {
			activity.getWindow().setContentView(id);
		}
	}

	public static void setContentView(Activity activity, int resID, int skinID) {
		SkinResources skinRes = SkinManager.getInstance().getSkinResources(
				skinID);

		// 默认主题时
		if (skinRes.getSkinType() == 0) {
			activity.getWindow().setContentView(resID);
			return;
		}

		// The entry name drops package and type, e.g. R.layout.main gives "main", so the
		// name-based lookup can search the skin.
		String resName = activity.getResources().getResourceEntryName(resID);

		setContentView(activity, resName, skinID);
	}

	public static View inflate(Activity activity, String layoutName, int skinID) {

		SkinManager skinMgr = SkinManager.getInstance();
		SkinResources skinRes = skinMgr.getSkinResources(skinID);
		// Unlike setContentView, the skin type is not checked here: any non-null View from the
		// skin wins.
		View view = skinRes.getView(activity, layoutName);
		if (null != view)
			return view;

		int id = activity.getResources().getIdentifier(layoutName, "layout",
				activity.getPackageName());

		if (0 == id) {
			Log.e(TAG, layoutName + " layout not found.");
			// Callers must handle null when neither the skin nor the app has the layout.
			return null;
		}

		return activity.getLayoutInflater().inflate(id, null);
	}

	public static View inflate(Activity activity, int resID, int skinID) {
		SkinResources skinRes = SkinManager.getInstance().getSkinResources(
				skinID);

		// 默认主题时
		if (skinRes.getSkinType() == 0) {
			return activity.getLayoutInflater().inflate(resID, null);
		}

		return inflate(activity, activity.getResources().getResourceEntryName(
				resID), skinID);
	}

}
