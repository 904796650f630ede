package tallevik.ui;

/**
 * Public fields all start at 0, except anchor at -1.
 */
public class LayoutState {

	public int left = 0;
	public int top = 0;
	public int right = 0;
	public int bottom = 0;
	public int anchor = -1;
	public int mode = 0;	
	public int flags = 0;	
}
