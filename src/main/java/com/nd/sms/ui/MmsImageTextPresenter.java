/*
 * Turns a slideshow model into calls on an ImageTextInterface. present clears the view, then
 * visits every slide and, within each, every media item that has a region. Text items go to
 * setText and image items to setImage, in model order. Media of other kinds produce no call.
 */
package com.nd.sms.ui;

import android.content.Context;
import android.drm.mobile1.DrmException;
import android.widget.Toast;

import com.nd.sms.R;
import com.nd.sms.model.ImageModel;
import com.nd.sms.model.MediaModel;
import com.nd.sms.model.Model;
import com.nd.sms.model.RegionMediaModel;
import com.nd.sms.model.RegionModel;
import com.nd.sms.model.SlideModel;
import com.nd.sms.model.SlideshowModel;
import com.nd.sms.model.TextModel;
import com.nd.util.Log;

public class MmsImageTextPresenter extends Presenter
{
    private static final String TAG = "MmsImageTextPresenter";

    public MmsImageTextPresenter(Context context, ViewInterface view, Model model)
    {
        super(context, view, model);
    }

    @Override
    public void onModelChanged(Model model, boolean dataChanged)
    {
    }

    /**
     * Present the slide show in the ImageTextInterface.
     */
    @Override
    public void present()
    {
        // The view and model given to the constructor must be these types, or the casts throw.
        ImageTextInterface imageTextView = (ImageTextInterface) mView;
        SlideshowModel imageTextModel = (SlideshowModel) mModel;
        imageTextView.reset();
        
        for( SlideModel slide : imageTextModel )
        {
            presentSlide(imageTextView, slide);
        }
        
    }

    protected void presentSlide(ImageTextInterface view, SlideModel model)
    {
        // The try wraps the whole loop, so a DRM failure skips the rest of that slide while later
        // slides still show.
        try
        {
            for( MediaModel mediaModel : model )
            {
                if( mediaModel instanceof RegionMediaModel )
                {
                    presentRegionMedia(view, (RegionMediaModel) mediaModel);
                }
            }
        }
        catch( DrmException e )
        {
            Log.e(TAG, e.getMessage(), e);
            // A short toast about missing DRM rights takes the place of the blocked media.
            Toast.makeText(mContext, mContext.getString(R.string.insufficient_drm_rights),
                    Toast.LENGTH_SHORT).show();
        }
    }

    protected void presentRegionMedia(final ImageTextInterface view, RegionMediaModel rMedia)
            throws DrmException
    {
        final RegionModel r = rMedia.getRegion();

        if( rMedia.isText() )
        {
            // Text is checked first. An item that reports neither text nor image is passed over.
            presentText(view, (TextModel) rMedia, r);
        }
        else if( rMedia.isImage() )
        {
            presentImage(view, (ImageModel) rMedia, r);
        }
    }

    protected void presentText(final ImageTextInterface view, TextModel text, RegionModel r)
    {
        view.setText(text.getSrc(), text.getText());
    }

    protected void presentImage(final ImageTextInterface view, ImageModel image, RegionModel r)
            throws DrmException
    {
        // Fetching the bitmap through the DRM check may throw DrmException, which is caught in
        // presentSlide.
        view.setImage(image.getSrc(), image.getBitmapWithDrmCheck());
    }
}
