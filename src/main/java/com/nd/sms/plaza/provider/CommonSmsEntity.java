/*
 * Plain holder for one stock message's fields, passed to CommonSms.add.
 */
package com.nd.sms.plaza.provider;

public class CommonSmsEntity
{
    public int id;
    public String body;
    public int useTimes;
    public String lastUseDate;

}
