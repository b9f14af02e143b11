/*
 * Wraps the platform PduPersister so that callers see only this package's MmsException and
 * GenericPdu. persistSecret does not use the platform persister; it inserts the message row, then
 * its addresses, then its parts, through the ContentResolver under the target uri's authority. The
 * part rows and the address rows hang off a base uri built from the new row's id.
 */
package com.nd.google.android.mms.pdu;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.google.android.mms.pdu.MultimediaMessagePdu;
import com.google.android.mms.pdu.PduPart;
import com.nd.google.android.mms.MmsException;
import com.nd.tms.phoneManager;

import java.io.OutputStream;

/**
 * Stores MMS messages in and loads them from an MMS provider. persist and load hand on to the
 * platform's PduPersister (the system store); persistSecret writes a message into any store with
 * the same tables (the system one or the secret box), keeping the thread, read and seen values
 * and the SIM value it was given.
 */
public class PduPersister {
    /**
     * Written to the type column of each address row, so a reader can tell From, To and Cc apart.
     */
    private static final int PDU_HEADER_FROM = 0x89;
    private static final int PDU_HEADER_TO = 0x97;
    private static final int PDU_HEADER_CC = 0x82;

    /**
     * A single cached persister, tied to the application context it was built with.
     */
    private static PduPersister sPersister;

    private final Context mContext;
    private final ContentResolver mResolver;
    private final com.google.android.mms.pdu.PduPersister mPlatform;

    private PduPersister(Context context) {
        mContext = context;
        mResolver = context.getContentResolver();
        mPlatform = com.google.android.mms.pdu.PduPersister.getPduPersister(context);
    }

    /**
     * The persister of the application context, whatever context is given: the platform's clears
     * its temporary parts whenever it is handed another context.
     */
    public static PduPersister getPduPersister(Context context) {
        context = context.getApplicationContext();
        // A new persister, and with it a new platform persister, is built only on the first call
        // or when the application context differs from the cached one.
        if (sPersister == null || !context.equals(sPersister.mContext)) {
            sPersister = new PduPersister(context);
        }
        return sPersister;
    }

    /**
     * Stores the message in the folder given by uri (for example the drafts) and returns its uri.
     */
    public Uri persist(GenericPdu pdu, Uri uri) throws MmsException {
        // Both the platform's checked exception and any RuntimeException are rethrown as
        // MmsException, with the original kept as the cause, so callers catch one type.
        try {
            return mPlatform.persist(pdu.mPdu, uri, true, false, null);
        } catch (com.google.android.mms.MmsException e) {
            throw new MmsException(e.getMessage(), e);
        } catch (RuntimeException e) {
            throw new MmsException(e.getMessage(), e);
        }
    }

    public GenericPdu load(Uri uri) throws MmsException {
        try {
            // The wrapper's SIM value stays -1, because load never sets it.
            return new GenericPdu(mPlatform.load(uri));
        } catch (com.google.android.mms.MmsException e) {
            throw new MmsException(e.getMessage(), e);
        } catch (RuntimeException e) {
            throw new MmsException(e.getMessage(), e);
        }
    }

    /**
     * Writes the message, its parts and its addresses under the authority of uri, in the given
     * thread with the given read and seen values. The SIM value goes into "simfield" in the secret
     * store and into the phone's own SIM column in the system one.
     */
    public Uri persistSecret(GenericPdu pdu, Uri uri, long threadId, int read, int seen)
            throws MmsException {
        if (pdu == null) {
            throw new MmsException("No message to persist.");
        }
        com.google.android.mms.pdu.GenericPdu p = pdu.mPdu;
        ContentValues values = new ContentValues();
        // Thread, read and seen come from the caller rather than from the message, so a copy can
        // keep its place and state in the target store.
        values.put("m_type", p.getMessageType());
        values.put("thread_id", threadId);
        values.put("read", read);
        values.put("seen", seen);
        MultimediaMessagePdu mm = null;
        if (p instanceof MultimediaMessagePdu) {
            mm = (MultimediaMessagePdu) p;
            if (mm.getSubject() != null) {
                values.put("sub", mm.getSubject().getString());
                values.put("sub_cs", mm.getSubject().getCharacterSet());
            }
            // The platform keeps the date in seconds, as the provider's pdu table.
            values.put("date", mm.getDate());
        }
        // A value of -1 means no SIM value. In that case no SIM column is written, and none is
        // written either when the field name comes back null.
        if (pdu.getMmsFieldValue() != -1) {
            String field = "mms".equals(uri.getAuthority())
                    ? phoneManager.getInstance(mContext).getSmsField() : "simfield";
            if (field != null) {
                values.put(field, pdu.getMmsFieldValue());
            }
        }
        // A null result means the provider refused the row. Nothing else is written after that.
        Uri res = mResolver.insert(uri, values);
        if (res == null) {
            throw new MmsException("persistSecret: failed to persist message into " + uri);
        }
        String msgId = res.getLastPathSegment();
        Uri base = Uri.parse(uri.getScheme() + "://" + uri.getAuthority() + "/" + msgId);

        persistAddresses(base, PDU_HEADER_FROM, p.getFrom() == null ? null
                : new com.google.android.mms.pdu.EncodedStringValue[] { p.getFrom() });
        // A SendReq stores both To and Cc. Any other multimedia message stores To, and stores Cc
        // only when it is a RetrieveConf. Any other message stores only From.
        if (p instanceof com.google.android.mms.pdu.SendReq) {
            persistAddresses(base, PDU_HEADER_TO, ((com.google.android.mms.pdu.SendReq) p).getTo());
            persistAddresses(base, PDU_HEADER_CC, ((com.google.android.mms.pdu.SendReq) p).getCc());
        } else if (mm != null) {
            persistAddresses(base, PDU_HEADER_TO, mm.getTo());
            if (p instanceof com.google.android.mms.pdu.RetrieveConf) {
                persistAddresses(base, PDU_HEADER_CC, ((com.google.android.mms.pdu.RetrieveConf) p).getCc());
            }
        }

        if (mm != null && mm.getBody() != null) {
            com.google.android.mms.pdu.PduBody body = mm.getBody();
            // Parts are inserted in body order, one row each. The first part that fails ends the
            // call, and the rows already written stay.
            for (int i = 0; i < body.getPartsNum(); i++) {
                persistPart(base, body.getPart(i));
            }
        }
        return res;
    }

    private void persistAddresses(Uri base, int type,
            com.google.android.mms.pdu.EncodedStringValue[] array) {
        // A null array writes no rows. Otherwise each entry gets one row carrying its string, its
        // charset and the given type.
        if (array == null) {
            return;
        }
        Uri addrUri = Uri.withAppendedPath(base, "addr");
        for (com.google.android.mms.pdu.EncodedStringValue v : array) {
            ContentValues values = new ContentValues(3);
            values.put("address", v.getString());
            values.put("charset", v.getCharacterSet());
            values.put("type", type);
            mResolver.insert(addrUri, values);
        }
    }

    private void persistPart(Uri base, PduPart part) throws MmsException {
        ContentValues values = new ContentValues();
        String ct = part.getContentType() == null ? null : new String(part.getContentType());
        values.put("ct", ct);
        values.put("chset", part.getCharset());
        if (part.getName() != null) {
            values.put("name", new String(part.getName()));
        }
        if (part.getFilename() != null) {
            values.put("fn", new String(part.getFilename()));
        }
        if (part.getContentId() != null) {
            values.put("cid", new String(part.getContentId()));
        }
        if (part.getContentLocation() != null) {
            values.put("cl", new String(part.getContentLocation()));
        }
        byte[] data = part.getData();
        // Text and SMIL parts keep their content in the row's text column. All other parts get a
        // row first and then have their bytes streamed into that row's uri.
        boolean isText = ct != null && (ct.startsWith("text/") || ct.equals("application/smil"));
        // Data held only behind a uri is read in full into memory before it is stored.
        if (isText && data == null && part.getDataUri() != null) {
            data = readAll(part.getDataUri());
        }
        if (isText && data != null) {
            // The bytes are decoded with the part's charset, or with 106 when the charset is 0.
            values.put("text", new com.google.android.mms.pdu.EncodedStringValue(
                    part.getCharset() == 0 ? 106 : part.getCharset(), data).getString());
        }
        Uri partUri = mResolver.insert(Uri.withAppendedPath(base, "part"), values);
        if (partUri == null) {
            throw new MmsException("Failed to persist part " + ct);
        }
        // The stream can be opened only after the insert, because it is the new part row's uri
        // that takes the bytes.
        if (!isText) {
            if (data == null && part.getDataUri() != null) {
                data = readAll(part.getDataUri());
            }
            if (data != null) {
                try {
                    // Any failure while opening, writing or closing is rethrown as MmsException,
                    // with the part's uri in the message.
                    OutputStream os = mResolver.openOutputStream(partUri);
                    try {
                        os.write(data);
                    } finally {
                        os.close();
                    }
                } catch (Exception e) {
                    throw new MmsException("Failed to write part data " + partUri, e);
                }
            }
        }
    }

    private byte[] readAll(Uri uri) throws MmsException {
        try {
            java.io.InputStream is = mResolver.openInputStream(uri);
            try {
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                // Reads in 8192-byte chunks until end of stream. The whole content is held in
                // memory before it is returned.
                while ((n = is.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
                return out.toByteArray();
            } finally {
                is.close();
            }
        } catch (Exception e) {
            throw new MmsException("Failed to read part " + uri, e);
        }
    }
}
