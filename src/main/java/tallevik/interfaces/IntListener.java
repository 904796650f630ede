package tallevik.interfaces;

/**
 * Callback taking an int; Panel.handleKey receives one.
 */
public interface IntListener {
	void onSelected(int id);
}
