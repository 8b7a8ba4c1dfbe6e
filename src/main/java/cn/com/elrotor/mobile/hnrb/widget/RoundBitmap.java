package cn.com.elrotor.mobile.hnrb.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * 把图片裁成圆形（评论头像）
 */
public class RoundBitmap {

	public static Bitmap toRoundBitmap(Bitmap src) {
		int size = Math.min(src.getWidth(), src.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		BitmapShader shader = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		paint.setShader(shader);
		canvas.translate(-(src.getWidth() - size) / 2f, -(src.getHeight() - size) / 2f);
		canvas.drawCircle(src.getWidth() / 2f, src.getHeight() / 2f, size / 2f, paint);
		if (output != src) {
			src.recycle();
		}
		return output;
	}
}
