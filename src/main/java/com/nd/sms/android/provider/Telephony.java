package com.nd.sms.android.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import com.nd.sms.database.SecretContactDbUtil;
import com.nd.sms.secretbox.provider.NdTelephony;

import java.util.Collections;
import java.util.Set;

/**
 * The app's view of the system SMS/MMS provider contract (authorities sms, mms and mms-sms).
 * Uris, column names and the thread-id lookup are handed on to the platform's
 * android.provider.Telephony. The SMS inserts are the app's own: the platform's also write a
 * subscription column, and the app keeps the SIM slot in a column of its own (see phoneManager).
 */
public final class Telephony {

    private Telephony() {
    }

    public interface TextBasedSmsColumns extends android.provider.Telephony.TextBasedSmsColumns {
    }

    public interface BaseMmsColumns extends android.provider.Telephony.BaseMmsColumns {
    }

    public interface ThreadsColumns extends android.provider.Telephony.ThreadsColumns {
    }

    public static final class Sms implements BaseColumns, TextBasedSmsColumns {
        public static final Uri CONTENT_URI = android.provider.Telephony.Sms.CONTENT_URI;

        private Sms() {
        }

        /**
         * Inserts one SMS row into uri. A null date is left to the provider, a threadId of -1
         * lets the provider find the thread from the address, and a requested delivery report
         * marks the row pending.
         */
        public static Uri addMessageToUri(ContentResolver resolver, Uri uri, String address,
                String body, String subject, Long date, boolean read, boolean deliveryReport,
                long threadId) {
            ContentValues values = new ContentValues(7);

            values.put(ADDRESS, address);
            if (date != null) {
                values.put(DATE, date);
            }
            values.put(READ, read ? Integer.valueOf(1) : Integer.valueOf(0));
            values.put(SUBJECT, subject);
            values.put(BODY, body);
            if (deliveryReport) {
                values.put(STATUS, STATUS_PENDING);
            }
            if (threadId != -1L) {
                values.put(THREAD_ID, threadId);
            }
            return resolver.insert(uri, values);
        }

        public static final class Inbox implements BaseColumns, TextBasedSmsColumns {
            public static final Uri CONTENT_URI = android.provider.Telephony.Sms.Inbox.CONTENT_URI;

            private Inbox() {
            }

            public static Uri addMessage(ContentResolver resolver, String address, String body,
                    String subject, Long date, boolean read) {
                return addMessageToUri(resolver, CONTENT_URI, address, body, subject, date, read,
                        false, -1L);
            }
        }

        public static final class Sent implements BaseColumns, TextBasedSmsColumns {
            public static final Uri CONTENT_URI = android.provider.Telephony.Sms.Sent.CONTENT_URI;

            private Sent() {
            }
        }

        public static final class Outbox implements BaseColumns, TextBasedSmsColumns {
            public static final Uri CONTENT_URI = android.provider.Telephony.Sms.Outbox.CONTENT_URI;

            private Outbox() {
            }
        }

        public static final class Draft implements BaseColumns, TextBasedSmsColumns {
            public static final Uri CONTENT_URI = android.provider.Telephony.Sms.Draft.CONTENT_URI;

            private Draft() {
            }
        }

        /** content://sms/conversations, and /thread id for one thread's messages. */
        public static final class Conversations implements BaseColumns, TextBasedSmsColumns {
            public static final Uri CONTENT_URI = android.provider.Telephony.Sms.Conversations.CONTENT_URI;

            private Conversations() {
            }
        }
    }

    public static final class Mms implements BaseMmsColumns {
        public static final Uri CONTENT_URI = android.provider.Telephony.Mms.CONTENT_URI;

        private Mms() {
        }

        public static boolean isEmailAddress(String address) {
            return android.provider.Telephony.Mms.isEmailAddress(address);
        }

        /** "Ann <ann@example.com>" gives "ann@example.com"; anything else comes back as it is. */
        public static String extractAddrSpec(String address) {
            return android.provider.Telephony.Mms.extractAddrSpec(address);
        }

        public static final class Inbox implements BaseMmsColumns {
            public static final Uri CONTENT_URI = android.provider.Telephony.Mms.Inbox.CONTENT_URI;

            private Inbox() {
            }
        }

        public static final class Sent implements BaseMmsColumns {
            public static final Uri CONTENT_URI = android.provider.Telephony.Mms.Sent.CONTENT_URI;

            private Sent() {
            }
        }

        public static final class Draft implements BaseMmsColumns {
            public static final Uri CONTENT_URI = android.provider.Telephony.Mms.Draft.CONTENT_URI;

            private Draft() {
            }
        }

        public static final class Outbox implements BaseMmsColumns {
            public static final Uri CONTENT_URI = android.provider.Telephony.Mms.Outbox.CONTENT_URI;

            private Outbox() {
            }
        }

        /** Parts of every message at content://mms/part; one message's at content://mms/<id>/part. */
        public static final class Part implements BaseColumns {
            public static final Uri CONTENT_URI = android.provider.Telephony.Mms.Part.CONTENT_URI;

            public static final String MSG_ID = android.provider.Telephony.Mms.Part.MSG_ID;
            public static final String CONTENT_TYPE = android.provider.Telephony.Mms.Part.CONTENT_TYPE;
            public static final String TEXT = android.provider.Telephony.Mms.Part.TEXT;

            private Part() {
            }
        }

        /** One message's addresses at content://mms/<id>/addr. */
        public static final class Addr implements BaseColumns {
            public static final String MSG_ID = android.provider.Telephony.Mms.Addr.MSG_ID;
            public static final String ADDRESS = android.provider.Telephony.Mms.Addr.ADDRESS;
            public static final String TYPE = android.provider.Telephony.Mms.Addr.TYPE;

            private Addr() {
            }
        }
    }

    public static final class MmsSms implements BaseColumns {
        /** content://mms-sms/, the Uri that every write of the provider notifies. */
        public static final Uri CONTENT_URI = android.provider.Telephony.MmsSms.CONTENT_URI;
        public static final Uri CONTENT_CONVERSATIONS_URI = android.provider.Telephony.MmsSms.CONTENT_CONVERSATIONS_URI;
        public static final Uri CONTENT_LOCKED_URI = android.provider.Telephony.MmsSms.CONTENT_LOCKED_URI;
        public static final Uri CONTENT_DRAFT_URI = android.provider.Telephony.MmsSms.CONTENT_DRAFT_URI;

        private MmsSms() {
        }
    }

    public static final class Threads implements ThreadsColumns {
        /** content://mms-sms/conversations */
        public static final Uri CONTENT_URI = android.provider.Telephony.Threads.CONTENT_URI;

        /** content://mms-sms/threadID, queried with one recipient parameter per address. */
        public static final Uri THREAD_ID_CONTENT_URI = Uri.withAppendedPath(
                android.provider.Telephony.MmsSms.CONTENT_URI, "threadID");

        public static final String[] ID_PROJECTION = { BaseColumns._ID };

        private Threads() {
        }

        /**
         * The id of the thread with exactly this recipient, created if there is none.
         */
        public static long getOrCreateThreadId(Context context, String recipient) {
            return getOrCreateThreadId(context, Collections.singleton(recipient));
        }

        /**
         * The id of the thread with exactly these recipients, created if there is none. Throws
         * IllegalArgumentException when the provider gives no id. A single number of the secret
         * box or the blacklist (SecretContactTable) has its thread in the secret box store.
         */
        public static long getOrCreateThreadId(Context context, Set<String> recipients) {
            if (recipients.size() == 1
                    && new SecretContactDbUtil(context).isExistsPhoneNumber(recipients.iterator().next())) {
                return NdTelephony.Threads.getOrCreateThreadId(context, recipients);
            }
            return android.provider.Telephony.Threads.getOrCreateThreadId(context, recipients);
        }
    }

    /** The APN table, content://telephony/carriers. */
    public static final class Carriers implements BaseColumns {
        public static final Uri CONTENT_URI = android.provider.Telephony.Carriers.CONTENT_URI;

        private Carriers() {
        }
    }
}
