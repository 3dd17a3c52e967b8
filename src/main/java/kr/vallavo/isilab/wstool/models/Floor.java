package kr.vallavo.isilab.wstool.models;

import java.util.ArrayList;
import java.util.List;

/**
 * A floor holding its survey paths, survey points and test points plus the one active selection of
 * each kind.
 */
public class Floor extends BaseFloor {
    public enum E_ACTIVE_TYPE {
        SURVEY_PATH,
        SURVEY_POINT,
        TEST_DATA
    }
    private List<Path> lPath;
    private List<DrawablePoint> lSvyP;
    private List<DrawablePoint> lTstP;
    
    private Path curActiveSurveyPath;
    private int idxOfSelectedOne;
    private DrawablePoint curActiveSurveyPoint;
    private DrawablePoint curActiveTestPoint;
    
    private E_ACTIVE_TYPE activeType;
    public Floor(String _id, String buildingId, String name,
                 String description, String floorPlan, String floorPlanType, String floorNumber,
                 double angle, double neLng, double neLat, double swLng, double swLat, boolean planBinary) {
        super(_id, buildingId, name, description, floorPlan, floorPlanType, floorNumber, angle, neLng, neLat, swLng, swLat, planBinary);
        this.lPath = new ArrayList<>();
        this.lSvyP = new ArrayList<>();
        this.lTstP = new ArrayList<>();
        
        this.idxOfSelectedOne = -1;
        this.curActiveSurveyPoint = null;
        this.curActiveTestPoint = null;
        this.activeType = E_ACTIVE_TYPE.SURVEY_PATH;
    }
    
    /**
     * Empties the lists but leaves the current selections in place, so they may point to objects
     * no longer listed.
     */
    public void clear() {
    	this.lPath.clear();
        this.lSvyP.clear();
        this.lTstP.clear();
    }
    
    /**
     * Clears flags on points only; paths and the current selections are not touched.
     */
    public void resetP() {
    	for(DrawablePoint p : this.lSvyP) {
    		p.setCollected(false);
    		p.setSelected(false);
    	}
    	for(DrawablePoint p : this.lTstP) {
    		p.setCollected(false);
    		p.setSelected(false);
    	}
    }
    
    /* Test point */
    public boolean updateSelectedTestPoint(DrawablePoint point) {
        // Toggles selection: picking the selected point deselects it, picking another moves the
        // single selection to it. Returns true only when a point ends up selected.
        boolean selected = false;
        if(point.isSelected()) {
            point.setSelected(false);
            this.curActiveTestPoint = null;
        } else {
            point.setSelected(true);
            if(this.curActiveTestPoint != null) this.curActiveTestPoint.setSelected(false);
            this.curActiveTestPoint = point;
            selected = true;
        }
        return selected;
    }
    
    public DrawablePoint getCurTstP() {
        return this.curActiveTestPoint;
    }
    
    /* Survey point and path */
    public boolean updateSelectedSurveyPoint(DrawablePoint point) {
        // Same toggle rule as for test points, with its own independent selection.
        boolean selected = false;
        if(point.isSelected()) {
            point.setSelected(false);
            this.curActiveSurveyPoint = null;
        } else {
            point.setSelected(true);
            if(this.curActiveSurveyPoint != null) this.curActiveSurveyPoint.setSelected(false);
            this.curActiveSurveyPoint = point;
            selected = true;
        }
        return selected;
    }
    
    public DrawablePoint getCurSvyP() {
        return this.curActiveSurveyPoint;
    }
    
    /**
     * Same toggle rule for paths; at most one path is selected at a time.
     */
    public boolean updateSelectedPath(Path path) {
        boolean selected = false;
        
        if(path.isSelected()) {
            path.setSelected(false);
            this.curActiveSurveyPath = null;
        } else {
            path.setSelected(true);
            if(this.curActiveSurveyPath != null) this.curActiveSurveyPath.setSelected(false);
            this.curActiveSurveyPath = path;
            selected = true;
        }
        return selected;
    }
    
    public Path getCurPath() {
        return this.curActiveSurveyPath;
    }

    @Deprecated
    public void cancelSelectedPath() {
        if(this.curActiveSurveyPath != null) {
            this.curActiveSurveyPath.setSelected(false);
            this.curActiveSurveyPath = null;
        }
    }
    
    /**
     * Get test raw data points
     * @return Return test points
     */
    public List<DrawablePoint> getTestPoints() {
        return this.lTstP;
    }
    
    /**
     * Add a single test point to list
     * @param point Test point
     * @return Return TRUE if add successfully, otherwise return FALSE
     */
    public boolean addTestPoint(DrawablePoint point) {
        return this.lTstP.add(point);
    }
    
    /**
     * Remove a single test point
     * @param point A test point
     * @return Return TRUE if remove successfully, otherwise return FALSE
     */
    public boolean removeTestPoint(DrawablePoint point) {
        // Removing a point does not clear it as the current selection if it was selected.
        return this.lTstP.remove(point);
    }
    
    /**
     * Get survey points
     * @return List of survey points
     */
    public List<DrawablePoint> getSurveyPoints() {
        return this.lSvyP;
    }
    
    /**
     * Add a point to list
     * @param point A survey point
     * @return Return TRUE if add successfully, otherwise return FALSE
     */
    public boolean addSurveyPoint(DrawablePoint point) {
        return this.lSvyP.add(point);
    }
    
    /**
     * Remove a survey point
     * @param point a survey point
     * @return Return TRUE if remove successfully, otherwise return FALSE
     */
    public boolean removeSurveyPoint(DrawablePoint point) {
    	return this.lSvyP.remove(point);
    }
    
    /**
     * Get list of paths
     * @return Return a list of paths
     */
    public List<Path> getPaths() {
    	return this.lPath;
    }
    
    /**
     * Add a path to list
     * @param path Path
     * @return Return TRUE if add successfully, otherwise return FALSE
     */
    public boolean addPath(Path path) {
        return this.lPath.add(path);
    }
    
    public boolean removePath(Path path) {
        return this.lPath.remove(path);
    }

    public boolean hasPath() {
        return !this.lPath.isEmpty();
    }
    
    public boolean hasSurveyPoint() {
        return !this.lSvyP.isEmpty();
    }
    
    public boolean hasTestPoint() {
        return !this.lTstP.isEmpty();
    }

    public E_ACTIVE_TYPE getActiveType() {
        return activeType;
    }

    public void setActiveType(E_ACTIVE_TYPE activeType) {
        this.activeType = activeType;
    }

    public int getIdxOfSelectedOne() {
        return idxOfSelectedOne;
    }

    public void setIdxOfSelectedOne(int idxOfSelectedOne) {
        this.idxOfSelectedOne = idxOfSelectedOne;
    }

    /**
     * Replaces the list reference; the caller's list is used directly, and the current selection
     * is not checked against it.
     */
    public void setSurveyPoints(List<DrawablePoint> lSurveyPoints) {
    	this.lSvyP = lSurveyPoints;
    }
    
    public void setTestPoints(List<DrawablePoint> lTestPoints) {
    	this.lTstP = lTestPoints;
    }
}
