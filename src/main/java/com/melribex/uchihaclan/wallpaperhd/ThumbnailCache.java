/*
 * Serves thumbnails by asset path. get answers from an LRU cache, or queues a decode on one
 * background thread; the main thread then stores the result and hands it to the request. decode
 * reads the asset twice: first for its bounds, to pick a power-of-two sample size, then for the
 * pixels.
 */
package com.melribex.uchihaclan.wallpaperhd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The app's thumbnails, decoded from the assets off the main thread, scaled down near
 * THUMBNAIL_SIZE and kept for the next call.
 */
public final class ThumbnailCache
{
	private static final int THUMBNAIL_SIZE = 256;
	private static ThumbnailCache instance;
	private final Context context;
	/**
	 * sizeOf is not overridden, so the limit counts entries: 64 drawables.
	 */
	private final LruCache<String, BitmapDrawable> cache = new LruCache<String, BitmapDrawable>(64);
	/**
	 * With one thread, decodes run one at a time in the order they were queued.
	 */
	private final Executor decoder = Executors.newSingleThreadExecutor();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private ThumbnailCache(Context context)
	{
		this.context = context;
	}

	// One cache for the running application.
	public static synchronized ThumbnailCache from(Context ctx)
	{
		Context application = ctx.getApplicationContext();
		// Any other application context replaces the instance and drops its cache.
		if (instance == null || instance.context != application)
			instance = new ThumbnailCache(application);
		return instance;
	}

	// The thumbnail when it is kept; else null, and the request gets it once it is decoded.
	public BitmapDrawable get(final String assetPath, final ThumbnailRequest request)
	{
		BitmapDrawable drawable = cache.get(assetPath);
		if (drawable != null)
			return drawable;
		decoder.execute(new Runnable() {
			@Override
			public void run() {
				final BitmapDrawable decoded = decode(assetPath);
				// A failed decode posts nothing, so that request never hears back.
				if (decoded != null)
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							cache.put(assetPath, decoded);
							request.deliver(decoded);
						}
					});
			}
		});
		return null;
	}

	private BitmapDrawable decode(String assetPath)
	{
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			decodeAsset(assetPath, options);
			options.inSampleSize = 1;
			// The sample size doubles while halving again still leaves the smaller side at
			// THUMBNAIL_SIZE or more. For 1600 by 1200: 1200/2 = 600 gives 2, 1200/4 = 300 gives
			// 4, and 1200/8 = 150 stops, so the bitmap is 400 by 300. A 400-wide photo stays at 1,
			// since 400/2 = 200. A side of -1 from a failed bounds read also ends the loop at
			// once.
			while (Math.min(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= THUMBNAIL_SIZE)
				options.inSampleSize *= 2;
			options.inJustDecodeBounds = false;
			Bitmap bitmap = decodeAsset(assetPath, options);
			return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private Bitmap decodeAsset(String assetPath, BitmapFactory.Options options) throws IOException
	{
		InputStream is = context.getAssets().open(assetPath);
		try {
			return BitmapFactory.decodeStream(is, null, options);
		} finally {
			is.close();
		}
	}
}
