/*
 * Declares a single contract by which implementers report an action width as a float.
 */
package net.briviria.android.itemtouchhelper;

public interface Extension {

	public float getActionWidth();
	
}
