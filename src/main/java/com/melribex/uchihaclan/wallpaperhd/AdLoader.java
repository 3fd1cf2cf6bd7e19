package com.melribex.uchihaclan.wallpaperhd;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdLoader
{
	// The app has no ad network: the slot is hidden for an activity that turns ads off.
	public static void load(Activity activity, LinearLayout adLayout)
	{
		if (adLayout != null && !((AndromoActivity) activity).isAdsEnabled())
			adLayout.setVisibility(View.GONE);
	}
}
