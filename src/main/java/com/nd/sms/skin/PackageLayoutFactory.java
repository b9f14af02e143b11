/*
 * Creates views for a LayoutInflater working on a skin package, then points each created view at
 * the activity context. Class names that start with the app's package are loaded through the
 * activity context's class loader with a cached (Context, AttributeSet) constructor; other names
 * are built by SkinFactory or the inflater. The caller sets the activity context before inflating
 * and clears it afterwards, because custom view loading and the context swap both read it.
 */
package com.nd.sms.skin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.nd.sms.SmsApp;
import com.nd.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.HashMap;

public class PackageLayoutFactory implements LayoutInflater.Factory {
    private final static String TAG = "PackageLayoutFactory";
    /**
     * Cache of custom view constructors, keyed by class name.
     */
    private final static HashMap<String, Constructor> sConstructorMap = new HashMap<String, Constructor>();

    /**
     * Class name prefix (the application package) that marks custom views.
     */
    private static String sCustomViewPrefix;

    private Context mActivityContext; // context for activity

    private static final Class[] mConstructorSignature = new Class[]{
            Context.class, AttributeSet.class};
    private final Object[] mConstructorArgs = new Object[2];

    /**
     * 
     * @return 返回当前Activity的context
     */
    public Context getmActivityContext() {
        return mActivityContext;
    }

    /**
     * 构造函数。
     */
    public PackageLayoutFactory() {
        // This field is static and overwritten by each construction, so all instances share one
        // prefix.
        sCustomViewPrefix = SmsApp.getApplication().getPackageName();
    }

    /**
     * 设置当前Activity的context。
     * 
     * @param mActivityContext
     */
    public void setmActivityContext(Context mActivityContext) {
        this.mActivityContext = mActivityContext;
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        View view = null;
        if (name.startsWith(sCustomViewPrefix)) {
            Log.v(TAG, name + " create view");
            view = createCustomView(name, context, attrs);
        } else {

            final LayoutInflater inflater = LayoutInflater.from(context);

            try {
                // Names without a dot, such as TextView, go to SkinFactory; dotted names go to
                // createView with no prefix.
                if (-1 == name.indexOf(".")) {
                    view = SkinFactory.createView(inflater, name, attrs);
                } else {
                    view = inflater.createView(name, null, attrs);
                }
            } catch (ClassNotFoundException e) {
                Log.e(TAG, "class not found," + name);
            }
        }
        // replace the context
        if (view != null) {
            replaceContext(view);
        }

        // A null result makes LayoutInflater fall back to its own view creation.
        return view;
    }

    /**
     * 创建确认的扩展控件。
     * 
     * @param name
     * 
     * @param context
     * @param attrs
     * @return 返回构建后的view
     */
    private View createCustomView(String name, Context context, AttributeSet attrs) {
        // The static cache is keyed only by class name, so the first constructor found serves
        // later inflations in all instances.
        Constructor constructor = sConstructorMap.get(name);

        try {
            if (constructor == null) {
                // Needs mActivityContext when the class is not yet cached. A null context throws
                // here, and the generic catch turns that into a null result.
                final Class<?> clazz = mActivityContext.getClassLoader().loadClass(name);
                constructor = clazz.getConstructor(mConstructorSignature);

                sConstructorMap.put(name, constructor);
            }
            // One argument array per instance is reused and overwritten on each call.
            Object[] args = mConstructorArgs;
            args[0] = context;
            args[1] = attrs;
            return (View) constructor.newInstance(args);

        } catch (NoSuchMethodException e) {
            Log.e(TAG,
                    attrs.getPositionDescription() + ": Error inflating class " + name);
        } catch (ClassNotFoundException e) {

            Log.e(TAG, "class not found," + name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void replaceContext(View v) {
        Context context = mActivityContext;
        try {
            if (context != null) {

                Class clazz = v.getClass();
                // Walks up to View itself, because getDeclaredField only sees fields declared by
                // that exact class and not inherited ones.
                while (clazz != View.class) {
                    clazz = clazz.getSuperclass();
                }

                // Overwrites View's private mContext so that the view's getContext() returns the
                // activity context instead of the inflating one, such as the skin package context.
                final Field mContextField = clazz.getDeclaredField("mContext");
                mContextField.setAccessible(true);
                mContextField.set(v, mActivityContext);
                mContextField.setAccessible(false);
            }
        } catch (Exception e) {
            Log.e(TAG, "replaceContext " + e.getMessage());
        }
    }

}
