/*
 * Receives results from the WeChat open API. onCreate creates the API object and passes it the
 * launching intent, which leads to onReq or onResp being called on this activity. Requests are
 * ignored. onResp closes the activity and shows a long toast picked by error code: success, user
 * cancel and denied authorization each have a message, and any other code gets a fallback.
 */
package com.nd.sms.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import com.jh.wejee;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
	
	final String APP_ID = "YOUR_WECHAT_APP_ID"; 
	private IWXAPI api;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, APP_ID, false);
		api.handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {
		
	}

	@Override
	public void onResp(BaseResp resp) {
		// finish only schedules the close, so the toast below is still built and shown.
		finish();
		String result; 
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			result = "发送成功"; 
			break; 
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			result = "发送取消"; 
			break; 
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			result = "发送被取消"; 
			break; 
		default:
			result= "发送返回";
			break;
		}
		Toast.makeText(this, result, Toast.LENGTH_LONG).show();
	}
	
	@Override
	public void onBackPressed() {
	    wejee.onBackPressed(this);
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
