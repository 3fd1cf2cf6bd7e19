package com.melribex.uchihaclan.wallpaperhd;

import android.content.Context;

public class StartupHelper
{
	// Whether this start asks the user to rate the app. Mode "none" never asks.
	public boolean check(Context context, String mode)
	{
		return !"none".equals(mode);
	}
}
