package tallevik.interfaces;

import javax.microedition.lcdui.Graphics;

/**
 * GameCanvas draws visible views and sends game actions and pointer events to them.
 */
public interface ScreenView {
	public void draw(Graphics g) ;
	public boolean isVisible();
	public void update();
	public boolean handleKey(int a);
	public void setActive(boolean state);
	public boolean isActive();
	public void handlePointer(int px, int py);
	public void reset();
}
