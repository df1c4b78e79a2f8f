package com.nortavel.processor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

public class BitmapView extends View {
	Bitmap b = null;
	private static final String TAG = "ImageProcessor";
	
	public BitmapView(Context context, Bitmap b) {
		super(context);
		this.b = b;
	}
	@Override
	protected void onDraw(Canvas canvas) {

		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		// b must be non-null before the first draw.
		double imageAspect = (double)b.getWidth()/b.getHeight();
		double displayAspect = (double)getWidth()/getHeight();
		Log.d(TAG, "Width: " + b.getWidth() + ", Height: " + b.getHeight() + " Canvas width: " + canvas.getWidth() +", canvas height: " + canvas.getHeight());
		Log.d(TAG, "Aspect ratio: " + imageAspect);

		// Shrink the destination so the bitmap keeps its aspect ratio
		Rect dest = new Rect(0, 0, getWidth(), getHeight());
		// A 400x200 bitmap (aspect 2.0) on a 400x400 view (1.0) takes this branch and gets a
		// 400x200 destination anchored at top-left.
		if(imageAspect > displayAspect)
			dest = new Rect(0, 0, getWidth(), (int)((getHeight()/imageAspect)*displayAspect));
		else if(imageAspect < displayAspect)
			dest = new Rect(0, 0, (int)((getWidth()*imageAspect)/displayAspect), getHeight());
		canvas.drawBitmap(b, null, dest, paint);
	}
	
	public void setBitmap(Bitmap b){
		this.b = b;
	}

}
