/*
 * Holds the parameters of a feedback request. The six-argument constructor fills them from its
 * arguments, string resources and TelephonyManager, then signs them with an MD5 digest. The rest
 * are plain accessors. sign is computed once from the field values at construction, and setSign is
 * the only setter that changes it.
 */
package com.nd.sms.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.nd.sms.R;
import com.nd.util.Md5;

/**
 * 反馈参数类
 */
public class FeedBackModel {

	private String account;
	private String itemcode;
	private String usercontact;
	private String bugcontent;
	private String phoneversion;
	private String softversion;
	private String imsi;
	private String imei;
	private String sign;
	private int pt;
	private String format;
	private Context ctx;

	/**
	 * Leaves every field null and pt at 0, and computes no signature.
	 */
	public FeedBackModel() {

	}

	/**
	 * 
	 * @param ctx
	 *            : 上下文对象
	 * @param account
	 *            : 账号
	 * @param phoneversion
	 *            : 手机型号
	 * @param softversion
	 *            : 软件版本
	 * @param usercontact
	 *            : 用户联系方式
	 * @param bugcontent
	 *            : bug内容
	 */
	public FeedBackModel(Context ctx, String account, String phoneversion,
			String softversion, String usercontact, String bugcontent) {
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		this.itemcode = ctx.getResources().getString(R.string.feedback_itemcode);
		this.phoneversion = phoneversion;
		this.softversion = softversion;
		this.bugcontent = bugcontent;

		// An empty account or contact leaves the field null.
		if (!TextUtils.isEmpty(account))
			this.account = account;

		if (!TextUtils.isEmpty(usercontact)) 
			this.usercontact = usercontact;
		// Without a subscriber id the field stays null, and string concatenation then puts the
		// text "null" in that slot of the signed string, as in "code/null/imei/...".
		if (!TextUtils.isEmpty(tm.getSubscriberId()))
			this.imsi = tm.getSubscriberId();
		this.imei = tm.getDeviceId();
		// pt and format are fixed here; only the setters change them.
		this.pt = 1;
		this.format = "json";
		
		// 生成特定的Md5串 itemcode + "/" +IMSI + "/" + IMEI + "/" + account +"/" +
		// phoneversion + "/" + softversion
		String singString = itemcode + "/" + imsi + "/" + imei + "/" +this.account + "/" + phoneversion + "/" + softversion;
		this.sign = Md5.getMD5Str32(singString);
	}

	public String getItemcode() {
		return itemcode;
	}

	public void setItemcode(String itemcode) {
		this.itemcode = itemcode;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getUsercontact() {
		return usercontact;
	}

	public void setUsercontact(String usercontact) {
		this.usercontact = usercontact;
	}

	public String getBugcontent() {
		return bugcontent;
	}

	public void setBugcontent(String bugcontent) {
		this.bugcontent = bugcontent;
	}

	public String getPhoneversion() {
		return phoneversion;
	}

	public void setPhoneversion(String phoneversion) {
		this.phoneversion = phoneversion;
	}

	public String getSoftversion() {
		return softversion;
	}

	public void setSoftversion(String softversion) {
		this.softversion = softversion;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public String getImsi() {
		return imsi;
	}

	public void setImsi(String imsi) {
		this.imsi = imsi;
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public int getPt() {
		return pt;
	}

	public void setPt(int pt) {
		this.pt = pt;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

}
