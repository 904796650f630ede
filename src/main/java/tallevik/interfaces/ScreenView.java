/*
 * Contract for a screen layer that GameCanvas draws, updates, activates, animates and feeds keys
 * and pointer events to.
 */
package tallevik.interfaces;

import javax.microedition.lcdui.Graphics;

public interface ScreenView {
	public void draw(Graphics g);
	public boolean isVisible();
	public void update();
	public boolean handleKey(int action);
	public void setActive(boolean active);
	public boolean animate();
	public void handlePointer(int x, int y);
	public void reset();
}
