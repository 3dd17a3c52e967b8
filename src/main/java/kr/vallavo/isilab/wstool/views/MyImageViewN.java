/*
 * An ImageView that draws its drawable through a transform matrix, fits and centers it on each
 * layout pass, and lets the user drag with one finger, pinch to scale and twist to rotate with
 * two, and double tap to zoom in or reset. onLayout builds the fit-center matrix with
 * initializeMatrixArray and stores it as both the working matrix and initMatrix, which a double
 * tap later restores. onTouchEvent is a small state machine over mode and latestMode; it applies
 * post-translate, post-scale and post-rotate steps to matrix and pushes it with setImageMatrix on
 * every event. Each plain down posts a delayed message through ResultHandler, and handleMessage
 * reports a single tap to the hosting context only if the finger is up and no drag or zoom has
 * happened since.
 */
package kr.vallavo.isilab.wstool.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import kr.vallavo.isilab.wstool.activities.interfaces.CustomViewEventHandler;

public class MyImageViewN extends ImageView {

	// ================================================================================
	// <private> static field
	//
	// ================================================================================
	/**
	 * static values to denote motion event
	 */
	private static final int MODE_NONE = 0;
	/**
	 * Gesture phases: the BEFORE phases mean a finger or second finger is down but no movement has
	 * been applied yet.
	 */
	private static final int MODE_BEFORE_DRAG = 1;
	private static final int MODE_DRAG = 2;
	private static final int MODE_BEFORE_ZOOM = 3;
	private static final int MODE_ZOOM = 4;

	// ================================================================================
	// <private> fields
	//
	// ================================================================================
	private int mode = MODE_NONE;

	/**
	 * private fields for the touch management
	 */
	private int latestMode = MODE_NONE;
	/**
	 * Drag anchor; it moves to the finger after each applied translation, so every step translates
	 * by the offset since the last step.
	 */
	private PointF startP;
	/**
	 * Pivot for scaling and rotation, fixed when the second finger goes down.
	 */
	private PointF midP;
	/**
	 * Baselines for pinch and twist; each is updated only when its step is applied, so small
	 * changes add up until they pass the threshold.
	 */
	private float oldDist;
	private float oldAngle;

	/**
	 * private fields for the double tap mutual-exclusive access
	 */
	private static final int DOUBLE_TAP_INTERVAL = 175;// TODO : external definition is required
	private static final float DOUBLE_TAB_SCALE = 2.5f;// TODO : external definition is required
	/**
	 * Down time of the last plain tap; reset to 0 after a double tap so a third quick tap starts a
	 * new sequence instead of chaining.
	 */
	private long lastDownTime;

	// true after zooming, dragging or a double tap zoom, false after a double tap restores the initial matrix.
	private boolean isZoomed;

	// latest location information. these fields are used for singleTab event
	private float singleTabX;
	private float singleTabY;

	// ================================================================================
	// protected fields
	//
	// ================================================================================
	protected float currentScale;
	/**
	 * Last rotation step applied, in degrees, not the total rotation.
	 */
	protected float angle = 0;
	protected ResultHandler handler;

	// ================================================================================
	// protected fields
	//
	// ================================================================================
	// initial states of the Matrix (after call the {@link #onLayout(boolean, int, int, int, int)} method
	protected Matrix initMatrix;
	// floor Matrix
	protected Matrix floorMatrix;
	// path scale Matrix
	protected Matrix pathMatrix;

	protected Matrix matrix;
	protected Matrix savedMatrix;

	protected float minScale;

	/**
	 * Offsets of the initial fit-center placement; gestures do not update them.
	 */
	protected float translatedY;
	protected float translatedX;

	protected int viewHeight;
	protected int viewWidth;

	protected int imageHeight;
	protected int imageWidth;

	/**
	 * Image size at the fit scale, in pixels.
	 */
	protected int scaledHeight;
	protected int scaledWidth;

	// ================================================================================
	// Constructor
	//
	// ================================================================================

	public MyImageViewN(Context context) {
		this(context, null);
	}

	public MyImageViewN(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MyImageViewN(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setScaleType(ScaleType.MATRIX);
		init();
	}

	// ================================================================================
	// Initializer
	//
	// ================================================================================
	private void init() {
		mode = MODE_NONE;
		latestMode = MODE_NONE;
		if (startP == null) {
			startP = new PointF();
		}
		if (midP == null) {
			midP = new PointF();
		}

		oldDist = 0F;

		if (matrix == null) {
			matrix = new Matrix();
		}
		if (savedMatrix == null) {
			savedMatrix = new Matrix();
		}
		if (initMatrix == null) {
			initMatrix = new Matrix();
		}
		if (floorMatrix == null) {
			floorMatrix = new Matrix();
		}
		if (pathMatrix == null) {
			pathMatrix = new Matrix();
		}
		currentScale = 1;
		minScale = 1;
		translatedY = 0;
		translatedX = 0;
		viewHeight = 0;
		viewWidth = 0;
		imageHeight = 0;
		imageWidth = 0;
		singleTabY = -1;
		singleTabX = -1;

		lastDownTime = 0;
		isZoomed = false;

		// ResultHandler uses the looper of the thread that creates the view, so delayed tap
		// messages return to that thread.
		handler = new ResultHandler(this);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		Log.d(MyImageViewN.class.getName(), "onDraw");

	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		Log.i(MyImageViewN.class.getName(), "setImageBitmap");
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		Log.i(MyImageViewN.class.getName(), "onLayout : this.getWidth() : "
				+ this.getWidth());
		super.onLayout(changed, left, top, right, bottom);
		// This runs on every layout pass, so each relayout resets the matrix to the fit-center
		// state and discards any gesture changes.
		float values[] = initializeMatrixArray();
		// With no drawable the matrix is left as it was.
		if (values != null) {

			matrix.setValues(values);
			initMatrix.setValues(values);
			setImageMatrix(matrix);
		}
	}

	private float[] initializeMatrixArray() {
		// Starts as an identity 3x3 matrix in the row-major order used by Matrix.setValues: index
		// 0 and 4 are the x and y scale, index 2 and 5 the x and y translation.
		float[] values = new float[9];

		for (int i = 0; i < 9; i++) {
			values[i] = 0;
		}
		values[8] = 1;
		values[4] = 1;
		values[0] = 1;

		Drawable d = this.getDrawable();
		if (d == null) {
			Log.e(MyImageViewN.class.getName(),
					"initializeMatrixArray. this.getDrawable() returns null");
			values = null;
		} else {
			viewWidth = this.getWidth();
			viewHeight = this.getHeight();

			imageWidth = d.getIntrinsicWidth();
			imageHeight = d.getIntrinsicHeight();

			scaledWidth = (int) (imageWidth * values[0]);
			scaledHeight = (int) (imageHeight * values[4]);

			float per1 = (float) viewWidth / (float) imageWidth;
			float per2 = (float) viewHeight / (float) imageHeight;

			// The smaller ratio fits the whole image inside the view; for a 1080x1920 view and a
			// 2000x1000 image, per1 is 0.54 and per2 is 1.92, so the scale is 0.54.
			float minScale = Math.min(per1, per2);

			values[4] = minScale;
			values[0] = minScale;

			this.minScale = minScale;

			scaledWidth = (int) (imageWidth * values[0]);
			scaledHeight = (int) (imageHeight * values[4]);

			values[5] = 0;
			values[2] = 0;

			// Centers the scaled image; in that example the scaled size is 1080x540, giving x 0
			// and y 960 - 270 = 690.
			values[2] = viewWidth / 2.0f - scaledWidth / 2.0f;
			values[5] = viewHeight / 2.0f - scaledHeight / 2.0f;
			translatedX = values[2];
			translatedY = values[5];

			currentScale = values[0];
		}
		return values;
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		savedMatrix.set(matrix);
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
            long currentDownTime = event.getDownTime();
			// A down within DOUBLE_TAP_INTERVAL of the last plain tap is a double tap; clearing
			// the tap point and setting latestMode to MODE_ZOOM stops the pending message from the
			// first tap from reporting a single tap.
			if ((currentDownTime - lastDownTime) < DOUBLE_TAP_INTERVAL) {
				lastDownTime = 0;

				singleTabX = singleTabY = -1;
				doubleTab(event);
                latestMode = MODE_ZOOM;
			} else {
                lastDownTime = event.getDownTime();

                singleTabX = event.getX();
                singleTabY = event.getY();

                // The message comes back after the double tap window, and handleMessage checks
                // then whether the tap stayed a plain tap.
                Message message = new Message();
				message.arg1 = HDLER_DOUBLE_TAB_INTERVAL_OVER;
				handler.sendMessageDelayed(message, DOUBLE_TAP_INTERVAL);

                latestMode = MODE_BEFORE_DRAG;
            }
            // Both kinds of down start a possible drag from the touch point.
            startP.set(event.getX(), event.getY());
            mode = MODE_BEFORE_DRAG;
            break; // ACTION_DOWN

		case MotionEvent.ACTION_POINTER_DOWN:
			// Baseline distance, angle and pivot for the two-finger gesture are taken here, before
			// any move.
			oldDist = spacing(event);
			oldAngle = getAngle(event);
			getMidPoint(midP, event);
            mode = MODE_BEFORE_ZOOM;
			break;

		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
			// Lifting either finger ends the gesture; moves of a remaining finger are ignored
			// until a new down.
			mode = MODE_NONE;
			break;

		case MotionEvent.ACTION_MOVE:
			switch (mode) {

			case MODE_BEFORE_DRAG:
			case MODE_DRAG:
				// Records whether a drag had already begun before this event, so a short jitter
				// cannot turn a drag back into a tap.
				boolean dragged = (mode == MODE_DRAG);
				mode = MODE_DRAG;
				latestMode = MODE_DRAG;
				PointF moveP = new PointF(event.getX(), event.getY());
				float dist = distance(startP, moveP);
				// Movements of 10 pixels or less from the last anchor are ignored. Before any drag
				// the mode falls back to MODE_BEFORE_DRAG, so a tap with slight jitter can still
				// count as a single tap; a drag stays a drag.
				if (dist > 10) {// TODO : This constant value can also be
								// optimized
					Log.i(MyImageViewN.class.getName(),
							"before postTranslate");
					matrix.postTranslate(event.getX() - startP.x,
							event.getY() - startP.y);
					Log.i(MyImageViewN.class.getName(), "after postTranslate");
					startP.set(event.getX(), event.getY());
					isZoomed = true;
				} else if (!dragged) {
					mode = MODE_BEFORE_DRAG;
					latestMode = MODE_BEFORE_DRAG;
				}
				break;
			case MODE_BEFORE_ZOOM:
			case MODE_ZOOM:
                mode = MODE_ZOOM;
                latestMode = MODE_ZOOM;
                float newDist = spacing(event);
                float newAngle = getAngle(event);
                // Ratio of current to baseline finger spacing, e.g. 260 / 200 = 1.3.
                float scale = newDist / oldDist;

                float deltaAngle = newAngle - oldAngle;
                // Takes the shorter way round the 0/360 boundary: from 350 to 10 degrees the raw
                // delta is -340, which becomes -1 * (-1 * 20) = 20.
                if( Math.abs(deltaAngle) > 180.0f ) {
                    deltaAngle = -1.0f * (Math.signum(deltaAngle) * (360.0f - Math.abs(deltaAngle)));
                }

                if( Math.abs(deltaAngle) > 1.0 ) {
                    // Negated because getAngle counts upward-y counterclockwise angles, while the
                    // matrix rotates in screen coordinates where y points down.
                    angle = -1 * deltaAngle;
                    matrix.postRotate(angle, midP.x, midP.y);
                    Log.i(MyImageViewN.class.getName(), "post rotate oldAngle : " + oldAngle + ", newAngle : " + newAngle);
                    oldAngle = newAngle;
                    isZoomed = true;
                }
                // Scaling applies only once the spacing has changed by more than 15 pixels; with
                // the baseline 200 and 260 now, the image scales by 1.3 about midP.
                if( Math.abs(newDist - oldDist) > 15.0 ) {
                    Log.i(MyImageViewN.class.getName(), "before post scale");
                    matrix.postScale(scale, scale, midP.x, midP.y);
                    Log.i(MyImageViewN.class.getName(), "after post scale");

                    oldDist = newDist;

                    currentScale *= scale;
                    isZoomed = true;
                }

				break;
			default:
				break;
			}
			break;
		}

		setImageMatrix(matrix);
		return true;
	}

	/**
	 * The class for double tab event handling. It is static class
	 */

	public static class ResultHandler extends Handler {

		/**
		 * Weak, so a pending delayed message does not keep the view alive; if the view is gone,
		 * the message is dropped.
		 */
		private final WeakReference<MyImageViewN> myImgView;

		public ResultHandler(MyImageViewN imgView) {
			myImgView = new WeakReference<MyImageViewN>(imgView);
		}

		@Override
		public void handleMessage(Message msg) {
			MyImageViewN view = myImgView.get();
			if (view != null) {
				view.handleMessage(msg);
			}
		}
	}

	protected static final int HDLER_DOUBLE_TAB_INTERVAL_OVER = 1;

	protected void doubleTab(MotionEvent event) {
		// Because a drag, pinch or twist also sets isZoomed, a double tap after any of them resets
		// the view instead of zooming further.
		if (!isZoomed) {
			Log.e(MyImageViewN.class.getName(),
					"before calling matrix.postScale");
			// Zooms 2.5 times about the second tap point.
			matrix.postScale(DOUBLE_TAB_SCALE, DOUBLE_TAB_SCALE, event.getX(),
					event.getY());
            currentScale *= DOUBLE_TAB_SCALE;
			isZoomed = true;
			Log.e(MyImageViewN.class.getName(),
					"after calling matrix.postScale");
		} else {
			// TODO==================================================
			// revert to original
			// fill out required logic for path scale
			// =======================================================
			matrix.set(initMatrix);

			float[] values = new float[9];
			matrix.getValues(values);
            // Scale x of the restored initial matrix, which is the fit scale since that matrix has
            // no rotation.
            currentScale = values[0];
            isZoomed = false;
		}
	}

	protected void singleTab(float x, float y) {
		Context context = this.getContext();
		// Only a hosting context that implements CustomViewEventHandler receives taps; otherwise
		// the tap is dropped.
		if (context instanceof CustomViewEventHandler) {
			((CustomViewEventHandler) context).handleSingleTabEvent(this, x, y);
		}
	}

	/**
	 * Needs at least two pointers; the touch handler calls it only after ACTION_POINTER_DOWN.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);

		return (float) Math.sqrt(x * x + y * y);
	}

	private float distance(PointF p1, PointF p2) {
		float x = p1.x - p2.x;
		float y = p1.y - p2.y;
		return (float) Math.sqrt(x * x + y * y);
	}

	private void getMidPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	protected void handleMessage(Message msg) {
		switch (msg.arg1) {
		// Reports a tap only if the finger is up and the last phase was still a plain touch, not a
		// drag, zoom or double tap.
		case HDLER_DOUBLE_TAB_INTERVAL_OVER:

			if (mode == MODE_NONE && latestMode == MODE_BEFORE_DRAG) {
				singleTab(singleTabX, singleTabY);
			}
			break;

		}
	}

	// angle of the line between the first two pointers, in degrees
	private float getAngle(MotionEvent e){
		double dx = e.getX(0) - e.getX(1);
		// Y is negated so angles grow counterclockwise as on standard axes; pointer 0 at (200,100)
		// and pointer 1 at (100,200) give dx 100, dy 100 and 45 degrees.
		double dy = -1.0f * (e.getY(0) - e.getY(1));

        double radian = Math.atan2(dy, dx);
        //change radian to degree
        double degree = Math.toDegrees(radian);
        //map negative angles into the (0~360) range
        if(!(degree >= 0)) {
            // atan2 gives values in (-180, 180], so, for example, -30 becomes 330 and the result
            // stays in [0, 360).
            degree = 360 - Math.abs(degree);
        }
		return (float)degree;
	}
}
