/*
 * Callback interface that receives a click as an integer position.
 */
package se.cytatia.bim.adapter;

public interface OnClickBimListener {

	public void onClick(int position);
}
