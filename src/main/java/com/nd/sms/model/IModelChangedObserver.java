/*
 * Callback handed a changed Model plus a dataChanged flag.
 */
package com.nd.sms.model;

public interface IModelChangedObserver {
    void onModelChanged(Model model, boolean dataChanged);
}
