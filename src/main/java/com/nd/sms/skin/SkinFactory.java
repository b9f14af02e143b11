/*
 * Builds each view for a LayoutInflater and then restyles it from the resources of a separate
 * theme package. onCreateView creates the view: bare tag names go through createView, which tries
 * the framework prefixes, and dotted names are created directly. It then passes the view to
 * applyTheme, which looks up each app resource named in the view's XML attributes by the same name
 * in the theme package and swaps in the theme's version when it exists. A style attribute is
 * mapped to a theme attribute of the same entry name, and the style it resolves to is applied by
 * applyStyle. mContext and mTypedValue hold per-call state that is reused across calls.
 */
package com.nd.sms.skin;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nd.sms.R;
import com.nd.util.Log;

/**
 * 主题工厂，用于转换View的样式到新的主题。
 */
public class SkinFactory implements LayoutInflater.Factory {
	private static final String TAG = "SkinFactory";
	private static final boolean DEBUG = false;

	/**
	 * Tried in this order for tag names without a dot, and the first prefix that yields a view
	 * wins; for example "TextView" resolves to android.widget.TextView before android.view is
	 * tried.
	 */
	public static final String[] VIEW_CLASS_PREFIXS = {
		"android.widget.", "android.view.", "android.webkit."
	};
	
	/**
	 * Scratch value reused by every resolveAttribute call in applyTheme; its contents are valid
	 * only right after that call.
	 */
	private TypedValue mTypedValue = new TypedValue();

	/**
	 * Replaced on every onCreateView call; applyTheme decodes the app-side resource ids through
	 * this context, so it must be set before applyTheme runs.
	 */
	private Context mContext;
	/**
	 * Theme package's context, resources and package name, used to find replacement resources by
	 * entry name and to resolve theme attributes.
	 */
	private Context mThemeContext;
	private Resources mThemeResources;
	private String mThemePackageName;
	
	/**
	 * 构造
	 * @param themeContext 主题的Context
	 */
	public SkinFactory(Context themeContext) {
		super();
		mThemeContext = themeContext;
		mThemeResources = themeContext.getResources();
		mThemePackageName = themeContext.getPackageName();
	}

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		// Stored before creation so that applyTheme reads the inflating context's resources, not
		// the theme's.
		mContext = context;
		View v = null;
		LayoutInflater inflater = LayoutInflater.from(context);
		try {
			// A name without a dot, such as "ListView", is a framework widget that needs a prefix;
			// a dotted name is already a full class name.
			if (-1 == name.indexOf(".")) {
				v = createView(inflater, name, attrs);
			}
			else {
				v = inflater.createView(name, null, attrs);
			}
			// Styling runs after construction, so the theme's values override whatever the
			// constructor took from attrs.
			applyTheme(v, attrs);
			return v;
		}
		catch (InflateException ex) {
			Log.e(TAG, "InflateException " + ex.getMessage());
		}
		catch (ClassNotFoundException ex) {
			Log.e(TAG, "ClassNotFoundException " + ex.getMessage());
		}
		// Returning null lets LayoutInflater create the view itself. Only the two caught
		// exceptions end up here; others, such as a Resources.NotFoundException from applyTheme,
		// propagate to the caller.
		return null;
	}
	
	/**
	 * Tries each prefix in turn and ignores a ClassNotFoundException from any single prefix. It
	 * throws only when no prefix produced a view, which lets onCreateView log the failure and fall
	 * back.
	 */
	public static View createView(LayoutInflater inflater, String name, AttributeSet attrs) throws ClassNotFoundException {
		View result = null;
		for (int i = 0; i < VIEW_CLASS_PREFIXS.length; i++) {
			try {
				result = inflater.createView(name, VIEW_CLASS_PREFIXS[i], attrs);
				if (result != null) {
					break;
				}
			}
			catch (ClassNotFoundException ex) {
			}
		}
		// Still null here means every prefix failed.
		if (result == null) {
			throw new ClassNotFoundException(name);
		}
		return result;
	}
	
	private void applyTheme(View v, AttributeSet attrs) {
		Resources res = mContext.getResources();

		// Id of the view's style="" attribute, or 0 when none is given.
		int resid = attrs.getStyleAttribute();

		if (resid != 0
			&& res.getResourcePackageName(resid).equals(
				"android") == false) {
	    	// The style's entry name is reused as an attr name in the theme package. For example,
	    	// @style/Title looks up the theme attr "Title", whose value in the theme names the
	    	// style to apply.
	    	String stylename = res.getResourceEntryName(resid);
	        int resintid = mThemeResources.getIdentifier(stylename, "attr", mThemePackageName);
	        if (resintid != 0) {
	        	// true follows references, so resourceId is the final style id; a false return
	        	// means the theme does not set the attribute.
	        	if (mThemeContext.getTheme().resolveAttribute(resintid, mTypedValue, true)
	        			&& mTypedValue.resourceId != 0) {
	        		applyStyle(v, mTypedValue.resourceId);
	        	}
	        }
		}

		// Handled after the style, so a matching explicit background replaces any background the
		// style just set.
		resid = attrs.getAttributeResourceValue(
			"http://schemas.android.com/apk/res/android", "background", 0);

		if (resid != 0
			&& res.getResourcePackageName(resid).equals(
				"android") == false) {
			String name = res.getResourceEntryName(resid);
			String type = res.getResourceTypeName(resid);
			int id = mThemeResources.getIdentifier(name, type, mThemePackageName);
			if (id != 0) {
				v.setBackgroundDrawable(mThemeResources.getDrawable(id));
			}
		}

		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			resid = attrs.getAttributeResourceValue(
				"http://schemas.android.com/apk/res/android", "drawableLeft", 0);

			if (resid != 0
				&& res.getResourcePackageName(resid).equals(
					"android") == false) {
				String name = res.getResourceEntryName(resid);
				String type = res.getResourceTypeName(resid);
				int id = mThemeResources.getIdentifier(name, type, mThemePackageName);
				if (id != 0) {
					Drawable d = mThemeResources.getDrawable(id);
					// Returned as left, top, right and bottom. The other three slots are passed
					// back unchanged, so only this side is replaced. Each side's block reads them
					// again, which keeps replacements made by earlier blocks.
					Drawable dd[] = tv.getCompoundDrawables();
					tv.setCompoundDrawablesWithIntrinsicBounds(d, dd[1], dd[2], dd[3]);
				}
			}
			
			resid = attrs.getAttributeResourceValue(
				"http://schemas.android.com/apk/res/android", "drawableTop", 0);

			if (resid != 0
				&& res.getResourcePackageName(resid).equals(
					"android") == false) {
				String name = res.getResourceEntryName(resid);
				String type = res.getResourceTypeName(resid);
				int id = mThemeResources.getIdentifier(name, type, mThemePackageName);
				if (id != 0) {
					Drawable d = mThemeResources.getDrawable(id);
					Drawable dd[] = tv.getCompoundDrawables();
					tv.setCompoundDrawablesWithIntrinsicBounds(dd[0], d, dd[2], dd[3]);
				}
			}
			
			resid = attrs.getAttributeResourceValue(
				"http://schemas.android.com/apk/res/android", "drawableRight", 0);

			if (resid != 0
				&& res.getResourcePackageName(resid).equals(
					"android") == false) {
				String name = res.getResourceEntryName(resid);
				String type = res.getResourceTypeName(resid);
				int id = mThemeResources.getIdentifier(name, type, mThemePackageName);
				if (id != 0) {
					Drawable d = mThemeResources.getDrawable(id);
					Drawable dd[] = tv.getCompoundDrawables();
					tv.setCompoundDrawablesWithIntrinsicBounds(dd[0], dd[1], d, dd[3]);
				}
			}
			
			resid = attrs.getAttributeResourceValue(
				"http://schemas.android.com/apk/res/android", "drawableBottom", 0);

			if (resid != 0
				&& res.getResourcePackageName(resid).equals(
					"android") == false) {
				String name = res.getResourceEntryName(resid);
				String type = res.getResourceTypeName(resid);
				int id = mThemeResources.getIdentifier(name, type, mThemePackageName);
				if (id != 0) {
					Drawable d = mThemeResources.getDrawable(id);
					Drawable dd[] = tv.getCompoundDrawables();
					tv.setCompoundDrawablesWithIntrinsicBounds(dd[0], dd[1], dd[2], d);
				}
			}
			
			resid = attrs.getAttributeResourceValue(
				"http://schemas.android.com/apk/res/android", "textColor", 0);

			if (resid != 0
				&& res.getResourcePackageName(resid).equals(
					"android") == false) {
				String name = res.getResourceEntryName(resid);
				// The text colour is always looked up as type "color", whatever type the original
				// resource had.
				int id = mThemeResources.getIdentifier(name, "color", mThemePackageName);
				if (id != 0) {
					ColorStateList list = mThemeResources.getColorStateList(id);
					if (list != null) {
						tv.setTextColor(list);
					}
				}
			}
			
		}
		else if (v instanceof ImageView) {
			ImageView iv = (ImageView) v;

			resid = attrs.getAttributeResourceValue(
				"http://schemas.android.com/apk/res/android", "src", 0);

			if (resid != 0
				&& res.getResourcePackageName(resid).equals(
					"android") == false) {
				String name = res.getResourceEntryName(resid);
				// The image source is always looked up as type "drawable".
				int id = mThemeResources.getIdentifier(name, "drawable", mThemePackageName);
				if (id != 0) {
					Drawable d = mThemeResources.getDrawable(id);
					iv.setImageDrawable(d);
				}
			}
		}
		else if (v instanceof AbsListView) {
			AbsListView lv = (AbsListView) v;

			resid = attrs.getAttributeResourceValue(
				"http://schemas.android.com/apk/res/android", "listSelector", 0);

			if (resid != 0
				&& res.getResourcePackageName(resid).equals(
					"android") == false) {
				String name = res.getResourceEntryName(resid);
				String type = res.getResourceTypeName(resid);
				int id = mThemeResources.getIdentifier(name, type, mThemePackageName);
				if (id != 0) {
					lv.setSelector(mThemeResources.getDrawable(id));
				}
			}

			if (v instanceof ListView) {
				ListView lv1 = (ListView) v;

				resid = attrs.getAttributeResourceValue(
					"http://schemas.android.com/apk/res/android", "divider", 0);

				if (resid != 0
					&& res.getResourcePackageName(resid).equals(
						"android") == false) {
					String name = res.getResourceEntryName(resid);
					String type = res.getResourceTypeName(resid);
					int id = mThemeResources.getIdentifier(name, type, mThemePackageName);
					if (id != 0) {
						lv1.setDivider(mThemeResources.getDrawable(id));
					}
				}
			}
			
			if (v instanceof ExpandableListView) {
				ExpandableListView elv = (ExpandableListView) v;

				resid = attrs.getAttributeResourceValue(
					"http://schemas.android.com/apk/res/android", "childDivider", 0);

				if (resid != 0
					&& res.getResourcePackageName(resid).equals(
						"android") == false) {
					String name = res.getResourceEntryName(resid);
					String type = res.getResourceTypeName(resid);
					int id = mThemeResources.getIdentifier(name, type, mThemePackageName);
					if (id != 0) {
						elv.setChildDivider(mThemeResources.getDrawable(id));
					}
				}
			}

		}
		else if (v instanceof ProgressBar) {
			ProgressBar pb = (ProgressBar) v;

			resid = attrs.getAttributeResourceValue(
				"http://schemas.android.com/apk/res/android", "progressDrawable", 0);
			
			if (resid != 0
				&& res.getResourcePackageName(resid).equals(
					"android") == false) {
				String name = res.getResourceEntryName(resid);
				String type = res.getResourceTypeName(resid);
				int id = mThemeResources.getIdentifier(name, type, mThemePackageName);
				if (id != 0) {
					pb.setProgressDrawable(mThemeResources.getDrawable(id));
				}
			}
		}

		return;
	}
	
	/**
	 * Reads the resolved theme style through R.styleable.ThemeStyle. The numeric arguments are
	 * positions in that styleable array and must follow its declared order. Each value is applied
	 * only when present: null or the -1 default means the style does not set it.
	 */
	private void applyStyle(View v, int resid) {
		TypedArray ta =
			mThemeContext.obtainStyledAttributes(resid, R.styleable.ThemeStyle);

        Drawable bg = ta.getDrawable(5);
        if (bg != null) {
        	v.setBackgroundDrawable(bg);
        }

        // Already converted to pixels, which is why it is applied with COMPLEX_UNIT_PX rather than
        // as sp.
        int textSize = ta.getDimensionPixelSize(1, -1);
        if (textSize != -1 && v instanceof TextView) {
        	((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }

        ColorStateList textColor = ta.getColorStateList(2);
        if (textColor != null && v instanceof TextView) {
        	((TextView) v).setTextColor(textColor);
        }

		// Text and hint colour apply only to TextView and its subclasses.
		if (v instanceof TextView) {
			CharSequence text = ta.getText(15);
			if(text!= null){
				((TextView)v).setText(text);
			}
			
			//设置提示文本颜色
			ColorStateList textColorHint = ta.getColorStateList(4);
			if(textColorHint != null){
				((TextView)v).setHintTextColor(textColorHint);
			}
		}
        else if (v instanceof AbsListView) {
        	AbsListView lv = (AbsListView) v;

            Drawable selector = ta.getDrawable(11);
            if(selector!=null){
            	lv.setSelector(selector);
            }
            
            if(v instanceof ListView){
                Drawable d = ta.getDrawable(14);
                if(d!=null){
                	((ListView)v).setDivider(d);
                }
            }
        }else if (v instanceof ImageView) {
        	ImageView iv = (ImageView) v;

        	  Drawable drawable = ta.getDrawable(13);
              if(drawable != null){
              	iv.setImageDrawable(drawable);
              }
        }
		
		// A non-negative all-sides padding overrides the per-side values; otherwise each side is
		// read on its own, with -1 meaning unset. If at least one side is set, unset sides keep
		// the view's current padding. For example, with only the top set to 8px the call becomes
		// setPadding(currentLeft, 8, currentRight, currentBottom). If no side is set, padding is
		// left alone.
		int padding = ta.getDimensionPixelOffset(6, -1);
		int paddingTop = padding >= 0 ? padding : (
			ta.getDimensionPixelOffset(8, -1));
		int paddingLeft = padding >= 0 ? padding : (
			ta.getDimensionPixelOffset(7, -1));
		int paddingRight = padding >= 0 ? padding : (
			ta.getDimensionPixelOffset(9, -1));
		int paddingBottom = padding >= 0 ? padding : (
			ta.getDimensionPixelOffset(10, -1));
		if (paddingTop >= 0 || paddingLeft >= 0 ||
				paddingRight >= 0 || paddingBottom >= 0) {
			if (paddingTop < 0) {
				paddingTop = v.getPaddingTop();
			}
			if (paddingLeft < 0) {
				paddingLeft = v.getPaddingLeft();
			}
			if (paddingRight < 0) {
				paddingRight = v.getPaddingRight();
			}
			if (paddingBottom < 0) {
				paddingBottom = v.getPaddingBottom();
			}
			v.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		}

		// Recycled after the last read; ta must not be used after this.
		ta.recycle();
	}

}
