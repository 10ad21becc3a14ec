package com.dorlarel.qride.persistence;

public abstract class DataLoaded {
	
	public abstract void onDataLoaded();
	public abstract void onDataFailed();
}
