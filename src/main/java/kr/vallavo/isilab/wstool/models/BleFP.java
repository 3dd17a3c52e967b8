/*
 * Groups the BleAP readings of one scan with that scan's start and end times, storing the list
 * reference it is given.
 */
package kr.vallavo.isilab.wstool.models;

import java.util.List;

public class BleFP {
    private List<BleAP> bleAp;
    private long startT;
    private long endT;
    
    public BleFP(List<BleAP> bleAp, long startT, long endT) {
        this.bleAp = bleAp;
        this.startT = startT;
        this.endT = endT;
    }

    public List<BleAP> getBleAp() {
        return bleAp;
    }

	public long getStartT() {
		return startT;
	}

	public long getEndT() {
		return endT;
	}

	public void setBleAp(List<BleAP> bleAp) {
		this.bleAp = bleAp;
	}

	public void setStartT(long startT) {
		this.startT = startT;
	}

	public void setEndT(long endT) {
		this.endT = endT;
	}
}
