package tallevik.ui;

/**
 * A ScrollableList's focus and scroll position, saved by saveState and restored by setItems.
 * Public fields all start at 0, except partialIndex at -1.
 */
public class LayoutState {

	public int focusIndex = 0;
	public int firstVisible = 0;
	public int prevBoundary = 0;
	public int lastVisible = 0;
	public int partialIndex = -1;
	public int scrollDirection = 0;	
	public int usedHeight = 0;	
}
