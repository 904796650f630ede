package tallevik.db;

/**
 * ServerResponse sets score to the 1-based list position.
 */
public class TeamEntry {
	public String name;
	public int score;

	public TeamEntry(String _s, int _i) { name = _s; score = _i; }
	public TeamEntry() {
	}
}
