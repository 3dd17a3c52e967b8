package kr.vallavo.isilab.wstool.models;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of points forming a survey path; getPoints and the endpoints return null after a
 * failed add or remove.
 */
public class Path {
    private String pathId;
    private List<Point> points;
    private boolean hadCorrectPoint;
    private boolean isSelected;
    private boolean isCollected;
    
    /**
     * Construction of an empty path
     */
    public Path() {
    	this.points = new ArrayList<>();
    	// An empty path counts as correct so its empty list is returned.
    	this.hadCorrectPoint = true;
    	this.isSelected = false;
    	this.isCollected = false;
    }
    
    public Path(String pathId) {
    	this();
    	this.pathId = pathId;
    }
    
    /**
     * Construction of path class
     * @param pathId id of a path 
     * @param points list of points for this one
     * @param isCollected whether this path is already collected
     */
    public Path(String pathId, List<Point> points, boolean isCollected) {
    	this(pathId);
        // Stores the given list itself; a null list makes later adds and size calls throw.
        this.points = points;
        this.isCollected = isCollected;
    }
    
    /**
     * Get the path is selected or not
     * @return Return TRUE if this path is selected
     */
    public boolean isSelected() {
    	return isSelected;
    }
    
    /**
     * Set the path is selected or not
     * @param isSelected a boolean value
     */
    public void setSelected(boolean isSelected) {
    	this.isSelected = isSelected;
    }
    
    public boolean isCollected() {
        return this.isCollected;
    }
    
    public void setCollected(boolean isCollected) {
        this.isCollected = isCollected;
    }
    
    /**
     * Get the ID of a path
     * @return Return path id
     */
    public String getPathId() {
        return pathId;
    }
    
    public void setPathId(String pathId) {
        this.pathId = pathId;
    }
    
    /**
     * Get list of points
     * @return a list of points if all points is correct
     *         otherwise return NULL
     */
    public List<Point> getPoints() {
        return hadCorrectPoint ? points : null;
    }
    
    /**
     * Add a point to this path
     * @param point A path point
     * @return Return TRUE if add successfully, otherwise return FALSE
     */
    public boolean addPoint(Point point) {
    	// The flag reflects only the last add or remove, so one failed remove hides the points
    	// until a later call succeeds.
    	if(this.points.add(point)) this.hadCorrectPoint = true;
    	else this.hadCorrectPoint = false;
    	
    	return this.hadCorrectPoint;
    }
    
    /**
     * Remove a path point
     * @param point A path point
     * @return Return TRUE if remove successfully, otherwise return FALSE
     */
    public boolean removePoint(Point point) {
    	if(this.points.remove(point)) this.hadCorrectPoint = true;
    	else this.hadCorrectPoint = false;
    	
    	return this.hadCorrectPoint;
    }
    
    /**
     * Get the start path point of this
     * @return the start point if contains atleast 2 points
     *         otherwise return NULL
     */
    public Point getStartPoint() {
        // A path needs at least two points to have a start or end; a single point gives null.
        return hadCorrectPoint && (points.size() > 1) ? points.get(0) : null;
    }
    
    /**
     * Get the end path point of this
     * @return the end point if contains atleast 2 points
     *         otherwise return NULL
     */
    public Point getEndPoint() {
        int size = points.size();
        return hadCorrectPoint && (size > 1) ? points.get(size - 1) : null;
    }
}
