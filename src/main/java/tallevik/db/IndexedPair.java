/*
 * Plain holder pairing a name and a value string with an int index, all set by the constructor.
 */
package tallevik.db;

public class IndexedPair {

	public IndexedPair(String name, String value, int index) {
		this.name=name;this.value=value;this.index=index;
	}
	public String name;
	public String value;
	public int index;
}
