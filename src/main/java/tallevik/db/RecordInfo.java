package tallevik.db;

/**
 * One event link row: its icon, name, link and trailing icon; first and last are 1 on the first and
 * last link, which get the top and bottom border.
 */
public class RecordInfo {
	public String name;
	public String link;
	public int first;
	public int last;
	public String icon;
	public String trailingIcon;
}
