package com.melribex.uchihaclan.wallpaperhd;

import android.app.WallpaperManager;
import android.os.Build;

public final class DeviceCheck
{
	// True where this user may not set a wallpaper.
	public static boolean isRestricted()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
				&& !WallpaperManager.getInstance(AndromoApplication.getInstance()).isSetWallpaperAllowed();
	}
}
