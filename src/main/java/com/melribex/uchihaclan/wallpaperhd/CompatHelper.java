package com.melribex.uchihaclan.wallpaperhd;

import android.app.Activity;
import android.content.Intent;

public final class CompatHelper
{
	// Asked only below API 9, where this app never runs.
	public static boolean isLegacy()
	{
		return false;
	}

	// True when an app on the device offers the system wallpaper picker.
	public static boolean hasFallback()
	{
		return new Intent(Intent.ACTION_SET_WALLPAPER).resolveActivity(AndromoApplication.getInstance().getPackageManager()) != null;
	}

	public static void showFallback(Activity activity)
	{
		activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
	}
}
