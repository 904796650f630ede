package tallevik.interfaces;

/**
 * Callback taking an int; Panel.choose receives one.
 */
public interface IntListener {
	void onSelected(int i);
}
