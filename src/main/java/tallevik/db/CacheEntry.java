/*
 * Plain holder for one parsed cache record: key, kind, status, score and flag bits.
 */
package tallevik.db;

public class CacheEntry {
	public String status;
	public String score;

	public int flags;
	public int kind;
	public int key;
}
