/*
 * A Picasso transformation that hands each loaded bitmap to RoundBitmap.toRoundBitmap and returns
 * whatever that produces.
 */
package cn.com.elrotor.mobile.hnrb.widget;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

public class RoundTransformation implements Transformation {

	@Override
	public String key() {
		// Picasso uses this fixed key in its cache key, so all instances share one label.
		return "roundtransformation";
	}

	@Override
	public Bitmap transform(Bitmap source) {
		return RoundBitmap.toRoundBitmap(source);
	}

}
