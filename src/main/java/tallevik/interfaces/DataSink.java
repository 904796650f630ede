/*
 * Receiver for text, opcode-tagged bytes, or error messages.
 */
package tallevik.interfaces;

public interface DataSink {
	void showText(String text, boolean showErrors);

	void showBytes(byte[] data, boolean allowErrors, int opcode);

	void showError(String error, boolean showErrors);
}
