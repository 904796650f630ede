/*
 * Holds shared int constants (power-of-two flag bits from 1 to 1024, named aliases for the lower
 * eight, and status values 0 to 2) plus a log method that ignores its argument.
 */
package tallevik;

public class Logger { 
	public static int FLAG_NONE = 0;
	public static int FLAG_1 = 1;
	public static int FLAG_2 = 2;
	public static int FLAG_4 = 4;
	public static int FLAG_8 = 8;
	public static int FLAG_16 = 16;
	public static int FLAG_32 = 32;
	public static int FLAG_64 = 64;
	public static int FLAG_128 = 128;
	public static int FLAG_256 = 256;
	public static int FLAG_OPENS_NEWS_ITEM = 512;
	public static int FLAG_1024 = 1024;
	// Row flag bits that offer the row commands, in the order buildMenuItems tests them.
	public static int CommentaryScheme = FLAG_1;
	public static int LiveCommentaryScheme = FLAG_2;
	public static int LeagueTableScheme = FLAG_4;
	public static int MatchDetailsScheme = FLAG_8;
	public static int PlayerStatsScheme = FLAG_16;
	public static int MatchStatsScheme = FLAG_32;
	public static int LineupScheme = FLAG_64;
	public static int NewsItemScheme = FLAG_128;
	/**
	 * STATUS_FULLTIME is 2, the same value as FLAG_2, so a status and flags cannot share one field
	 * without ambiguity.
	 */
	public static int STATUS_OFF = 0;
	public static int STATUS_ON = 1;
	public static int STATUS_FULLTIME = 2;
	
  // Logging is disabled.
  public static void log (String text) {
  }
}
