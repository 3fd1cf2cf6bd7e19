package com.melribex.uchihaclan.wallpaperhd;

import android.view.View;
import android.widget.LinearLayout;

public final class AdLoader
{
	// The app has no ad network: the slot is hidden for an activity that turns ads off.
	public static void load(AndromoActivity activity, LinearLayout adLayout)
	{
		if (adLayout != null && !activity.isAdsEnabled())
			adLayout.setVisibility(View.GONE);
	}
}
