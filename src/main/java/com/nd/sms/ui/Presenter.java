/*
 * Base class for code that puts a Model into a ViewInterface. Subclasses implement present and, as
 * model observers, decide how to react to changes.
 */
package com.nd.sms.ui;

import android.content.Context;

import com.nd.sms.model.IModelChangedObserver;
import com.nd.sms.model.Model;

/**
 * Shows a model (an MMS slideshow) in a view.
 */
public abstract class Presenter implements IModelChangedObserver {
    protected final Context mContext;
    protected ViewInterface mView;
    protected Model mModel;

    public Presenter(Context context, ViewInterface view, Model model) {
        mContext = context;
        mView = view;
        mModel = model;
    }

    public abstract void present();
}
