package com.nd.sms.model;

import android.content.Context;
import android.net.Uri;
import android.util.Xml;

import com.google.android.mms.ContentType;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.MultimediaMessagePdu;
import com.google.android.mms.pdu.PduPart;
import com.nd.google.android.mms.MmsException;
import com.nd.google.android.mms.pdu.PduBody;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The slides of an MMS message, read from its parts. The SMIL part, when there is one, gives the
 * slides (each "par") and the media of each; without it every part is a slide of its own.
 */
public class SlideshowModel extends Model implements Iterable<SlideModel> {
    private final ArrayList<SlideModel> mSlides = new ArrayList<SlideModel>();
    private final com.google.android.mms.pdu.PduBody mPduBody;

    private SlideshowModel(com.google.android.mms.pdu.PduBody body) {
        mPduBody = body;
    }

    /**
     * Loads the message through the platform's PduPersister, given the application context: the
     * platform's clears its temporary parts whenever it is handed another context.
     */
    public static SlideshowModel createFromMessageUri(Context context, Uri uri)
            throws MmsException {
        GenericPdu pdu;
        try {
            pdu = com.google.android.mms.pdu.PduPersister.getPduPersister(
                    context.getApplicationContext()).load(uri);
        } catch (com.google.android.mms.MmsException e) {
            throw new MmsException(e.getMessage(), e);
        } catch (RuntimeException e) {
            throw new MmsException("Failed to load " + uri, e);
        }
        if (!(pdu instanceof MultimediaMessagePdu)) {
            throw new MmsException("Unsupported message type: " + uri);
        }
        return createFromPduBody(context, ((MultimediaMessagePdu) pdu).getBody());
    }

    public static SlideshowModel createFromPduBody(Context context,
            com.google.android.mms.pdu.PduBody body) {
        if (body == null) {
            body = new com.google.android.mms.pdu.PduBody();
        }
        SlideshowModel slideshow = new SlideshowModel(body);
        PduPart smil = null;
        for (int i = 0; i < body.getPartsNum(); i++) {
            PduPart part = body.getPart(i);
            if (ContentType.APP_SMIL.equals(contentType(part))) {
                smil = part;
                break;
            }
        }
        if (smil == null || !slideshow.readSmil(context, smil)) {
            slideshow.mSlides.clear();
            for (int i = 0; i < body.getPartsNum(); i++) {
                PduPart part = body.getPart(i);
                if (part == smil) {
                    continue;
                }
                MediaModel media = createMedia(context, null, part, null);
                if (media != null) {
                    SlideModel slide = new SlideModel();
                    slide.add(media);
                    slideshow.mSlides.add(slide);
                }
            }
        }
        return slideshow;
    }

    private boolean readSmil(Context context, PduPart smil) {
        byte[] data = smil.getData();
        if (data == null) {
            return false;
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(new String(data, "UTF-8")));
            SlideModel slide = null;
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if ("par".equals(tag)) {
                        slide = new SlideModel();
                        mSlides.add(slide);
                    } else if (slide != null && ("text".equals(tag) || "img".equals(tag)
                            || "video".equals(tag) || "audio".equals(tag) || "ref".equals(tag))) {
                        String src = parser.getAttributeValue(null, "src");
                        PduPart part = findPart(src);
                        MediaModel media = part == null ? null
                                : createMedia(context, tag, part, parser.getAttributeValue(null, "region"));
                        if (media != null) {
                            slide.add(media);
                        }
                    }
                } else if (event == XmlPullParser.END_TAG && "par".equals(parser.getName())) {
                    slide = null;
                }
            }
            return !mSlides.isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The part a SMIL src names: by "cid:" content id, content location, name or file name.
     */
    private PduPart findPart(String src) {
        if (src == null) {
            return null;
        }
        if (src.startsWith("cid:")) {
            String cid = src.substring(4);
            PduPart part = mPduBody.getPartByContentId("<" + cid + ">");
            return part != null ? part : mPduBody.getPartByContentId(cid);
        }
        PduPart part = mPduBody.getPartByContentLocation(src);
        if (part == null) {
            part = mPduBody.getPartByName(src);
        }
        if (part == null) {
            part = mPduBody.getPartByFileName(src);
        }
        return part;
    }

    private static String contentType(PduPart part) {
        return part.getContentType() == null ? null : new String(part.getContentType());
    }

    private static MediaModel createMedia(Context context, String tag, PduPart part,
            String regionId) {
        String ct = contentType(part);
        if (ct == null) {
            return null;
        }
        if (tag == null || "ref".equals(tag)) {
            if (ContentType.isTextType(ct)) {
                tag = "text";
            } else if (ContentType.isImageType(ct)) {
                tag = "img";
            } else if (ContentType.isVideoType(ct)) {
                tag = "video";
            } else if (ContentType.isAudioType(ct)) {
                tag = "audio";
            } else {
                return null;
            }
        }
        String src = part.generateLocation();
        if ("text".equals(tag)) {
            return new TextModel(context, ct, src, part.getCharset(), part.getDataUri(),
                    part.getData(), new RegionModel(regionId == null ? "Text" : regionId));
        } else if ("img".equals(tag)) {
            return new ImageModel(context, ct, src, part.getDataUri(), part.getData(),
                    new RegionModel(regionId == null ? "Image" : regionId));
        } else if ("video".equals(tag)) {
            return new RegionMediaModel(context, tag, ct, src, part.getDataUri(), part.getData(),
                    new RegionModel(regionId == null ? "Image" : regionId));
        }
        return new MediaModel(context, tag, ct, src, part.getDataUri(), part.getData());
    }

    public int size() {
        return mSlides.size();
    }

    public SlideModel get(int location) {
        return mSlides.get(location);
    }

    @Override
    public Iterator<SlideModel> iterator() {
        return mSlides.iterator();
    }

    /**
     * A copy of the message's parts, data included, for a new message (a forward).
     */
    public PduBody makeCopy(Context context) {
        PduBody copy = new PduBody();
        for (int i = 0; i < mPduBody.getPartsNum(); i++) {
            PduPart part = mPduBody.getPart(i);
            PduPart p = new PduPart();
            p.setContentType(part.getContentType());
            p.setCharset(part.getCharset());
            if (part.getContentId() != null) {
                p.setContentId(part.getContentId());
            }
            if (part.getContentLocation() != null) {
                p.setContentLocation(part.getContentLocation());
            }
            if (part.getName() != null) {
                p.setName(part.getName());
            }
            if (part.getFilename() != null) {
                p.setFilename(part.getFilename());
            }
            if (part.getData() != null) {
                p.setData(part.getData());
            } else if (part.getDataUri() != null) {
                p.setDataUri(part.getDataUri());
            }
            copy.addPart(p);
        }
        return copy;
    }
}
