package com.melribex.uchihaclan.wallpaperhd;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens. onCreate lays out the content, so a subclass finds its views after
 * super.onCreate; initialize() then titles the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	protected abstract boolean isAdsEnabled();

	public abstract String[] getActivityClasses();

	protected abstract String getActivityTitle();

	protected abstract boolean shouldShowRate();

	protected abstract void setContentLayout();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentLayout();
	}

	protected void initialize()
	{
		setTitle(getActivityTitle());
	}
}
