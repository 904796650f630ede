package tallevik.interfaces;

import javax.microedition.lcdui.Graphics;

/**
 * View contract over a counted set of items; choose takes an IntListener callback.
 */
public interface Panel {
	public Object getModel();
	public int getIndex();
	public void drawItem(Graphics g, int i, int j, boolean flag);
	public int choose(int i, IntListener ic);
	public int getCount();

	public void layout();
	public void onEnter();
	public boolean isSelectable();
	public boolean handleEvent(boolean input, int px, int py, int i);
	public int getHeight2();
	public String getTitle();
	public String getLabel();
	public int getScroll();
	public boolean isEmpty();
	public void onExit();
}
