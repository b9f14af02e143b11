package com.nd.sms.database;

/**
 * (用户使用情况上传明细表结构)
 */
public class WSUserOptionItemDataTable {
}
