package com.nd.sms.ui;

import android.content.Context;

import com.nd.sms.model.Model;
import com.nd.util.Log;

import java.lang.reflect.Constructor;

/**
 * Creates a presenter of this package by its simple class name.
 */
public class PresenterFactory {
    private static final String TAG = "PresenterFactory";
    private static final String PRESENTER_PACKAGE = "com.nd.sms.ui.";

    /**
     * Null when the class doesn't exist or can't be made with (Context, ViewInterface, Model).
     */
    public static Presenter getPresenter(String className, Context context,
            ViewInterface view, Model model) {
        try {
            if (className.indexOf(".") == -1) {
                className = PRESENTER_PACKAGE + className;
            }
            Class<?> c = Class.forName(className);
            Constructor<?> constructor = c.getConstructor(
                    Context.class, ViewInterface.class, Model.class);
            return (Presenter) constructor.newInstance(context, view, model);
        } catch (Exception e) {
            Log.e(TAG, "Type not found: " + className, e);
        }
        return null;
    }
}
