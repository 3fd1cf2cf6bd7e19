/*
 * Serves the app's bundled assets through content URIs, using the URI path without its leading
 * slash as the asset name. onCreate must run first, because it stores the AssetManager that the
 * other methods read. openAssetFile and openTypedAssetFile return that asset's descriptor. query
 * returns a single-row cursor with the name, the size when it is known, a fixed JPEG type and a
 * data column. The insert, update and delete methods change nothing.
 */
package com.melribex.uchihaclan.wallpaperhd;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Images.Media;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider
{
	/**
	 * Localized "unable to open" text for the URI, used as the message of every
	 * FileNotFoundException thrown here.
	 */
	private static String buildErrorMessage(Uri uri)
	{
		return AndromoApplication.getInstance().getString(R.string.unable_to_open_file, uri);
	}
	
	private AssetManager assetManager;
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}
	@Override
	public String getType(Uri uri)
	{
		// Every URI is reported as JPEG, whatever the asset's real extension.
		return "image/jpeg";
	}
	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}
	
	@Override
	public boolean onCreate()
	{
		assetManager = getContext().getAssets();
		return true;
	}
	
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)
	{
		return null;
	}
	
	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode)
		throws FileNotFoundException
	{
		// For example, the path "/dir/a.jpg" becomes the asset name "dir/a.jpg".
		String assetName = uri.getPath().substring(1);
		if (assetName != null)
		{
			try
			{
				// openFd succeeds only for assets stored uncompressed in the package; an
				// IOException is swallowed and ends in the FileNotFoundException below.
				return assetManager.openFd(assetName);
			}
			catch (IOException ex)
			{
			}
		}
		throw new FileNotFoundException(buildErrorMessage(uri));
	}
	
	@Override
	public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts)
		throws FileNotFoundException
	{
		String assetName = uri.getPath().substring(1);
		if (assetName != null)
		{
			try
			{
				// mimeTypeFilter and opts are ignored, so the lookup is the same as in
				// openAssetFile.
				return assetManager.openFd(assetName);
			}
			catch (IOException ex)
			{
			}
		}
		throw new FileNotFoundException(buildErrorMessage(uri));
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		// Zero stands for "unknown" and stays zero when openFd fails, which drops the SIZE column
		// below.
		long assetLength = 0;
		
		String assetName = uri.getPath().substring(1);
		String assetMimeType = "image/jpeg";
		if (assetName != null)
		{
			try
			{
				AssetFileDescriptor assetFd = assetManager.openFd(assetName);
				if (assetFd != null)
				{
					assetLength = assetFd.getLength();
					// The descriptor is opened only to read its length, so it is closed right
					// away.
					assetFd.close();
				}
			}
			catch (IOException ex)
			{
			}
		}
		
		// The size column is only reported when the asset length is known
		String cursorColumns[];
		if (assetLength == 0)
			cursorColumns = new String[] { OpenableColumns.DISPLAY_NAME, Media.MIME_TYPE, Media.DATA };
		else
			cursorColumns = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, Media.MIME_TYPE, Media.DATA };
		
		MatrixCursor cursor = new MatrixCursor(cursorColumns);
		// DISPLAY_NAME and DATA both get the last path segment, for example "a.jpg" for
		// ".../dir/a.jpg".
		if (assetLength == 0)
			cursor.addRow(new Object[] { uri.getLastPathSegment(), assetMimeType, uri.getLastPathSegment() });
		else
			cursor.addRow(new Object[] { uri.getLastPathSegment(), assetLength, assetMimeType, uri.getLastPathSegment() });
		
		return cursor;
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
}
