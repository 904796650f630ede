package tallevik.interfaces;

/**
 * Output target for text, strings or raw bytes.
 */
public interface DataSink {
	void showText(String detail, boolean tag);

	void showBytes(byte[] data, boolean alt, int delay);

	void showString(String hist,boolean tag);
}
