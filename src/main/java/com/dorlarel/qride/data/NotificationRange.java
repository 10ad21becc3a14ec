/*
 * Holds a label string paired with a float multiplier, both set in the constructor and changeable
 * through setters; nothing here converts between the two.
 */
package com.dorlarel.qride.data;

public class NotificationRange {

	private String mRange;
	private float mMileMultiplier;
	
	public String getmRange() {
		return mRange;
	}
	public void setmRange(String mRange) {
		this.mRange = mRange;
	}
	public float getmMileMultiplier() {
		return mMileMultiplier;
	}
	public void setmMileMultiplier(float mMileMultiplier) {
		this.mMileMultiplier = mMileMultiplier;
	}
	public NotificationRange(String mRange, float mMileMultiplier) {
		super();
		this.mRange = mRange;
		this.mMileMultiplier = mMileMultiplier;
	}
	
	


	
	
}
