/*
 * Shows a multimedia message as a column of its images and texts. onCreate loads the slideshow for
 * the message Uri in the launching intent, then a presenter fetched by name walks it and calls
 * back into this activity, which is passed as both context and view. reset clears the container,
 * and each setImage or setText call appends one child, so views appear in the order the presenter
 * reports media.
 */
package com.nd.sms.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nd.google.android.mms.MmsException;
import com.nd.sms.R;
import com.nd.sms.activity.ThemeBaseActivity;
import com.nd.sms.model.SlideshowModel;
import com.nd.util.Log;

public class ImageTextShowActivity extends ThemeBaseActivity implements ImageTextInterface
{
    private static final String TAG = "ImageTextShowActivity";

    private LayoutInflater mInflater;

    /**
     * Receives every image and text view; it is looked up before present runs, since the callbacks
     * add to it.
     */
    LinearLayout layout = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_text);
        
        layout = (LinearLayout) findViewById(R.id.content);

        Intent intent = getIntent();
        Uri msg = intent.getData();
        // Set before present, because setText inflates through this inflater during that call.
        mInflater = LayoutInflater.from(this);

        SlideshowModel model;
        try
        {
            model = SlideshowModel.createFromMessageUri(this, msg);
        }
        catch( MmsException e )
        {
            Log.e(TAG, "Cannot present the slide show.", e);
            // Without a model there is nothing to show, so the activity closes and no presenter is
            // built.
            finish();
            return;
        }

        Presenter presenter = PresenterFactory.getPresenter("MmsImageTextPresenter",
                this, this, model);
        presenter.present();
    }

    public void reset()
    {
        layout.removeAllViews();
    }

    public void setVisibility(boolean visible)
    {

    }

    public void setImage(String name, Bitmap bitmap)
    {
        ImageView imageView = new ImageView(this);
        layout.addView(imageView);
        
        // A missing bitmap becomes the placeholder thumbnail, so the slot still shows an image.
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(getResources(), 
                    R.drawable.ic_missing_thumbnail_picture);
        }
        imageView.setImageBitmap(bitmap);
    }

    public void setText(String name, String text)
    {
        // Inflated with no parent, so addView gives it the container's default layout params.
        TextView mTextView = (TextView) mInflater.inflate(R.layout.mms_show_textview, null);
        
        mTextView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        
        layout.addView(mTextView);
        
        mTextView.setText(text);
    }

    public int getWidth()
    {
        return 0;
    }

    public int getHeight()
    {
        return 0;
    }
}
