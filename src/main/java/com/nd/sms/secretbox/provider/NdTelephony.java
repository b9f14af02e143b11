package com.nd.sms.secretbox.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.nd.sms.database.SqliteWrapper;

import java.util.Set;

/**
 * The secret box store's contract: the uris of the system one (see Telephony) under the
 * authorities nd-sms, nd-mms and nd-mms-sms, served by NdMmsSmsProvider.
 */
public final class NdTelephony {

    private NdTelephony() {
    }

    public static final class Threads {
        /** content://nd-mms-sms/conversations */
        public static final Uri CONTENT_URI = Uri.parse("content://nd-mms-sms/conversations");

        /** content://nd-mms-sms/threadID, queried with one recipient parameter per address. */
        public static final Uri THREAD_ID_CONTENT_URI = Uri.parse("content://nd-mms-sms/threadID");

        private Threads() {
        }

        /**
         * The id of the secret thread with exactly these recipients, created if there is none.
         * Throws IllegalArgumentException when the provider gives no id.
         */
        public static long getOrCreateThreadId(Context context, Set<String> recipients) {
            Uri.Builder uriBuilder = THREAD_ID_CONTENT_URI.buildUpon();
            for (String recipient : recipients) {
                uriBuilder.appendQueryParameter("recipient", recipient);
            }
            Uri uri = uriBuilder.build();
            Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(), uri,
                    new String[] { "_id" }, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return cursor.getLong(0);
                    }
                } finally {
                    cursor.close();
                }
            }
            throw new IllegalArgumentException("Unable to find or allocate a thread ID: " + uri);
        }
    }

    public static final class Mms {
        private Mms() {
        }

        public static final class Inbox {
            public static final Uri CONTENT_URI = Uri.parse("content://nd-mms/inbox");

            private Inbox() {
            }
        }

        public static final class Sent {
            public static final Uri CONTENT_URI = Uri.parse("content://nd-mms/sent");

            private Sent() {
            }
        }

        public static final class Draft {
            public static final Uri CONTENT_URI = Uri.parse("content://nd-mms/drafts");

            private Draft() {
            }
        }

        public static final class Outbox {
            public static final Uri CONTENT_URI = Uri.parse("content://nd-mms/outbox");

            private Outbox() {
            }
        }
    }
}
