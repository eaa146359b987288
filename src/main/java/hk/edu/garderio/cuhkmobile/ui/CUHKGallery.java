package hk.edu.garderio.cuhkmobile.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;

/**
 * Full-screen image strip of galleryzoom. Its CUHKImageView children take every touch for their
 * own drag and pinch, so the gallery only watches the touches go by: a horizontal one-finger
 * fling moves exactly one image, unless the image is zoomed and still has more to show on that
 * side, in which case the fling stays a pan.
 */
public class CUHKGallery extends Gallery {

	private GestureDetector flingDetector;
	private boolean multiTouch = false;

	public CUHKGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		flingDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (multiTouch || Math.abs(velocityX) <= Math.abs(velocityY))
					return false;

				// A finger moving left brings the next image.
				int direction = velocityX < 0 ? 1 : -1;
				if (!canPage(direction))
					return false;

				int keyCode = direction > 0 ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT;
				return onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = super.dispatchTouchEvent(ev);

		// A pinch never pages, even if its last finger leaves fast.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
			multiTouch = false;
		else if (ev.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN)
			multiTouch = true;

		flingDetector.onTouchEvent(ev);
		return handled;
	}

	/**
	 * True when the selected image shows its edge on the side it would leave by: always at the
	 * fitted size, and for a zoomed image once it has been panned to that edge.
	 */
	private boolean canPage(int direction) {
		View v = getSelectedView();
		if (!(v instanceof ImageView) || ((ImageView) v).getDrawable() == null)
			return true;

		ImageView iv = (ImageView) v;
		float[] values = new float[9];
		iv.getImageMatrix().getValues(values);
		float left = values[Matrix.MTRANS_X];
		float right = left + iv.getDrawable().getIntrinsicWidth() * values[Matrix.MSCALE_X];

		// one pixel of slack for rounding
		return direction > 0 ? right <= iv.getWidth() + 1 : left >= -1;
	}
}
