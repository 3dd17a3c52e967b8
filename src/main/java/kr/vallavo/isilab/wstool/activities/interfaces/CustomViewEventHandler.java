package kr.vallavo.isilab.wstool.activities.interfaces;

import android.view.View;

/**
 * This interface is needed to handle touch event on path view and point view
 */
public interface CustomViewEventHandler {
	/**
	 * Handle path touch event
	 * 
	 * @param v
	 *            : Custom view
	 * @param isInterSection
	 *            : View is intersection?
	 * @param isNodePath
	 *            : View is path on node
	 * @param x
	 *            : X point on screen
	 * @param y
	 *            : Y point on screen
	 * @throws Exception
	 */
	void handlePathTouchEvent(View v, boolean isInterSection, boolean isNodePath, float x, float y)
			throws Exception;

	/**
	 * Handle point touch event
	 * 
	 * @param v
	 *            : Custom view
	 * @param isInterSection
	 *            : View is intersection?
	 * @param isNodePath
	 *            : View is path on node
	 * @param x
	 *            : X point on screen
	 * @param y
	 *            : Y point on screen
	 * @throws Exception
	 */
	void handlePointTouchEvent(View v, boolean isInterSection, boolean isNodePath, float x, float y)
			throws Exception;

	/**
	 * Handle single tap event
	 * 
	 * @param v
	 *            : Custom view
	 * @param x
	 *            : X point on screen
	 * @param y
	 *            : Y point on screen
	 */
	void handleSingleTabEvent(View v, float x, float y);
}
