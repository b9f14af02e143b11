/*
 * Static switches that store a configuration type in GlobalUserInfo.configType: 1, 2 or 3, one
 * value per method.
 */
package com.nd.sync.android.manager;

import com.nd.sync.android.util.oauth.GlobalUserInfo;

public class NdPimSyncronizer {
    public static void setTypeIn()
    {
        GlobalUserInfo.configType = 1;
    }
    public static void setTypeSIMULATE()
    {
        GlobalUserInfo.configType = 2;
    }
    public static void setTypeOut()
    {
        GlobalUserInfo.configType = 3;
    }
}
