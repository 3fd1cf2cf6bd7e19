/*
 * Pads every side of each tile by one dp, rounded to pixels. With density 2.75 the gap is 3 px, so
 * neighbouring tiles sit two gaps apart.
 */
package com.melribex.uchihaclan.wallpaperhd;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

// Leaves a gap of one dp around each tile.
public class SpacingDecoration extends RecyclerView.ItemDecoration
{
	private final int gap;

	public SpacingDecoration(Context context)
	{
		gap = Math.round(context.getResources().getDisplayMetrics().density);
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
	{
		outRect.set(gap, gap, gap, gap);
	}
}
