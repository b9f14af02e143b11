// Stand-in for the WeChat open SDK: a text to send.
package com.tencent.mm.sdk.openapi;

public class WXTextObject {
	public String text;
}
