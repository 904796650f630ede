/*
 * Name and score pair; a "-2" reply fills one per choice, scores counting from 1.
 */
package tallevik.db;

public class TeamEntry {
	public String name;
	public int score;

	public TeamEntry(String name, int score) { this.name = name; this.score = score; }
	public TeamEntry() {
	}
}
