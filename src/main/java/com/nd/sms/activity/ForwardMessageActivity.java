package com.nd.sms.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.nd.sms.R;

/**
 * Forwards a text (a message, a phrase, a calling card): the compose screen for a new message
 * with the text filled in, where the recipients are picked; it closes once the text is sent.
 */
public class ForwardMessageActivity extends ComposeMessageActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("exit_on_sent", true);
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.forward_title);
    }
}
