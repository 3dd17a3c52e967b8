/*
 * Draws a floor's walking paths, or its survey or test points, over a zoomable floor image, and
 * turns single taps into selection changes. Every drawn shape and every hit test passes through
 * wgs84ToImgCoords. That method rotates each latitude/longitude about the floor centre in UTM,
 * scales it into the floor image's SW–NE box, and applies the view matrix to reach view pixels.
 * Both onDraw and singleTab branch on the Controller's service type: WS handles paths, and the
 * four point modes use the floor's survey or test list. A tap updates selection on the Floor,
 * triggers a redraw and reports the outcome to the hosting Context when that Context implements
 * CustomViewEventHandler.
 */
package kr.vallavo.isilab.wstool.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;

import java.util.List;

import kr.vallavo.isilab.wstool.activities.interfaces.CustomViewEventHandler;
import kr.vallavo.isilab.wstool.controller.Controller;
import kr.vallavo.isilab.wstool.models.DrawablePoint;
import kr.vallavo.isilab.wstool.models.Floor;
import kr.vallavo.isilab.wstool.models.Point;

import uk.me.jstott.jcoord.LatLng;
import uk.me.jstott.jcoord.UTMRef;

/**
 * Sizes follow the zoom: stroke widths, circle radii and arrow size are all multiples of
 * thickness, which onDraw recomputes from currentScale on every frame.
 */
public class FloorImageViewN extends MyImageViewN {
	
	/**
	 * Results of checkPathTouchedOrNot: TOUCEHD when the hit path's selection update returns true,
	 * CANCEL when it returns false, NOT when no path was hit; singleTab turns the first two into
	 * handler flags (true, true) and (true, false).
	 */
	protected static final int PATH_TOUCEHD = 0;
	protected static final int PATH_CANCEL_TOUCEHD = 1;
	protected static final int PATH_NOT_TOUCEHD = 2;
	/**
	 * Results of checkPointTouchedOrNot, with the same meaning as the path codes above but for
	 * survey or test points.
	 */
	protected static final int POINT_TOUCEHD = 3;
	protected static final int POINT_CANCEL_TOUCEHD = 4;
	protected static final int POINT_NOT_TOUCEHD = 5;

	private Paint drawLinePaint;
	private Paint drawStartEndPaint;
	private Paint drawOutline;
	/**
	 * Set at the start of every onDraw to max(currentScale, MIN_THICKNESS); getTriangleCoordinate
	 * also reads it, so arrows use the value of the frame being drawn.
	 */
	protected float thickness;
	/**
	 * Fixed once in initPaint from currentScale as it stands then, floored at MIN_THICKNESS; line
	 * widths are initThickness * thickness, e.g. 1.5 * 2.0 = 3 for an unselected line at scale 2.
	 */
	protected float initThickness;
	// To add an arrow
	protected static final float ANGULAR_POINT_HEIGHT = 10;
	protected static final float MIN_THICKNESS = 1.5f;
	/**
	 * Tolerances in view coordinates, compared with touch x and y after wgs84ToImgCoords has
	 * applied the view matrix, so they keep the same size at any zoom.
	 */
	protected static final float ALLOWED_ERROR_DISTANCE = 30;
	protected static final float ALLOWED_ERROR_DISTANCE_FOR_POINT = 30;

	/**
	 * When true, singleTab still runs the superclass handling but skips hit testing and handler
	 * callbacks; set through disableTouch.
	 */
	private boolean disableToTouchPath = false;
	
	private Controller controller = null;

	public FloorImageViewN(Context context) {
		this(context, null);
	}

	public FloorImageViewN(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * initPaint reads currentScale as the superclass constructor leaves it, so it must run after
	 * super.
	 */
	public FloorImageViewN(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
		
		disableToTouchPath = false;
		controller = Controller.getInstace();
	}

	/**
	 * thickness still holds its default 0 here, so these stroke widths start at 0; onDraw sets the
	 * widths of drawLinePaint and drawOutline before drawing with them, and drawStartEndPaint is
	 * only used for fills.
	 */
	private void initPaint() {
		// Line will be at ANY zoom level:
		initThickness = currentScale > MIN_THICKNESS ? currentScale
				: MIN_THICKNESS;

		drawStartEndPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		drawStartEndPaint.setColor(Color.RED);
		drawStartEndPaint.setStrokeWidth(thickness); 
		drawStartEndPaint.setStyle(Paint.Style.FILL);

		drawLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		drawLinePaint.setColor(Color.BLUE);
		drawLinePaint.setStrokeWidth(thickness); 
		drawLinePaint.setStyle(Paint.Style.FILL);

		drawOutline = new Paint(Paint.ANTI_ALIAS_FLAG);
		drawOutline.setColor(Color.BLACK);
		drawOutline.setStrokeWidth(thickness / 2);

		triangle = new Path();
		triangle.setFillType(Path.FillType.WINDING);
	}

	/**
	 * One Path object is used for every arrow, and onDraw resets it before building each triangle.
	 */
	private Path triangle;

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		//currentScale is horizontal and vertical scale of the image.
		this.thickness = currentScale > MIN_THICKNESS ? currentScale : MIN_THICKNESS;
		
		// The outline is half the base line width, e.g. 1.5 * 2.0 / 2 = 1.5.
		drawOutline.setStrokeWidth(initThickness * thickness / 2);
		
		Log.i("FloorImageVIew", "onDraw");

		Matrix matrix = this.getImageMatrix();
		float[] values = new float[9];
		matrix.getValues(values);

		// Without a floor, only the superclass image is drawn.
		Floor floor = controller.getFloor();
		if (floor == null)
			return;
		
		switch(controller.getSrvcType()){
		case WS:
			List<kr.vallavo.isilab.wstool.models.Path> paths = floor.getPaths();
			if (paths != null && paths.size() > 0) {
				for (kr.vallavo.isilab.wstool.models.Path path : paths) {
					List<Point> points = path.getPoints();

					// Selected paths are 1.5 times as wide; collected and uncollected paths differ
					// only in colour. The paint is shared across paths, so each branch must set
					// both colour and width.
					if (path.isSelected()) {
						drawLinePaint.setColor(Color.rgb(38, 136, 222));
						drawLinePaint.setStrokeWidth(initThickness * thickness * 1.5f);
					} else {
						if (path.isCollected()) {
							drawLinePaint.setColor(Color.rgb(128, 173, 151));
							drawLinePaint.setStrokeWidth(initThickness * thickness);
						} else {
							drawLinePaint.setColor(Color.rgb(224, 126, 126));
							drawLinePaint.setStrokeWidth(initThickness * thickness);
						}
					}

					if (points != null) {
						int pointsCnt = points.size();
						// A path needs at least two points; with fewer, nothing is drawn for it,
						// not even the end circle.
						if (pointsCnt > 1) {
							Point curPoint = null;
							Point oldPoint= points.get(0);
							float[] oldP, curP;

							for (int i = 1; i < pointsCnt; i++) {
								curPoint = points.get(i);

								// Both endpoints are converted for each segment, so interior
								// points are converted twice per frame.
								oldP = wgs84ToImgCoords(floor, oldPoint.getLng(), oldPoint.getLat());
								curP = wgs84ToImgCoords(floor, curPoint.getLng(), curPoint.getLat());
								
								canvas.drawLine(oldP[0], oldP[1], curP[0], curP[1], drawLinePaint);

								// if a path is current selected path, draw arrow.;
								if (path.isSelected()) {
									// The arrow sits at the segment's start and points toward its
									// end. It is stroked in black first, then filled; on the first
									// segment the fill is red to mark where the path begins.
									PointF[] triangleCoordi = getTriangleCoordinate(
											floor, oldPoint, curPoint);

									canvas.drawLine(triangleCoordi[0].x,
											triangleCoordi[0].y,
											triangleCoordi[1].x,
											triangleCoordi[1].y, drawOutline);
									canvas.drawLine(triangleCoordi[1].x,
											triangleCoordi[1].y,
											triangleCoordi[2].x,
											triangleCoordi[2].y, drawOutline);
									canvas.drawLine(triangleCoordi[2].x,
											triangleCoordi[2].y,
											triangleCoordi[0].x,
											triangleCoordi[0].y, drawOutline);

									triangle.reset();
									triangle.moveTo(triangleCoordi[0].x,
											triangleCoordi[0].y);
									triangle.lineTo(triangleCoordi[1].x,
											triangleCoordi[1].y);
									triangle.lineTo(triangleCoordi[2].x,
											triangleCoordi[2].y);
									triangle.lineTo(triangleCoordi[0].x,
											triangleCoordi[0].y);
									triangle.close();

									if (i == 1)
										canvas.drawPath(triangle,
												drawStartEndPaint);
									else 
										canvas.drawPath(triangle, drawLinePaint);
								}
								oldPoint = curPoint;
							}
							
							// After the loop, curPoint holds the last point, which gets a red
							// filled circle of radius 2 * initThickness * thickness, then the same
							// circle stroked in black.
							if (path.isSelected() && curPoint != null) { // Draw for End icon - circle.
								curP = wgs84ToImgCoords(floor, curPoint.getLng(),
										curPoint.getLat());
								canvas.drawCircle(curP[0], curP[1],
										initThickness * thickness * 2,
										drawStartEndPaint);
								
								drawOutline.setStyle(Paint.Style.STROKE);
								canvas.drawCircle(curP[0], curP[1],
										initThickness * thickness * 2f,
										drawOutline);
							}
						}
					}
				}
			}
			break;
		case WIFI_SVY_P:
		case WIFI_TST_P:
		case BLE_SVY_P:
		case BLE_TST_P:
			// SVY modes draw the floor's survey points and TST modes its test points; the inner
			// switch reads the service type again to pick the list.
			List<DrawablePoint> lPoint = null;
			switch (controller.getSrvcType()) {
			case WIFI_SVY_P:
			case BLE_SVY_P:
				lPoint = floor.getSurveyPoints();
				break;
			case WIFI_TST_P:
			case BLE_TST_P:
				lPoint = floor.getTestPoints();
				break;
			default:
				break;
			}

			if (lPoint != null) {
				for (DrawablePoint point : lPoint) {
					// Same colour and width scheme as for paths, again set in every branch because
					// the paint is shared.
					if (point.isSelected()) {
						drawLinePaint.setColor(Color.rgb(38, 136, 222));
						drawLinePaint.setStrokeWidth(initThickness * thickness * 1.5f);
					} else {
						if (point.isCollected()) {
							drawLinePaint.setColor(Color.rgb(128, 173, 151));
							drawLinePaint.setStrokeWidth(initThickness * thickness);
						} else {
							drawLinePaint.setColor(Color.rgb(224, 126, 126));
							drawLinePaint.setStrokeWidth(initThickness * thickness);
						}
					}

					float[] p = wgs84ToImgCoords(floor, point.getLng(), point.getLat());
					
					// Each point is a filled circle with a black outline, e.g. radius 2 * 1.5 *
					// 2.0 = 6.
					canvas.drawCircle(p[0], p[1], initThickness * thickness * 2f,
							drawLinePaint);
					
					drawOutline.setStyle(Paint.Style.STROKE);
					canvas.drawCircle(p[0], p[1], initThickness * thickness * 2f,
							drawOutline);

				}
			}

			break;
		default:
			break;
		}
	}

	/**
	 * Returns [base corner, base corner, tip] in view coordinates for an arrow based at oldP and
	 * aimed at curP. Example: horizontal segment (100,200) to (300,200) with thickness 1.5 gives
	 * third = 5 and height = 15, so base corners (100,195) and (100,205) and tip (115,200).
	 */
	protected PointF[] getTriangleCoordinate(Floor floor,
			Point oldP, Point curP) {

		PointF[] points = new PointF[3];
		for (int i = 0; i < 3; i++)
			points[i] = new PointF();
		
		float thirdOfArrowHeight = ANGULAR_POINT_HEIGHT * thickness / 3;
		float arrowHeight = ANGULAR_POINT_HEIGHT * thickness;

		float[] oldPoint = wgs84ToImgCoords(floor, oldP.getLng(), oldP.getLat());
		float[] curPoint = wgs84ToImgCoords(floor, curP.getLng(), curP.getLat());

		double p1ScreenXcoord = oldPoint[0], p1ScreenYcoord = oldPoint[1];
		double p2ScreenXcoord = curPoint[0], p2ScreenYcoord = curPoint[1];

		// case vertical line
		if (Math.abs(p2ScreenXcoord - p1ScreenXcoord) < 1) {
			points[0].set((float)(p1ScreenXcoord - thirdOfArrowHeight), (float)p1ScreenYcoord);
			points[1].set((float)(p1ScreenXcoord + thirdOfArrowHeight), (float)p1ScreenYcoord);
			
			// Screen y grows downward, so the tip goes down when curP is below oldP.
			if (p1ScreenYcoord < p2ScreenYcoord)
				points[2].set((float)p1ScreenXcoord, (float)(p1ScreenYcoord + arrowHeight));
			else
				points[2].set((float)p1ScreenXcoord, (float)(p1ScreenYcoord - arrowHeight));
		}
		// case horizontal line
		else if (Math.abs(p2ScreenYcoord - p1ScreenYcoord) < 1) {
			points[0].set((float)p1ScreenXcoord, (float)(p1ScreenYcoord - thirdOfArrowHeight));
			points[1].set((float)p1ScreenXcoord, (float)(p1ScreenYcoord + thirdOfArrowHeight));
			if (p1ScreenXcoord < p2ScreenXcoord)
				points[2].set((float)(p1ScreenXcoord + arrowHeight), (float)p1ScreenYcoord);
			else
				points[2].set((float)(p1ScreenXcoord - arrowHeight), (float)p1ScreenYcoord);
		}

		else {
			// line equation for this position equation : ax + b
			double gradient = calculateGradient(p1ScreenXcoord, p1ScreenYcoord,
					p2ScreenXcoord, p2ScreenYcoord); // a
			double intercept = calculateIntercept(p1ScreenXcoord,
					p1ScreenYcoord, gradient); // b

			// line equation for complementary line
			double orthoGradient = -1.0d / gradient;
			double orthoIntercept = calculateIntercept(p1ScreenXcoord,
					p1ScreenYcoord, orthoGradient);
			
			// Base corners lie on the perpendicular through oldP at distance thirdOfArrowHeight.
			// Putting y = m x + c into (x - x1)^2 + (y - y1)^2 = r^2 gives this quadratic, solved
			// by the formula below. The horizontal branch guarantees gradient is not zero, so
			// -1/gradient is finite.
			double a1 = 1+orthoGradient*orthoGradient;
			double b1 = -2*(p1ScreenXcoord-(orthoIntercept-p1ScreenYcoord)*orthoGradient);
			double c1 = (orthoIntercept-p1ScreenYcoord)*(orthoIntercept-p1ScreenYcoord) - thirdOfArrowHeight*thirdOfArrowHeight + p1ScreenXcoord*p1ScreenXcoord;
			
			double rx1 = (float)((-1*b1-Math.sqrt(b1*b1-4*a1*c1))/(2*a1));
			double rx2 = (float)((-1*b1+Math.sqrt(b1*b1-4*a1*c1))/(2*a1));
			double ry1 = orthoGradient*rx1 + orthoIntercept;
			double ry2 = orthoGradient*rx2 + orthoIntercept;
			
			points[0].set((float)rx1, (float)ry1);
			points[1].set((float)rx2, (float)ry2);
			
			// The same circle–line intersection along the segment's own line, with radius
			// arrowHeight, gives two candidate tips, one on each side of oldP.
			a1 = 1+gradient*gradient;
			b1 = -2*(p1ScreenXcoord-(intercept-p1ScreenYcoord)*gradient);
			c1 = (intercept-p1ScreenYcoord)*(intercept-p1ScreenYcoord) - arrowHeight*arrowHeight + p1ScreenXcoord*p1ScreenXcoord;
			
			rx1 = (float)((-1*b1-Math.sqrt(b1*b1-4*a1*c1))/(2*a1));
			rx2 = (float)((-1*b1+Math.sqrt(b1*b1-4*a1*c1))/(2*a1));
			ry1 = gradient*rx1 + intercept;
			ry2 = gradient*rx2 + intercept;

			// select one point that is inside of line range. A segment shorter than the arrow holds
			// neither, and then the root on curP's side is taken: rx1 is the one with smaller x.
			boolean l1 = true;
			// With a1 > 0, rx1 lies left of oldP, so l1 can only hold when curP is also to the
			// left; in effect the tip is rx1 when curP is left of oldP and rx2 otherwise.
			if (p1ScreenXcoord < p2ScreenXcoord) {
				l1 = l1 && !(rx1 < p1ScreenXcoord) && !(rx1 > p2ScreenXcoord);
			} else
				l1 = l1 && !(rx1 < p2ScreenXcoord) && !(rx1 > p1ScreenXcoord);
			
			if (p1ScreenYcoord < p2ScreenYcoord)
				l1 = l1 && !(ry1 < p1ScreenYcoord) && !(ry1 > p2ScreenYcoord);
			else
				l1 = l1 && !(ry1 < p2ScreenYcoord) && !(ry1 > p1ScreenYcoord);

			if (l1 || p2ScreenXcoord < p1ScreenXcoord)
				points[2].set((float)rx1, (float)ry1);
			else
				points[2].set((float)rx2, (float)ry2);
		}
		
		return points;
	}
	
	/**
	 * Runs the superclass tap handling first, then hit-tests in the current mode unless disabled.
	 * A hit redraws and reports touched = true, with the second flag taken from the selection
	 * result; a miss reports (false, false) without redrawing. Exceptions from the checks, such as
	 * a floor with no paths, are logged and the tap is dropped. Other service types do nothing
	 * here.
	 */
	@Override
	protected void singleTab(float x, float y) {
		super.singleTab(x, y);
		if (!disableToTouchPath){
			Context context = getContext();
			CustomViewEventHandler handler = null;
			// Callbacks go only to a hosting Context that implements CustomViewEventHandler;
			// without one, selection still changes and the view still redraws.
			if(context instanceof CustomViewEventHandler) 
				handler = (CustomViewEventHandler) (context);
			switch(controller.getSrvcType()){
			case WS:
				try {
					int checkTouchedObj = checkPathTouchedOrNot(x, y);
					switch (checkTouchedObj) {
					case PATH_TOUCEHD:
						invalidate();
						if (handler != null)
							handler.handlePathTouchEvent(this, true, true, x,
									y);
						break;
					case PATH_CANCEL_TOUCEHD:
						invalidate();
						if (handler != null)
							handler.handlePathTouchEvent(this, true, false, x,
									y);
						break;
					case PATH_NOT_TOUCEHD:
						if (handler != null)
							handler.handlePathTouchEvent(this, false, false, x,
									y);
						break;
					}

				} catch (Exception e) {
					Log.e(FloorImageViewN.class.getName(), "singleTab() fail to update touched path. " + e.getMessage());
				}
				break;
			case WIFI_SVY_P:
			case WIFI_TST_P:
			case BLE_SVY_P:
			case BLE_TST_P:
				try{
				
				int checkTouchedObj = checkPointTouchedOrNot(x, y);
				switch (checkTouchedObj) {
				case POINT_TOUCEHD:
					invalidate();
					if (handler != null)
						handler.handlePointTouchEvent(this, true, true, x,
								y);
					break;
				case POINT_CANCEL_TOUCEHD:
					invalidate();
					if (handler != null)
						handler.handlePointTouchEvent(this, true, false, x,
								y);
					break;
				case POINT_NOT_TOUCEHD:
					if (handler != null)
						handler.handlePointTouchEvent(this, false, false, x,
								y);
					break;
				}

			} catch (Exception e) {
				Log.e(FloorImageViewN.class.getName(), "singleTab() fail to update touched path. " + e.getMessage());
			}
				break;
			}
			
		}

	}
	
	/**
	 * Check If user touched on a point or not.
	 * If user touched on a point, update seleted point list.
	 * @param x screen X coordinate of touch point.
	 * @param y screen Y coordinate of touch point.
	 * @return result type( one of POINT_TOUCEHD, POINT_CANCEL_TOUCEHD, POINT_NOT_TOUCEHD )
	 * @throws Exception if there is no point list for the current service type.
	 */
	private int checkPointTouchedOrNot(float x, float y) throws Exception {
		// The first point in list order within ALLOWED_ERROR_DISTANCE_FOR_POINT wins and the loop
		// stops. Example: a point mapped to (100,100) and a tap at (118,124) are exactly sqrt(324
		// + 576) = 30 apart, which counts as a hit.
		int iResultType = POINT_NOT_TOUCEHD;
		Floor floor = controller.getFloor();
		
		List<DrawablePoint> lPoint = null;
		switch (controller.getSrvcType()) {
		case WIFI_SVY_P:
		case BLE_SVY_P:
			lPoint = floor.getSurveyPoints();
			break;
		case WIFI_TST_P:
		case BLE_TST_P:
			lPoint = floor.getTestPoints();
			break;
		default:
			break;
		}
		// Any mode other than the four point modes leaves lPoint null and ends here.
		if (lPoint == null)
			throw new Exception("lPoint is null");

		for (DrawablePoint point : lPoint) {
			float[] imgScaleP = wgs84ToImgCoords(floor, point.getLng(), point.getLat());
			double first = Math.pow(imgScaleP[0] - x, 2);
			double second = Math.pow(imgScaleP[1] - y, 2);
			if (Math.sqrt(first + second) <= ALLOWED_ERROR_DISTANCE_FOR_POINT) {
				boolean isSuccess = false;
				switch (controller.getSrvcType()) {
				case WIFI_SVY_P:
				case BLE_SVY_P:
					isSuccess = floor.updateSelectedSurveyPoint(point);
					break;
				case WIFI_TST_P:
				case BLE_TST_P:
					isSuccess = floor.updateSelectedTestPoint(point);
					break;
				default:
					break;
				}

				// The update result chooses the code: true gives POINT_TOUCEHD, false gives
				// POINT_CANCEL_TOUCEHD.
				iResultType = isSuccess ? POINT_TOUCEHD
						: POINT_CANCEL_TOUCEHD;
				break;
			} else {
				iResultType = POINT_NOT_TOUCEHD;
			}
		}
		return iResultType;
	}

	/**
	 * Check If user touched on a line or not.
	 * If user touched on a line, update seleted path list.
	 * @param x screen X coordinate of touch point.
	 * @param y screen Y coordinate of touch point.
	 * @return result type( one of PATH_TOUCEHD, PATH_CANCEL_TOUCEHD, PATH_NOT_TOUCEHD )
	 * @throws Exception if there is no floor or the floor has no paths.
	 */
	private int checkPathTouchedOrNot(float x, float y) throws Exception {
		Floor floor = controller.getFloor();
		if (floor == null)
			throw new Exception("Floor is null");
		List<kr.vallavo.isilab.wstool.models.Path> lWSPath = floor.getPaths();
		if (lWSPath == null || lWSPath.size() == 0)
			throw new Exception("Floor has null paths or has path of size");

		// Paths are tested in list order, and only the first hit path has its selection updated.
		int iResultType = PATH_NOT_TOUCEHD;
		for (kr.vallavo.isilab.wstool.models.Path path : lWSPath) {
			boolean isPathTouched = isPathTouched(floor, path, x, y);
			if (isPathTouched) {
				iResultType = floor.updateSelectedPath(path) ? PATH_TOUCEHD
						: PATH_CANCEL_TOUCEHD;
				break;
			}
		}
		return iResultType;
	}

	/**
	 * check line is touched!!
	 * 
	 * @param floor
	 *            floor the path belongs to
	 * @param path
	 *            path to check
	 * @param x
	 *            screen x
	 * @param y
	 *            screen y
	 * @return touched or not
	 */
	private boolean isPathTouched(Floor floor, kr.vallavo.isilab.wstool.models.Path path, float x, float y) {
		// Walks consecutive point pairs and returns true at the first segment within tolerance.
		// isLinkTouched receives the pair in reversed order, which leaves the result unchanged
		// because its test treats both endpoints alike.
		boolean linkTouched = false;

		if (path == null) {
			return linkTouched;
		}

		List<Point> points = path.getPoints();

		if (points == null || points.size() < 2) {
			return linkTouched;
		}

		int pointNum = points.size();
		Point p1 = points.get(0);
		for (int i = 1; i < pointNum; i++) {
			Point p2 = points.get(i);
			linkTouched = isLinkTouched(floor, p2, p1, x, y);

			if (linkTouched) {
				return linkTouched;
			}

			p1 = p2;
		}

		return linkTouched;
	}

	/**
	 * Two stages. First, the segment's bounding box is grown by ALLOWED_ERROR_DISTANCE on every
	 * side, which stops taps beyond the ends from matching. Second, the perpendicular distance to
	 * the line through both endpoints is checked. Example: segment (0,0)-(100,100), tap (50,70):
	 * gradient 1, intercept 0, distance |50 - 70| / sqrt 2 ≈ 14.1 < 30, a hit; tap (150,150) lies
	 * on the line but beyond the box limit of 130, a miss.
	 */
	private boolean isLinkTouched(Floor floor, Point p1, Point p2, float x, float y) {
		boolean linkTouched = true;

		float[] arrP1 = wgs84ToImgCoords(floor, p1.getLng(), p1.getLat());
		float[] arrP2 = wgs84ToImgCoords(floor, p2.getLng(), p2.getLat());

		double p1ScreenXcoord = arrP1[0], p1ScreenYcoord = arrP1[1];
		double p2ScreenXcoord = arrP2[0], p2ScreenYcoord = arrP2[1];

		if (p1ScreenXcoord < p2ScreenXcoord) {
			linkTouched = linkTouched
					&& !(x < p1ScreenXcoord - ALLOWED_ERROR_DISTANCE)
					&& !(x > p2ScreenXcoord + ALLOWED_ERROR_DISTANCE);
		} else
			linkTouched = linkTouched
					&& !(x < p2ScreenXcoord - ALLOWED_ERROR_DISTANCE)
					&& !(x > p1ScreenXcoord + ALLOWED_ERROR_DISTANCE);
		if (p1ScreenYcoord < p2ScreenYcoord)
			linkTouched = linkTouched
					&& !(y < p1ScreenYcoord - ALLOWED_ERROR_DISTANCE)
					&& !(y > p2ScreenYcoord + ALLOWED_ERROR_DISTANCE);
		else
			linkTouched = linkTouched
					&& !(y < p2ScreenYcoord - ALLOWED_ERROR_DISTANCE)
					&& !(y > p1ScreenYcoord + ALLOWED_ERROR_DISTANCE);
		if (!linkTouched)
			return linkTouched;
		// case vertical line
		if (Math.abs(p2ScreenXcoord - p1ScreenXcoord) < 1) {
			// A near-vertical segment would give a huge or infinite gradient, so the horizontal
			// distance to the segment is used instead.
			linkTouched = Math.abs(p2ScreenXcoord - x) < ALLOWED_ERROR_DISTANCE;
		} else {
			// line equation for this position equation : ax + b
			double gradient = calculateGradient(p1ScreenXcoord, p1ScreenYcoord,
					p2ScreenXcoord, p2ScreenYcoord); // a
			double intercept = calculateIntercept(p1ScreenXcoord,
					p1ScreenYcoord, gradient); // b
			// The point-to-line distance for y = a x + b is |a x - y + b| / sqrt(a^2 + 1); with
			// gradient 0 it reduces to |y - b|.
			double distance = Math.abs(gradient * x - y + intercept)
					/ Math.sqrt(gradient * gradient + 1);
			linkTouched = distance < ALLOWED_ERROR_DISTANCE;
		}
		return linkTouched;
	}

	/**
	 * Calculate gradient of line with 2 point.
	 * 
	 * @param p1Xcoord
	 *            p1's x coordinate
	 * @param p1Ycoord
	 *            p1's y coordinate
	 * @param p2Xcoord
	 *            p2's x coordinate
	 * @param p2Ycoord
	 *            p2's y coordinate
	 * @return gradient of line between p1 and p2 ( ycor = gradient * xcoord +
	 *         intercept )
	 */
	private double calculateGradient(double p1Xcoord, double p1Ycoord,
			double p2Xcoord, double p2Ycoord) {
		// Every caller first makes sure the x difference is at least 1, so the division has a
		// non-zero divisor.
		return (p2Ycoord - p1Ycoord) / (p2Xcoord - p1Xcoord);
	}

	/**
	 * Calculate intercept of line with gradient and one point.
	 * 
	 * @param pXcoord
	 *            point's x coordinate
	 * @param pYcoord
	 *            point's y coordinate
	 * @param gradient
	 *            calculated gradient, use calculateGradient()
	 * @return intercept of the line ( ycor = gradient * xcoord +
	 *         intercept ) c = y - ax
	 */
	private double calculateIntercept(double pXcoord, double pYcoord,
			double gradient) {
		return pYcoord - gradient * pXcoord;
	}

	/**
	 * Together with rotateToY, rotates (imgX, imgY) about (centerX, centerY) by angle degrees,
	 * counter-clockwise in easting/northing axes; e.g. 90 degrees turns (1,0) about the origin
	 * into (0,1).
	 */
	private double rotateToX( double angle, double centerX, double centerY, double imgX, double imgY ) {
	    return centerX + Math.cos(Math.toRadians(angle))*(imgX - centerX) -
	                     Math.sin(Math.toRadians(angle))*(imgY - centerY);
	}
	
	private double rotateToY( double angle, double centerX, double centerY, double imgX, double imgY ) {
	    return centerY + Math.sin(Math.toRadians(angle))*(imgX - centerX) +
	                     Math.cos(Math.toRadians(angle))*(imgY - centerY);
	}
	/** 
	 * Return screen coordinates of a WGS84 point.
	 * @param floor a floor of current ws(use wgs84 area points and floor image).
	 * @param lng longitude of point.
	 * @param lat latitude of point.
	 * @return screen coordination array( float[x_coordinate, y_coordinate] ).
	 */
	private float[] wgs84ToImgCoords(Floor floor, double lng, double lat) {
		// Steps: lat/lng to UTM, rotate about the floor centre by the floor angle, convert back to
		// lat/lng in the same UTM zone, scale linearly into image pixels, then map through the
		// inherited matrix to view pixels at the current zoom and pan.
		double angle = floor.getAngle();
		// The centre is the midpoint of the floor's NE and SW X/Y values; these are rotated
		// together with easting and northing, so they are treated in the same units.
		double floorCenterX = (floor.getNeX() + floor.getSwX())/2;
		double floorCenterY = (floor.getNeY() + floor.getSwY())/2;
		UTMRef utm = new LatLng(lat, lng).toUTMRef();
		
		// rotate origin
		double originUtmRotationX = rotateToX(angle, floorCenterX, floorCenterY, utm.getEasting(), utm.getNorthing());
		double originUtmRotationY = rotateToY(angle, floorCenterX, floorCenterY, utm.getEasting(), utm.getNorthing());
		
		utm = new UTMRef(originUtmRotationX, originUtmRotationY, utm.getLatZone(), utm.getLngZone());
		LatLng utmToLatlng = utm.toLatLng();
		// x grows with longitude from the SW edge. y is measured down from the NE latitude because
		// image rows run southward, so the SW corner maps to (0, imageHeight) before the matrix.
		float[] imageScaled = { (float) (imageWidth * (utmToLatlng.getLng() - floor.getSwLng()) / (floor.getNeLng() - floor.getSwLng())),
	    		(float) (imageHeight * (floor.getNeLat() - utmToLatlng.getLat()) / (floor.getNeLat() - floor.getSwLat()))	};

		// mapPoints transforms the array in place; touch tests compare against these view
		// coordinates.
		matrix.mapPoints(imageScaled);
		return imageScaled;
	}

	public boolean isDisableToTouchPath() {
		return disableToTouchPath;
	}

	/**
	 * Passing true stops taps from changing selection or reaching the handler until false is
	 * passed again.
	 */
	public void disableTouch(boolean b) {
		disableToTouchPath = b;
	}

}
