package com.melribex.uchihaclan.wallpaperhd;

import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GalleryIdResolver
{
	// The digits that end the context's class name (Gallery102397 gives 102397), else -1.
	public static int resolveId(Context context)
	{
		Matcher matcher = Pattern.compile("(\\d+)$").matcher(context.getClass().getSimpleName());
		return matcher.find() ? Integer.parseInt(matcher.group(1)) : -1;
	}
}
