/*
 * Keeps at most limit map polylines, dropping the oldest ones.
 */
package com.dorlarel.qride.util;

import com.google.android.gms.maps.model.Polyline;

import java.util.LinkedList;

public class LimitedLinesQueue<E> extends LinkedList<Polyline> {

    private int limit;

    public LimitedLinesQueue(int limit) {
        this.limit = limit;
    }

    @Override
	public boolean add(Polyline o) {
        super.addLast(o);
        while (this.size() > limit) { 
        	Polyline lineToRemove = super.getFirst();
        	// Takes the line off the map as well. With a limit of zero or less, each added line is
        	// erased at once.
        	lineToRemove.remove();
        	super.remove(lineToRemove); 
        }
        return true;
    }
}
