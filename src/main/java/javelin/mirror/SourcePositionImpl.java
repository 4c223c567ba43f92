package javelin.mirror;

import com.bea.compiler.ILineInfo;
import com.sun.mirror.util.SourcePosition;

import java.io.File;

public class SourcePositionImpl implements SourcePosition {

	/**
	 * starting symbol offset
	 */
	private final int _startingOffset;

	/**
	 * ending symbol offset
	 */
	private final int _endingOffset;

	private final int _column;

	private final int _line;
	
	private final File _file;

	/**
	 * Line and column are both derived from the starting offset and count from 1, as the mirror
	 * API numbers them. The ending offset is only stored.
	 */
	public SourcePositionImpl(int startingOffset, int endingOffset, ILineInfo lineInfo, File file) {
		_startingOffset = startingOffset;
		_endingOffset = endingOffset;
		_column = lineInfo.getColumn(startingOffset) + 1;
		_line = lineInfo.getLine(startingOffset) + 1;
		_file = file;
	}

	/**
	 * For a position known only by its file, offsets, line and column are all -1.
	 */
	public SourcePositionImpl(File file) {
		_startingOffset = -1;
		_endingOffset = -1;
		_column = -1;
		_line =  -1;
		_file = file;
	}

	public int column() {
		return _column;
	}

	public int line() {
		return _line;
	}

	public File file() {
		return _file;
	}
	
	public int getStartingOffset() {
		return _startingOffset;
	}

	public int getEndingOffset() {
		return _endingOffset;
	}

}
