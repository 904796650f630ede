/*
 * An exception whose message comes with either a retryable flag or a numeric code; each
 * constructor sets at most one, leaving the other false or 0.
 */
package tallevik;

public class ScoreException extends Exception {
	public boolean retryable;
	public int code = 0;
	
	public ScoreException() {}
	
	public ScoreException(
		String description,
		boolean retryable) 
	{
		super(description);
		this.retryable = retryable;
	}

	public ScoreException(
		String description,
		int code) 		
	{
		super(description);
		this.code = code;	
	}
}
