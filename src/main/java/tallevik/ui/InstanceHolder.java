/*
 * Stores the most recently constructed instance in a private static field.
 */
package tallevik.ui;

public class InstanceHolder {

	private static InstanceHolder instance = null;
		
	public InstanceHolder() {
		
		instance = this;		
	}	
}
