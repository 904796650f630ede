package tallevik.db;

/**
 * Name and value pair with an index; the constructor sets all three.
 */
public class IndexedPair {

	public IndexedPair(String name2, String opcode2, int i2) {
		name=name2;value=opcode2;index=i2;
	}
	public String name;
	public String value;
	public int index;
}
