/*
 * Displays the advanced preference screen, passing its layout to the base activity by name.
 */
package com.nd.sms.activity;

import android.os.Bundle;

public class PreferenceAdvancedSetting extends ThemeBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView("tab_preference_advanced");
    }

}
