package tallevik.db;

/**
 * One cached element, stored in ui.cache under its key.
 */
public class CacheEntry {
	public String name;
	public String value;

	public int flags;
	public int order;
	public int key;
}
