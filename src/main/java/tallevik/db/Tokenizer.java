package tallevik.db;

/**
 * Reads fields one at a time, each ended by "}"; every read consumes the delimiter too.
 */
public class Tokenizer {
	private int pos = 0, length;
	private String text = null;

	private String delimiter = "}";

	public Tokenizer(String s) {
		text = s;
		if (text == null)
			length = 0;
		else
			length = text.length();

	}

	public String readString() {
		if (this.isAtEnd())
			return null;
		String s = null;
		// Every field, including the last, must end with "}"; otherwise indexOf gives -1 and
		// substring throws.
		int end = text.indexOf(delimiter, this.pos);
		if (end == pos)
			s = "";
		else
			s = text.substring(pos, end);

		pos = end + 1;
		return s;
	}

	public int readInt() {
		if (this.isAtEnd())
			return 0;
		int i = -1;
		int end = text.indexOf(delimiter, this.pos);
		if (end == pos)
			i = 0;
		else

			i = Integer.parseInt(text.substring(pos, end));

		pos = end + 1;
		return i;
	}

	/**
	 * Unlike readInt, there is no end check here.
	 */
	public long readLong() {
		long l = -1;
		int end = text.indexOf(delimiter, this.pos);
		if (end == pos)
			l = 0;
		else

			l = Long.parseLong(text.substring(pos, end));

		pos = end + 1;
		return l;
	}

	public boolean isAtEnd() {
		if (length == 0) {
			return true;
		} else if (pos == length)
			return true;
		return false;
	}

	public void reset() {
		this.pos = 0;
	}

	public void skip(int l) {
		this.pos += l;
	}

	public String peekString(int l) {
		if (l > length)
			l = length;
		if (length == 0)
			return null;
		return text.substring(pos, pos + l);
	}

	/**
	 * Returns null, not "", at the end or for null input.
	 */
	public String remainder() {
		if (length == 0)
			return null;
		else if (pos == length)
			return null;
		return text.substring(pos);
	}
}
