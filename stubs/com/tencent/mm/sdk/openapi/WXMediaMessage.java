// Stand-in for the WeChat open SDK: a message with its media object.
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {
	public WXTextObject mediaObject;
	public String description;
}
