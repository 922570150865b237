/*
 * Static helpers that move a point or rectangle from one view's coordinates to another's, using
 * the on-screen positions of the two views, plus a squared-distance function.
 */
package com.jaldarix.engine;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

public class CoordinateUtil {
	
	public static Point convertPoint(Point p, View v, View toView ) {
		int fromLocation[] = new int[2]; 
		int toLocation[] = new int[2]; 
		v.getLocationOnScreen(fromLocation);  
		toView.getLocationOnScreen(toLocation);
		return new Point(p.x + fromLocation[0] - toLocation[0], p.y + fromLocation[1] - toLocation[1]);
	}
	
	public static Rect convertRect(Rect r, View v, View toView) {
		int fromLocation[] = new int[2]; 
		int toLocation[] = new int[2]; 
		v.getLocationOnScreen(fromLocation);  
		toView.getLocationOnScreen(toLocation);
		int offx = fromLocation[0] - toLocation[0];
		int offy = fromLocation[1] - toLocation[1];
		return new Rect(r.left + offx, r.top + offy, r.right + offx, r.bottom + offy);
	}
	/**
	 * Squared distance, with no square root taken. For (0,0) and (3,4) it returns 25.
	 */
	public static float pointLengthQuadratic(float x1, float y1, float x2, float y2) {
		float dx = x1 - x2;
		float dy = y1 - y2;
		return dx * dx + dy * dy;
	}

}
