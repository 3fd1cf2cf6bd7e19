package com.melribex.uchihaclan.wallpaperhd;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

// A view waiting for the thumbnail of one path.
public class ThumbnailRequest
{
	private final ImageView view;
	private final String path;

	public ThumbnailRequest(ImageView view, String path)
	{
		this.view = view;
		this.path = path;
	}

	// A recycled view has moved on to another path and keeps its own.
	void deliver(BitmapDrawable drawable)
	{
		if (path.equals(view.getTag())) {
			view.setImageDrawable(drawable);
			view.setTag(null);
		}
	}
}
