/*
 * Holds an immutable token: its type, text, and start and end offsets, which Word.getText compares
 * to decide whether to insert a space.
 */
package old81Annotation;

public class Token {
	private final int _type;
	private final String _text;
	private final int _start;
	private final int _end;

	public Token(int type, String text, int start, int end) {
		_type = type;
		_text = text;
		_start = start;
		_end = end;
	}

	public int getType() {
		return _type;
	}

  public int getStart() {
  	return _start;
  }

  public int getEnd() {
  	return _end;
  }
  public String getText() {
  	return _text;
  }
}
