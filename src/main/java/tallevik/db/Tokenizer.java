/*
 * Reads '}'-terminated fields from one string in order, moving the cursor _p toward the length _s;
 * each read returns the text before the next '}' and steps past it.
 */
package tallevik.db;

public class Tokenizer {
	private int _p = 0, _s;
	private String _ref = null;

	private String dlmString = "}";

	public Tokenizer(String s) {
		_ref = s;
		if (_ref == null)
			_s = 0;
		else
			_s = _ref.length();

	}

	/**
	 * Returns null at the end and "" for an empty field: "7}ab}}" read as int, string, string
	 * gives 7, "ab", "", after which isAtEnd is true.
	 */
	public String readString() {
		if (this.isAtEnd())
			return null;
		String s = null;
		int pp = _ref.indexOf(dlmString, this._p);
		if (pp == _p)
			s = "";
		else
			s = _ref.substring(_p, pp);

		_p = pp + 1;
		return s;
	}

	public int readInt() {
		if (this.isAtEnd())
			return 0;
		int i = -1;
		int pp = _ref.indexOf(dlmString, this._p);
		if (pp == _p)
			i = 0;
		else

			i = Integer.parseInt(_ref.substring(_p, pp));

		_p = pp + 1;
		return i;
	}

	public long readLong() {
		long l = -1;
		int pp = _ref.indexOf(dlmString, this._p);
		if (pp == _p)
			l = 0;
		else

			l = Long.parseLong(_ref.substring(_p, pp));

		_p = pp + 1;
		return l;
	}

	/**
	 * A null or empty string counts as at the end from the start.
	 */
	public boolean isAtEnd() {
		if (_s == 0) {
			return true;
		} else if (_p == _s)
			return true;
		return false;
	}

	public void reset() {
		this._p = 0;
	}

	public void skip(int l) {
		this._p += l;
	}

	public String peekString(int l) {
		if (l > _s)
			l = _s;
		if (_s == 0)
			return null;
		return _ref.substring(_p, _p + l);
	}

	/**
	 * Returns everything after the cursor without moving it, or null for null input or at the end.
	 */
	public String remainder() {
		if (_s == 0)
			return null;
		else if (_p == _s)
			return null;
		return _ref.substring(_p);
	}
}
