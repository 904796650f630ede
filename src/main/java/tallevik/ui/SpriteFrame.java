/*
 * Records one rectangle of a shared image: offsetX and offsetY locate it, while width and height
 * size it for clipped drawing.
 */
package tallevik.ui;

import javax.microedition.lcdui.Image;

public class SpriteFrame {

	Image image;
	int width;
	int height;
	int offsetX;
	int offsetY;
	
	private final ImageTextRenderer owner;
	
	public SpriteFrame(ImageTextRenderer owner, Image i, int x, int y, int w, int h) {
		
		this.owner = owner;

		this.image = i;
		this.width = w;
		this.height = h;
		
		this.offsetX = x;
		this.offsetY = y;
	}
}
