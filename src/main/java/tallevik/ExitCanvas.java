/*
 * Closes the whole application the first time this canvas is painted.
 */
package tallevik;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class ExitCanvas extends Canvas {
	
	protected void paint(Graphics g) {
		TallevikApp.instance.exit();
	}
}
