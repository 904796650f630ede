/*
 * Canvas that stacks ScreenView layers, draws each visible one into the owner's offscreen image on
 * every paint and copies it to the screen; it goes full screen only on pointer devices. Keys go to
 * the overlay while it is shown, else to the current view, and a redraw follows only when
 * handleKey returns false. A 50 ms timer runs between showNotify and hideNotify to repaint
 * animating views, and show makes the canvas current and draws its background.
 */
package tallevik.state;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import tallevik.ScoresCanvas;
import tallevik.interfaces.ScreenView;

public class GameCanvas extends Canvas
{
	/**
	 * Picks the background in applyBackground: 1 fills white, 0 repaints the owner's current state
	 * unless the owner is busy, any other value draws nothing.
	 */
	int mode;
	private Vector views;
	ScreenView currentView;
	ScoresCanvas owner;
	Timer timer;
	Command btnLeft,btnRight;
	/**
	 * Installed by setOverlay; while overlayShown is true keyPressed sends keys to it instead of
	 * currentView.
	 */
	ScreenView overlay = null;
	boolean overlayShown = false;

	Graphics gr;
	Image offScreen;
	boolean paused = false;

	public GameCanvas(Command left, Command right, ScoresCanvas owner, int mode) {
		this.owner = owner;
		if (this.hasPointerEvents())
			this.setFullScreenMode(true);
		else
			this.setFullScreenMode(false);

		btnLeft=left;
		if (left!=null) this.addCommand(btnLeft);
		btnRight=right;
		if (right!=null) this.addCommand(btnRight);

		views = new Vector(2);
		offScreen = owner.offscreen;
		timer=new Timer();
		
		// gr stays null without owner.offscreen, and paintItems needs it.
		if (offScreen != null) {
			gr = offScreen.getGraphics();
		}
		this.mode = mode;
	}

	public synchronized void paintItems() {
		gr.setClip(0, 0, getWidth(), getHeight());

		for (int i = 0; i < views.size(); i++) {
			ScreenView item = (ScreenView) views.elementAt(i);
			if (item.isVisible()) {
				item.draw(gr);
			}
		}
	}

	/**
	 * Updates every view, visible or not, but only asks for a repaint while the canvas is shown.
	 */
	public void repaintAll() {
		int size = views.size();
		for (int i = 0; i < size; i++) {
			ScreenView item = (ScreenView) views.elementAt(i);
			item.update();
		}
		if (isShown())
		{

			repaint();
		}
	}

	private void applyBackground() {
		switch (mode) {
		case 1:
			gr.setColor(0xffffff);
			gr.fillRect(0, 0, getWidth(), getHeight());
			break;
		case 0:
			if (!owner.busy) {
				
				owner.currentState.repaintAll();
				owner.currentState.paintItems();
			}
			break; 
		}

	}

	protected void paint(Graphics g) {
			paintItems();
		g.drawImage(offScreen, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	public void show() {
		if (currentView != null)
			currentView.setActive(true);

 		// With soft buttons the owner gets the two commands; otherwise the owner listens to the
 		// commands added in the constructor.
 		if (owner.app.hasSoftButtons()) {
			owner.setSoftKeys(btnLeft,btnRight);
		}
		else
			this.setCommandListener(owner);
		
		
		Display.getDisplay(owner.app).setCurrent(this);
		this.applyBackground();
		this.repaintAll();

	}

	public void pause() {
		if (overlayShown) {
			overlay.setActive(false);
			this.overlayShown = false;
		}
		if (currentView != null)
			currentView.setActive(false);

		this.serviceRepaints();
	}

	public void addPanel(ScreenView view, boolean current) {
		views.addElement(view);
		if (current)
			currentView = view;

	}

	public void setOverlay(ScreenView view) {
		overlay = view;
	}

	protected void keyRepeated(int keyCode) {
		int a =this.getGameAction(keyCode);
		// Repeats of game action 8 are dropped, and repeats reach the current view even while the
		// overlay is shown.
		if (currentView == null || (a==8))
			return;

		{
			
			if (!currentView.handleKey(a)) {
				repaintAll();
				this.repaint();
				this.serviceRepaints();
			}
		}

	}

	protected void pointerPressed(int x, int y) {
		// Presses go to the owner, not the views; sendPointer is the path that hands coordinates
		// to every view.
		owner.pointerPressed(x, y);
	}

	public void sendPointer(int x, int y) {
		{
			for (int i = 0; i < views.size(); i++) {
				((ScreenView) views.elementAt(i)).handlePointer(x, y);
			}
			this.repaintAll();
			this.repaint();
			this.serviceRepaints();
		}
	}

	public void sendKey(int a) {
		keyRepeated(a);
	}
	public void pressKey(int a) {
		keyPressed(a);
	}
	protected void keyPressed(int keyCode) {
		// Every press resets the app timer and updates all views before routing, even with no view
		// to receive it.
		owner.app.resetTimer();
		repaintAll();

		int a =this.getGameAction(keyCode);
		if (this.overlayShown) {
			if (!overlay.handleKey(a)) {
				this.repaint();
				this.serviceRepaints();
			}
		}
		// do not allow navigation if no view yet
		else if (currentView == null)
			return;
		else {
			if (!currentView.handleKey(a)) {
				this.repaint();
				this.serviceRepaints();
			}
		}
	}
	
	 protected void showNotify()
   	 {
   		startTimer();
	 }
   	 private void startTimer()
     {
   		 try {
   			// Cancelling the old timer first keeps one ticking at a time; ticks start after 50 ms
   			// and repeat every 50 ms.
   			paused=false;
			if (timer != null) timer.cancel();
			timer=new Timer();
			timer.schedule(new TimerTask(){public void run(){ 
				if (currentView != null && currentView.animate() && !paused) {
						repaint();
						serviceRepaints();
						
					}
					}}, 50 , 50);
			
		} catch (Exception e) {
		}
	 }
	 private void stopTimer() {
		try {
			// paused is set first so a tick already running skips its repaint; a second stop fails
			// on the null timer and the exception is swallowed.
			paused=true;
			timer.cancel();
			timer=null;
		} catch (Exception e) {
		}
	 }
    protected void hideNotify()
	 {
		 stopTimer(); 
	 }
	 
	
	public void showOverlay() {
		if (overlay != null) {
			// currentView must be set before an overlay is shown or hidden, as both dereference it
			// unguarded.
			currentView.setActive(false);
			overlay.setActive(true);
			this.overlayShown = true;
			this.repaintAll();
		}
	}

	public boolean isOverlayShown() {
		return overlayShown;
	}

	public void hideOverlay() {
		if (overlay != null) {
			currentView.setActive(true);
			overlay.setActive(false);
			this.overlayShown = false;
			currentView.reset();
			this.repaintAll();
		}
	}
}
