/*
 * Contract for a list row: it reports its height, draws itself at a top offset and index, handles
 * keys and pointer events, animates, and exposes type, flags, title, label and event code.
 */
package tallevik.interfaces;

import javax.microedition.lcdui.Graphics;

/**
 * One row of a ScrollableList; handleKey takes an IntListener callback.
 */
public interface Panel {
	public Object getModel();
	public int getHeight();
	public void drawItem(Graphics g, int top, int index, boolean focused);
	public int handleKey(int action, IntListener listener);
	public int getType();

	public void layout();
	public void onEnter();
	public boolean animate();
	public boolean handlePointer(boolean pressed, int x, int y, int top);
	public int getFlags();
	public String getTitle();
	public String getLabel();
	public int getEventCode();
	public boolean isSelectable();
	public void resetTab();
}
