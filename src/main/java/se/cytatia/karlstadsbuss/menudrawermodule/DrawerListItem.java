/*
 * Plain mutable pair of a drawer position index and a title string resource id, with getters and
 * setters for both.
 */
package se.cytatia.karlstadsbuss.menudrawermodule;

public class DrawerListItem
{
	private int titleResId;
	private int index;

	public DrawerListItem(int index, int titleResId)
	{
		this.index = index;
		this.titleResId = titleResId;
	}

	public int getTitleId()
	{
		return titleResId;
	}

	public void setTitle(int titleResId)
	{
		this.titleResId = titleResId;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}
}
