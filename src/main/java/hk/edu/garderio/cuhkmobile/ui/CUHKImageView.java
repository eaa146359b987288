/*
 * Pans and pinch-zooms a bitmap inside a target rectangle by editing an image matrix from touch
 * events. init must supply the rectangle before setImageBitmap, which fits the bitmap centred into
 * it and takes that fitted scale as the zoom floor. onTouch runs a small state machine: one finger
 * drags from the matrix saved at touch-down, two fingers scale about their midpoint, and move
 * clamps or centres the result using checkBoundary. The matrix fields and the shared matrixValue
 * array carry state between these calls.
 */
package hk.edu.garderio.cuhkmobile.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.ImageView;

public class CUHKImageView extends ImageView implements OnTouchListener 
{
	/**
	 * Only a Move action lets move report a horizontal edge hit; with Zoom it always returns true.
	 */
	public enum Action{Move, Zoom}
	/**
	 * Per-axis result of checkBoundary; OUT means the translation lies between minus the size
	 * overflow and zero, which move leaves unchanged.
	 */
	public enum Boundary{IN, LEFT, RIGHT, UP, DOWN, OUT};
	/**
	 * Gesture mode: DRAG on first touch, ZOOM once two fingers are more than 10 px apart, NONE
	 * when a finger lifts.
	 */
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;

	/**
	 * Indices into the per-axis arrays built by checkBoundary and move.
	 */
	static final int X = 0;
	static final int Y = 1;
	
	RectF dst;
	RectF src;
	
	/**
	 * startMatrix is the fitted view, tempMatrix the last zoom accepted inside the scale range,
	 * matrix the one shown, and savedMatrix the gesture-start state that each move event
	 * recomputes from.
	 */
	Matrix startMatrix = new Matrix();
	Matrix tempMatrix = new Matrix();
	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();
    
	PointF start = new PointF();
	PointF mid = new PointF();
	PointF boundF = new PointF();
	float oldDist;
	/**
	 * Scratch copy of matrix values; move reads its translation entries, so callers fill it from
	 * matrix before calling move.
	 */
	float[] matrixValue = new float[9];
	
	/**
	 * Scale of the fitted image; zooming below it snaps back to startMatrix, and maxScale is an
	 * absolute matrix scale rather than a multiple of it.
	 */
	float minScale;
	float maxScale = 2.0f;
	float offsetX;
	float offsetY;
	
	int mode;
	boolean bitmapSet = false;
	
	public CUHKImageView(Context context) {
		super(context);
	}
	public CUHKImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public CUHKImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	/**
	 * Must run before setImageBitmap, which reads dst.
	 */
	public void init(RectF dstf)
	{
		dst = dstf;
	}
	
	@Override 
	public void setImageBitmap(Bitmap bm)
	{
		super.setImageBitmap(bm);
		src = new RectF(0, 0, bm.getWidth(), bm.getHeight());
		// CENTER fits the whole bitmap inside dst and keeps its aspect ratio, so the X scale read
		// below is the smallest zoom allowed.
		startMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
		setImageMatrix(startMatrix);
		matrix.set(startMatrix);
		tempMatrix.set(startMatrix);
		mode = NONE;
		
		startMatrix.getValues(matrixValue);
		minScale = matrixValue[Matrix.MSCALE_X];
		offsetX = matrixValue[Matrix.MTRANS_X];
		offsetY = matrixValue[Matrix.MTRANS_Y];
		

		// Until this is set, onTouch consumes events without acting, because the geometry code
		// needs src and dst.
		bitmapSet = true;
		Log.v("matrix start", startMatrix.toString());
	}

	public boolean onTouch(View v, MotionEvent event) 
	{
		if (bitmapSet == false)
		{
			return true;
		}
		ImageView view = (ImageView) v;
		
		Log.v("event action", event.getAction() + "");
		float scale = 0;
		boolean gotover = true;
		// The raw action is compared with its pointer-index bits, so ACTION_POINTER_DOWN and
		// ACTION_POINTER_2_DOWN match the first and the second pointer going down.
		switch(event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			Log.v("action", "down");
			matrix.getValues(matrixValue);
			scale = matrixValue[Matrix.MSCALE_X];
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			mode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_2_DOWN:
			oldDist = spacing(event);
			// spacing returns 0 with fewer than two pointers, so this floor also filters single
			// touches and keeps the later ratio away from near-zero distances.
			if(oldDist > 10f){
				savedMatrix.set(matrix);
				calMidPoint(mid,event);
				mode = ZOOM;
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			Log.v("action", "pointer up");
			mode = NONE;
			break;
		case MotionEvent.ACTION_UP:
			Log.v("action", "up");
			savedMatrix.set(matrix);
			mode = NONE;

			break;
		case MotionEvent.ACTION_MOVE:
			Log.v("action", "move");
			if(mode == DRAG)
			{
				// Restarting from savedMatrix makes x and y the total offset since touch-down, not
				// a per-event delta.
				matrix.set(savedMatrix);
				matrix.getValues(matrixValue);
				scale = matrixValue[Matrix.MSCALE_X];
				
				float x = event.getX() - start.x;
				float y = event.getY() - start.y;
				// At the fitted scale there is no panning, and a horizontal offset returns false
				// so the event is not consumed; when zoomed in, the event is consumed only if move
				// hits the left or right edge.
				if (scale > minScale)
				{
					gotover = !move(Action.Move, x, y, scale);
				}				
				else if (x != 0)
				{
					gotover = false;
				}
				
				
				Log.v("move X, newX", !gotover + "," + x);
			}
			else if (mode == ZOOM)
			{
				float newDist = spacing(event);
				if(newDist > 10f)
				{
					matrix.set(savedMatrix);
					// For example, fingers now 300 px apart after starting 150 px apart double the
					// saved scale.
					float tScale = newDist / oldDist;
					matrix.postScale(tScale, tScale, mid.x, mid.y);
					matrix.getValues(matrixValue);
					scale = matrixValue[Matrix.MSCALE_X];
					// A scale exactly equal to a limit matches none of these branches and keeps
					// the new matrix.
					if (scale < maxScale && scale > minScale)
					{
						// A zero offset makes move only clamp or centre the freshly scaled image.
						move(Action.Zoom, 0, 0, scale);
						tempMatrix.set(matrix);
					}
					else if (scale < minScale)
						matrix.set(startMatrix);
					else if (scale > maxScale)
					{
						// Reverts to the last accepted zoom, so growth stops at the last in-range
						// scale.
						matrix.set(tempMatrix);
						Log.v("zoom", "zoom saved");
					}
					Log.v("zoom, matrix", tScale + "," + matrixValue[Matrix.MSCALE_X] + "," + matrix.toString());
				}
			}
			break;
		}
		view.setImageMatrix(matrix);
		view.invalidate();
		Log.v("matrix", matrix.toString() + "," + gotover + "," + scale);
		return gotover;
	}
	
	private Boundary[] checkBoundary(float factor, float x, float y, PointF bound)
	{
		Boundary[] isOver = {Boundary.IN, Boundary.IN};
		// Amount the scaled image exceeds dst, positive when it is larger. For example, 1000 px at
		// scale 1.0 in 480 px gives 520, so x = 30 is LEFT, -600 is RIGHT and -100 is OUT.
		float boundX = src.width() * factor - dst.width();
		float boundY = src.height() * factor - dst.height();
		bound.x = boundX;
		bound.y = boundY;
		
		// Reachable only when boundX is negative, that is when the image is narrower than dst and
		// x lies in the free gap.
		if (x > 0 && x < -boundX)
		{
			// keep in the view area
		}
		else if (x > 0)
		{
			Log.v("left", "left");
			isOver[X] = Boundary.LEFT;
		}
		else if (-boundX > x)
		{
			Log.v("right", "right");
			isOver[X] = Boundary.RIGHT;
		}
		else
		{
			isOver[X] = Boundary.OUT;
		}
		
		if (y > 0 && y < -boundY)
		{
			// keep in the view area
		}
		else if (y > 0)
		{
			Log.v("up", "up");
			isOver[Y] = Boundary.UP;
		}
		else if (-boundY > y)
		{
			Log.v("down", "down");
			isOver[Y] = Boundary.DOWN;
		}
		else
		{
			isOver[Y] = Boundary.OUT;
		}
		Log.v("x, boundx, y, boundy, isOver", x + "," + boundX + "," + y + "," + boundY + "," + isOver[X].toString() + "," + isOver[Y].toString());
		return isOver;
	}
	
	private boolean move(Action action, float x, float y, float scale)
	{
		float newX = 0;
		float newY = 0;
		boolean fitCenter[] = {false, false};
		// An axis smaller than dst ignores the finger offset and is marked to be centred instead.
		if (src.width() * scale < dst.width())
		{
			newX = 0;
			x = newX;
			fitCenter[X] = true;
		}	
		if (src.height() * scale < dst.height())
		{
			newY = 0;
			y = newY;
			fitCenter[Y] = true;
		}
		
		newX = matrixValue[Matrix.MTRANS_X] + x;
		newY = matrixValue[Matrix.MTRANS_Y] + y;
		
		Boundary[] isOver = checkBoundary(scale, newX, newY, boundF);
		if (isOver[X] != Boundary.IN)
		{
			// LEFT brings the translation back to 0, and RIGHT brings it to -boundX so the right
			// edges line up; on a narrow axis the correction is halved.
			if (isOver[X] == Boundary.LEFT)
				x = -matrixValue[Matrix.MTRANS_X];
			else if (isOver[X] == Boundary.RIGHT)
				x = -boundF.x - matrixValue[Matrix.MTRANS_X];
			if (fitCenter[X])
				x = x / 2;
		}
		else
		{
			// A narrow image inside the gap is centred: 400 px in 480 px gives boundX -80 and a
			// final translation of 40.
			if (fitCenter[X])
				x = -boundF.x / 2 - matrixValue[Matrix.MTRANS_X];
		}
		
		if (isOver[Y] != Boundary.IN)
		{
			if (isOver[Y] == Boundary.UP)
				y = -matrixValue[Matrix.MTRANS_Y];
			else if (isOver[Y] == Boundary.DOWN)
				y = -boundF.y - matrixValue[Matrix.MTRANS_Y];
			if (fitCenter[Y])
				y = y / 2;
		}
		else 
		{
			if (fitCenter[Y])
				y = -boundF.y / 2 - matrixValue[Matrix.MTRANS_Y];
		}
		Log.v("fit center", fitCenter[X] + "," + fitCenter[Y]);
		Log.v("x, y, nx, ny, bx, by", newX + "," + newY + "," + x + "," + y +
				"," + boundF.x + "," + boundF.y);
		matrix.postTranslate(x, y);
		
		boolean returnValue = true;
		// A horizontal clamp returns false here, which makes onTouch return true for that event.
		if (action == Action.Move)
			if (isOver[X] == Boundary.RIGHT ||
				isOver[X] == Boundary.LEFT)
			{
				returnValue = false;
			}
		
		Log.v("ScrollX", returnValue + "," + isOver[X] + "," + action);
		return returnValue;
	}
	
	/**
	 * Reads pointers 0 and 1; it is called only after spacing has found two pointers more than 10
	 * px apart.
	 */
	private void calMidPoint(PointF point,MotionEvent event) {
		point.set((event.getX(0) + event.getX(1))/2, (event.getY(0) + event.getY(1))/2);
	}
	
	private float spacing(MotionEvent event) {
		if(event.getPointerCount()>=2){
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			return (float)Math.sqrt(x * x + y * y);
		}else{
			return 0f;
		}
	}
}
