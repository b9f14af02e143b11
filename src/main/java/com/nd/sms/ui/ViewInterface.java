/*
 * Contract for a UI component that can be reset, shown or hidden, and measured.
 */
package com.nd.sms.ui;

public interface ViewInterface {

    public void reset();
    public void setVisibility(boolean visible);
    public int getWidth();
    public int getHeight();

}
