/*
 * Shows, as its only view, the sketch of the picture left in BitmapRGB.mImage, or of the demo
 * drawable when none was left.
 */
package org.meldevex.PhoneSketchFree;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

public class PhoneSketchImageView extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// take the picture the welcome screen handed on; Demo hands none on
		Bitmap bm = BitmapRGB.mImage;
		// Cleared at once so that a later start can't reuse an old picture.
		BitmapRGB.mImage = null;
		if (bm == null)
			bm = BitmapFactory.decodeResource(getResources(), R.drawable.demo);
		ImageView view = new ImageView(this);
		view.setImageBitmap(BitmapRGB.toSketch(bm));
		setContentView(view);
	}
}
