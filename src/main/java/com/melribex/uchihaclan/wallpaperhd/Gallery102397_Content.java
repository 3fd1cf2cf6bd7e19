/*
 * Builds the photo screen in code from inside setContentLayout, which the base onCreate calls. It
 * reads the position extra, looks up that file name in the photo array, decodes the asset into an
 * ImageView that becomes the whole content, and only then titles the screen.
 */
package com.melribex.uchihaclan.wallpaperhd;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * The photo screen of the gallery: the full photo at the extra "index_position", scaled to fit.
 */
public class Gallery102397_Content extends AndromoActivity
{
	@Override
	protected final boolean isAdsEnabled()
	{
		return false;
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Gallery102397_activity_title);
	}

	@Override
	protected final boolean shouldShowRate()
	{
		return false;
	}

	@Override
	protected final void setContentLayout()
	{
		// A missing extra gives 0, the first photo.
		int position = getIntent().getIntExtra("index_position", 0);
		String[] entries = getResources().getStringArray(R.array.Gallery102397_photo_files);
		ImageView photo = new ImageView(this);
		photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
		try {
			InputStream is = getAssets().open("Gallery102397/gallery_666141_660614_102397/" + entries[position]);
			photo.setImageDrawable(Drawable.createFromStream(is, null));
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		setContentView(photo);
		initialize();
	}
}
