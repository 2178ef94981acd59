/*
 * Shows an image supplied by the core API full-screen in a zoomable TouchImageView. Before the
 * activity is created, it reads the workflow key and the fit-to-screen flag from the launching
 * intent and applies the light or night theme the API requests. It then sizes the zoom limits from
 * the image's dimensions. The image is decoded as one bitmap, or as a tiled drawable when it
 * exceeds the maximum texture size. Running out of memory while decoding shows an error box
 * instead.
 */
package com.jalnolix.mobiletogether.common;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatDelegate;

import com.jalnolix.mobiletogether.R;

public class MobileTogetherFullScreenImageActivity extends MobileTogetherActivityBase
{
    @Override
	public void onCreate(Bundle bundle)
	{
        final Intent intent = getIntent();
        m_nWorkflowKey = intent.getLongExtra("WorkflowKey", 0);
        boolean bFitToScreenSize = intent.getBooleanExtra("FitToScreenSize", false);

        // Mode 1 forces a light full-screen theme when the system is not already light; mode 2
        // turns on night mode when the system is light. Both happen before super.onCreate and
        // setContentView, so the layout is inflated with the chosen theme.
        int theme_mode = GetApi().getTheme();
        if (theme_mode == 1)
        {
            if (!isSystemLightTheme())
                setSpecificLightTheme(android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
        }
        else if (theme_mode == 2)
        {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N || Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1)
            {
                // the local night mode is left unchanged on Android 7.x
            }
            else if (isSystemLightTheme())
            {
                getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
        }

		super.onCreate(bundle);
		
		setContentView(R.layout.full_screen_image);

		try
		{
            byte[] bImgData = GetApi().getImageToViewFullScreen();

	        TouchImageView imageView = (TouchImageView)findViewById(R.id.imageView1);
            if (imageView != null && bImgData != null)
            {
			    // get image dimensions without decoding the pixels
			    BitmapFactory.Options bmpOpt = new BitmapFactory.Options();
			    bmpOpt.inJustDecodeBounds = true;
			    BitmapFactory.decodeByteArray(bImgData, 0, bImgData.length, bmpOpt);
			    bmpOpt.inJustDecodeBounds = false;
			    final float nImgWidth = bmpOpt.outWidth;
			    final float nImgHeight = bmpOpt.outHeight;

                // Scale that fits the whole image on the canvas: for a 1080x1920 canvas and a
                // 540x480 image it is min(2.0, 4.0) = 2.0, and for a 2160x1000 image min(0.5,
                // 1.92) = 0.5. Maximum zoom is never below 2.0. Smaller images are centred
                // unscaled and are zoomed to fit only when FitToScreenSize is set.
                float scale = Math.min(getDisplayMetrics().getCanvasXWidth(false, false) / nImgWidth, getDisplayMetrics().getCanvasYHeight(false, false) / nImgHeight);
                imageView.setMaxZoom(Math.max(scale, 2.0f));
                if (scale > 1.0f)
                {
                    imageView.setMaxScaleForDoubleTab(scale);
                    imageView.setScaleType(ImageView.ScaleType.CENTER);

                    if (bFitToScreenSize)
                        imageView.setZoom(scale);
                }

                final float nMaxTextureSize = MobileTogetherWorkingActivity.getMaxTextureSize();
                if (nImgWidth > nMaxTextureSize || nImgHeight > nMaxTextureSize)
                {
                    Drawable tileDrawable = MobileTogetherWorkingActivity.decodeTiledDrawable(this, bImgData);
                    imageView.setImageDrawable(tileDrawable);
                }
                else
                {
                    Bitmap decodedByte = BitmapFactory.decodeByteArray(bImgData, 0, bImgData.length);
                    imageView.setImageBitmap(decodedByte);
                }
            }
		}
		catch (OutOfMemoryError e)
		{
			showMessageBox(R.string.Error, getString(R.string.out_of_memory));
		}
	}
}
