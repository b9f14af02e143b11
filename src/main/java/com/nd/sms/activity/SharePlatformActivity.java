/*
 * Lets the user edit a message text and share it to Sina, Tencent and Qzone through the UMeng
 * social SDK. init fills the editor from the launching intent and sets one flag per platform from
 * its stored OAuth state, drawing each icon highlighted or normal to match. Tapping an
 * unauthorized platform starts OAuth and selects it only on success; tapping an authorized one
 * toggles its flag. The release button passes the text to the static authorizeInterface, which
 * must have been set through setAuthorize beforehand, and logs an analytics event.
 */
package com.nd.sms.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.jh.wejee;
import com.nd.sms.R;
import com.nd.ws.utils.ProductFuntionConsts;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMInfoAgent;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.soexample.socialize.authorizeInterface;

import java.util.ArrayList;
import java.util.List;

public class SharePlatformActivity extends Activity {
    private EditText share_plat_edit;
    /**
     * Selection flags, one per platform; each starts as that platform's OAuth state, is flipped by
     * taps, or is set by a successful OAuth.
     */
    private boolean SHARE_SINA = false;
    private boolean SHARE_TENCENT = false;
    private boolean SHARE_QZONE = false;
    private ImageButton share_plat_sina, share_plat_tencent, share_plat_qzone;
    Uri uri;

    /**
     * Receiver of the actual share calls, held statically so another component can supply it
     * through setAuthorize before this screen shares.
     */
    public static authorizeInterface authointerface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_platform);
        init();
    }

    private void init() {
        Intent intent = getIntent();
        share_plat_sina = (ImageButton) findViewById(R.id.share_plat_sina);
        share_plat_tencent = (ImageButton) findViewById(R.id.share_plat_tencent);
        share_plat_qzone = (ImageButton) findViewById(R.id.share_plat_qzone);
        TextView share_plat_release = (TextView) findViewById(R.id.share_plat_releasse);
        share_plat_sina.setOnClickListener(myOncllick);
        share_plat_tencent.setOnClickListener(myOncllick);
        share_plat_qzone.setOnClickListener(myOncllick);
        share_plat_release.setOnClickListener(myOncllick);
        share_plat_edit = (EditText) findViewById(R.id.share_plat_edit);
        // A "msg_uri" extra means the text is taken from "subject"; otherwise "sms_body" is used.
        Uri uri = (Uri) intent.getParcelableExtra("msg_uri");
        String body = "";
        if (uri != null) {
            body = intent.getStringExtra("subject");
        } else {
            body = intent.getStringExtra("sms_body");
        }
        share_plat_edit.setText(body);
        // Platforms that are already authorized start selected, so a returning user can share
        // without tapping any icon.
        SHARE_SINA = isAuthorize(SHARE_MEDIA.SINA);
        SHARE_TENCENT = isAuthorize(SHARE_MEDIA.TENCENT);
        SHARE_QZONE = isAuthorize(SHARE_MEDIA.QZONE);
        if (SHARE_SINA) {
            share_plat_sina.setImageResource(R.drawable.logo_sina_highlighted);
        } else {
            share_plat_sina.setImageResource(R.drawable.logo_sina_normal);
        }
        if (SHARE_TENCENT) {
            share_plat_tencent.setImageResource(R.drawable.logo_tencent_highlighted);
        } else {
            share_plat_tencent.setImageResource(R.drawable.logo_tencent_normal);
        }
        if (SHARE_QZONE) {
            share_plat_qzone.setImageResource(R.drawable.logo_qzone_highlighted);
        } else {
            share_plat_qzone.setImageResource(R.drawable.logo_qzone_normal);
        }
    }

    private View.OnClickListener myOncllick = new View.OnClickListener() {

        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.share_plat_sina:
                    // Authorization is checked again on each tap rather than trusting SHARE_SINA,
                    // so a platform that lost authorization since init goes through OAuth instead
                    // of being toggled.
                    if (!isAuthorize(SHARE_MEDIA.SINA)) {
                        authorize_add(SHARE_MEDIA.SINA);
                    } else {
                        if (SHARE_SINA) {
                            SHARE_SINA = false;
                            share_plat_sina.setImageResource(R.drawable.logo_sina_normal);
                        } else {
                            SHARE_SINA = true;
                            share_plat_sina.setImageResource(R.drawable.logo_sina_highlighted);
                        }
                    }

                    break;
                case R.id.share_plat_tencent:
                    if (!isAuthorize(SHARE_MEDIA.TENCENT)) {
                        authorize_add(SHARE_MEDIA.TENCENT);
                    } else {
                        if (SHARE_TENCENT) {
                            SHARE_TENCENT = false;
                            share_plat_tencent.setImageResource(R.drawable.logo_tencent_normal);
                        } else {
                            SHARE_TENCENT = true;
                            share_plat_tencent.setImageResource(R.drawable.logo_tencent_highlighted);
                        }
                    }

                    break;
                case R.id.share_plat_qzone:
                    if (!isAuthorize(SHARE_MEDIA.QZONE)) {
                        authorize_add(SHARE_MEDIA.QZONE);
                    } else {
                        if (SHARE_QZONE) {
                            SHARE_QZONE = false;
                            share_plat_qzone.setImageResource(R.drawable.logo_qzone_normal);
                        } else {
                            SHARE_QZONE = true;
                            share_plat_qzone.setImageResource(R.drawable.logo_qzone_highlighted);
                        }
                    }
                    break;
                case R.id.share_plat_releasse:
                    // Tencent and Qzone are sent together in one call; Sina is sent in a separate
                    // call with a null list.
                    List<SHARE_MEDIA> list = new ArrayList<SHARE_MEDIA>();
                    String who = null;
                    if (SHARE_TENCENT) {
                        who = getString(R.string.tencent_blog) + ".";
                        list.add(SHARE_MEDIA.TENCENT);
                    }
                    if (SHARE_QZONE) {
                        // who keeps only the last label set: with both Tencent and Qzone selected
                        // it ends as "Qzone.".
                        who = "Qzone.";
                        list.add(SHARE_MEDIA.QZONE);
                    }
                    // With no platform selected, a toast is shown and the method returns before
                    // the analytics event is logged.
                    if (list.size() == 0 && !SHARE_SINA) {
                        Toast.makeText(SharePlatformActivity.this, getString(R.string.share_cant_nobody), Toast.LENGTH_SHORT).show();
                        return;
                    }else {
                        if(list.size()>0) {
                            authointerface.share(list, share_plat_edit.getText().toString(), who);
                        }
                        if (SHARE_SINA) {
                            // who is overwritten with the Sina label for this separate call only.
                            who = getString(R.string.sina_blog) + ".";
                            authointerface.share(null, share_plat_edit.getText().toString(), who);
                        }
                    }

                    // Logged once for each release tap that shares to at least one platform.
                    MobclickAgent.onEvent(SharePlatformActivity.this, ProductFuntionConsts.UMENG_SHARE_ONCLICK_ACTIVITY_SHAREBUTTON+"");

                    break;
            }
        }
    };

    public static void setAuthorize(authorizeInterface autho) {
        authointerface = autho;
    }

    /**
     * Starts OAuth for one platform using the shared service from MainActivity, initializing it
     * first; the callback runs later and is the only place that selects a newly authorized
     * platform.
     */
    public void authorize_add(final SHARE_MEDIA TYPE) {
        MainActivity.initUmSocialService(this);
        MainActivity.umSocialService.doOauthVerify(this, TYPE, new SocializeListeners.UMAuthListener() {

            public void onStart(SHARE_MEDIA platform) {

            }

            public void onComplete(Bundle value, SHARE_MEDIA platform) {
                // A result without a "uid" counts as a failure: nothing is selected and a toast
                // says so.
                if (value == null || TextUtils.isEmpty(value.getString("uid"))) {
                    Toast.makeText(SharePlatformActivity.this, getString(R.string.authorize_fail), Toast.LENGTH_SHORT).show();
                } else {
                    if (TYPE == SHARE_MEDIA.SINA) {
                        share_plat_sina.setImageResource(R.drawable.logo_sina_highlighted);
                        SHARE_SINA = true;
                    } else if (TYPE == SHARE_MEDIA.TENCENT) {
                        share_plat_tencent.setImageResource(R.drawable.logo_tencent_highlighted);
                        SHARE_TENCENT = true;
                    } else if (TYPE == SHARE_MEDIA.QZONE) {
                        SHARE_QZONE = true;
                        share_plat_qzone.setImageResource(R.drawable.logo_qzone_highlighted);
                    }
                    Toast.makeText(SharePlatformActivity.this, getString(R.string.authorize_success) + ".", Toast.LENGTH_SHORT).show();
                }
            }

            // Errors and cancellation change nothing, so the platform stays unselected.
            public void onError(SocializeException e, SHARE_MEDIA platform) {

            }

            public void onCancel(SHARE_MEDIA platform) {

            }
        });
    }

    private boolean isAuthorize(SHARE_MEDIA TYPE) {
        return UMInfoAgent.isOauthed(this, TYPE);
    }

    /**
     * Back is handed to wejee.onBackPressed, and the default behaviour is not called.
     */
    @Override
    public void onBackPressed() {
        wejee.onBackPressed(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
