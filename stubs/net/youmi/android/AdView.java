/*
 * Stand-in for the ad SDK's banner, which is not rebuilt here: a plain grey strip that fetches
 * and shows no ads.
 */
package net.youmi.android;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	public AdView(Context context) {
		super(context);
		setBackgroundColor(0xff9e9e9e);
		setMinimumHeight((int) (48 * context.getResources().getDisplayMetrics().density));
	}
}
