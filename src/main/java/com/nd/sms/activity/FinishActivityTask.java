/*
 * Runnable that calls finish() on the ComposeMessageActivity handed to its constructor when run.
 */
package com.nd.sms.activity;

class FinishActivityTask implements Runnable {

    final ComposeMessageActivity activity;

    FinishActivityTask(ComposeMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.finish();
    }
}
