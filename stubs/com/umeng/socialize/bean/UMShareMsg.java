// Stand-in for the Umeng social SDK: the message to share.
package com.umeng.socialize.bean;

public class UMShareMsg {
	public String text;
}
