package tallevik.db;

/**
 * Plain data holder; the int fields default to 0.
 */
public class RecordInfo {
	public String name;
	public String description;
	public int sortKey;
	public int order;
	public String url;
	public String text;
}
