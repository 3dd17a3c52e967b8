package kr.vallavo.isilab.wstool.controller;

import kr.vallavo.isilab.wstool.models.Floor;
import kr.vallavo.isilab.wstool.services.CollectFingerprintServiceN;
import kr.vallavo.isilab.wstool.views.constants.Constants;

/**
 * Class to keep track of logged in user and holds and data that can't be kept
 * in preferences.
 * 
 */
public class Controller {
	/**
	 * Static instance
	 */
	private static Controller controller = null;

	/**
	 * Url IP
	 */
	public static String URL_IP = Constants.URL_IP;

	/**
	 * Boolean for check service is running on test
	 */
	private boolean forService = true;

	/**
	 * Object to hold floor
	 */
	private Floor floor;

	/**
	 * Object to current login username
	 */
	private String id;

	/**
	 * Lazy singleton with no synchronization, so two threads calling this at first use could each
	 * create an instance; only the one assigned last is kept.
	 */
	public static Controller getInstace() {
		// Create new instance if needed
		if (controller == null) {
			controller = new Controller();
		}

		// Return controller
		return controller;
	}

	/**
	 * Clear the lists of variable "floor" and set it to null
	 */
	public void deallocateFloor()
	{
		// Throws NullPointerException if no floor is set, including when this is called twice in a
		// row, because the last step nulls the field.
		this.floor.getPaths().clear();
		this.floor.getSurveyPoints().clear();
		this.floor.getTestPoints().clear();
		this.floor = null;
	}

	/**
	 *
	 * @return floor: get Floor object
     */
	public Floor getFloor() {
		return floor;
	}

	/**
	 *
	 * @param floor: set Floor object
     */
	public void setFloor(Floor floor) {
		this.floor = floor;
	}

	// Service Status
	private CollectFingerprintServiceN.E_SRVC_STTS srvcStts = CollectFingerprintServiceN.E_SRVC_STTS.NONE;
	private CollectFingerprintServiceN.E_SRVC_TYPE srvcType = CollectFingerprintServiceN.E_SRVC_TYPE.WS;

	/**
	 * Guards only the service status; the service type and every other field here are read and
	 * written without a lock.
	 */
	private Object mutexSrvcStts = new Object();

	public CollectFingerprintServiceN.E_SRVC_STTS getSrvcStts() {
		synchronized (mutexSrvcStts) {
			return srvcStts;
		}
	}

	public CollectFingerprintServiceN.E_SRVC_TYPE getSrvcType() {
		return srvcType;
	}

	public void setSrvcStts(CollectFingerprintServiceN.E_SRVC_STTS srvcStts) {
		synchronized (mutexSrvcStts) {
			this.srvcStts = srvcStts;
		}
	}

	public void setSrvcType(CollectFingerprintServiceN.E_SRVC_TYPE srvcType) {
		this.srvcType = srvcType;
	}

	// Auxiliary integers
	private int svyPFlsh = 1;
	/**
	 * Survey points default to 1 flush and 10 collections, test points to 1 flush and 5; the
	 * setters accept any int with no range check.
	 */
	private int svyPColl = 10;
	private int tstPFlsh = 1;
	private int tstPColl = 5;

	/**
	 * Getters and setters for "svyPFlsh", "svyPColl", "tstPFlsh" and "tstPColl"
     */
	public int getSvyPFlsh() { return svyPFlsh; }
	public int getSvyPColl() { return svyPColl; }
	public int getTstPFlsh() { return tstPFlsh; }
	public int getTstPColl() { return tstPColl; }
	public void setSvyPFlsh(int svyPFlsh) { this.svyPFlsh = svyPFlsh; }
	public void setSvyPColl(int svyPColl) { this.svyPColl = svyPColl; }
	public void setTstPFlsh(int tstPFlsh) { this.tstPFlsh = tstPFlsh; }
	public void setTstPColl(int tstPColl) { this.tstPColl = tstPColl; }

	/**
	 *
	 * @return id: Current login ID
     */
	public String getId() {
		return id;
	}

	/**
	 *
	 * @param id Current login ID
     */
	public void setId(String id) {
		this.id = id;
	}

    public boolean isForService() {
        return forService;
    }

    public void setForService(boolean forService) {
        this.forService = forService;
    }
}
