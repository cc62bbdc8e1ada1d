package com.garsario.channel;

public interface Bounded {

	/**
	 * Get the bounding box of object.
	 * 
	 * @return bounds [x0, y0, x1, y1]
	 */
	public abstract short[] getBounds();
}
