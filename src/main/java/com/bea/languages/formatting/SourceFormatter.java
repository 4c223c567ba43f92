package com.bea.languages.formatting;

import com.bea.compiler.ITextBuffer;
import com.bea.compiler.formatting.IColumnCounter;
import com.bea.compiler.formatting.ISourceFormatter;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Formatting instruction where the caller calculates all the changes to be
 * made to the source.  This is a good solution when the caller wants complete
 * control of the formatting, or when the changes involved are very specific
 * and easily computed from the AST or token stream.<br>
 * <br>
 * Subclasses will usually call:<br>
 * <ul>
 * <li>replaceText(int, int, String)
 * <li>setSpaces(int, int, int)
 * <li>pushSameLineIndent(int, int, int)
 * <li>pushOwnLineIndent(int, int, int, int, int)
 * <li>useIndent(int, int)
 * </ul>
 * <br>
 * findFirstChange always returns the first change, and the wrap point methods
 * (setWrapPoint, pushWrapBasis, popWrapBasis, wrapLines) do nothing.
 */
public
class SourceFormatter implements ISourceFormatter
{
    /**
     * Recorded changes in ascending offset order; add keeps consecutive ChangeImpl entries from
     * overlapping.
     */
    private ArrayList                      _changes;
    /**
     * Pushed indents; an empty stack means ROOT.
     */
    private Stack<Indent>                  _indentLevel;
    /** Calculator for column numbers from text offsets. */
    protected IColumnCounter        _columnCounter;
    /** Number of columns per tab stop, used when computing columns. */
    protected int                   _tabWidth;
    /**
     * Tab width used when creating indent strings.  0 indents with spaces
     * only.
     */
    protected int                   _tabUse;
    /** Right margin in columns, or -1 when no margin is given. */
    protected int                   _rightMargin = -1;
    /** Suggested removal of blank lines in excess of double spacing */
    protected boolean               _removeExtraLines;
    /** True indicates this formatter has been aborted. */
    private boolean                 _abort = false;
    /**
     * Human-readable explanation of an abort.  Abort without a message sets
     * this member to null.
     */
    private String                  _error = null;


    /**
     * SwapSpaces compares _insert against this instance by identity to detect unbuilt text, so
     * code marking text as unbuilt must assign this constant.
     */
    private static final String _noInsert = "";
    private static final String _oneSpace = " ";


    /**
     * Construct a default SourceFormatter that makes no changes.
     */
    public
    SourceFormatter ()
    {
        super();
        _changes = new ArrayList();
        _indentLevel = new Stack();
        // Defaults are 4-column tab stops and spaces-only indents until setTabWidth is called.
        _tabWidth = 4;
        _tabUse = 0;
        _removeExtraLines = false;
    }


    public void
    setSpaces (int firstSpaceOffset, int numPreviousSpaces, int newNumSpaces)
    {
        Change change = new SwapSpaces(firstSpaceOffset, numPreviousSpaces, newNumSpaces);
        add(change);
    }


    public void
    pushIndent (int basisOffset, int modifier)
    {
        _indentLevel.push(new Indent(basisOffset, modifier, -1));
    }


    public void
    pushIndent (int modifier)
    {
        Indent indent = getCurrentIndent();
        // Stacks on the current indent: same basis, modifiers add, e.g. current modifier 4 plus 4
        // gives 8. Same-line and backup settings of the current indent are not carried over. With
        // an empty stack, ROOT is the base.
        _indentLevel.push(new Indent(indent._offset, indent._modifier + modifier, -1));
    }


    public void
    pushSameLineIndent (int basis, int modifier, int integralColumns)
    {
        // The value is stored as the same-line offset and compared in useIndent against the offset
        // being indented.
        _indentLevel.push(new Indent(basis, modifier, integralColumns));
    }


    public void
    pushOwnLineIndent (int basis, int modifier, int altBasis, int altModifier)
    {
        pushOwnLineIndent(basis, modifier, altBasis, altModifier, -1);
    }


    public void
    pushOwnLineIndent (int basis, int modifier, int altBasis, int altModifier, int integralColumns)
    {
        // A negative altBasis would make useIndent ignore the backup, because it tests
        // _backupOffset >= 0.
        assert altBasis >= 0;
        _indentLevel.push(new Indent(basis, modifier, altBasis, altModifier, integralColumns));
    }


    public RelativeIndent
    peekIndent ()
    {
        return getCurrentIndent();
    }


    public void
    popIndent ()
    {
        // With assertions disabled, an empty stack makes Stack.pop throw EmptyStackException.
        assert _indentLevel.size() > 0 : "Unbalanced push/pop of indents.";
        _indentLevel.pop();
    }

    /**
     * Return the current position of new lines indented under a known basis.
     * @return Identification of the previously set indent basis.
     */
    protected Indent
    getCurrentIndent ()
    {
        // An empty stack stands for ROOT, so indents can be used and stacked before any push.
        if (_indentLevel.size() > 0) {
            return (Indent) _indentLevel.peek();
        } else {
            return Indent.ROOT;
        }
    }


    public int
    getIndentBasis ()
    {
        // Unlike getCurrentIndent there is no ROOT fallback: an empty stack throws
        // EmptyStackException.
        Indent indent = (Indent) _indentLevel.peek();
        return indent._offset;
    }


    public void
    useIndent (int firstNonWhitespaceOffset, int columnsInRange)
    {
        // The third argument becomes the change's line-break count: 0 at the start of the text,
        // otherwise 1.
        if (firstNonWhitespaceOffset == 0) {
            useIndent(firstNonWhitespaceOffset, columnsInRange, 0);
        } else {
            // Should calculate whether there's blank space above, based on
            // firstNonWhitespaceOffset.
            useIndent(firstNonWhitespaceOffset, columnsInRange, 1);
        }
    }


    public void
    useIndent (int firstNonWhitespaceOffset, int numPreviousSpaces, int blankLines)
    {
        if (firstNonWhitespaceOffset == 0 && blankLines > 0) {
            // Zero is a bit of a special position.  Additional 'blank' lines
            // generally have no white space (the tokens at offset zero will
            // not have any)
            blankLines--;
        }

        Indent indent = getCurrentIndent();
        // A backup basis takes precedence over the plain same-line test, and the same-line match
        // is passed on as a flag. ROOT and indents pushed without a same-line offset hold -1,
        // which matches no real offset.
        if (indent._backupOffset >= 0) {
            Change change =
                new IndentLikeOwnlineOffset(
                    firstNonWhitespaceOffset,
                    numPreviousSpaces,
                    indent._offset,
                    indent._modifier,
                    indent._backupOffset,
                    indent._backupModifier,
                    blankLines,
                    indent._sameLine == firstNonWhitespaceOffset);
            add(change);
        } else if (indent._sameLine == firstNonWhitespaceOffset) {
            Change change =
                new IndentSameLine(
                    firstNonWhitespaceOffset,
                    numPreviousSpaces,
                    indent._offset,
                    indent._modifier,
                    blankLines);
            add(change);
        } else {
            Change change =
                new IndentLikeOffset(
                    firstNonWhitespaceOffset,
                    numPreviousSpaces,
                    indent._offset,
                    indent._modifier,
                    blankLines);
            add(change);
        }
    }

    //
    // Change insertion.
    //

    /**
     * Remove a range of characters.
     * @param firstCharOffset Offset of the first character to be removed,
     * zero-base.
     * @param numCharsToRemove Number of characters from the source that should
     * be removed.
     */
    protected void
    removeText (int firstCharOffset, int numCharsToRemove)
    {
        // Uses the constructor that skips minimization, so no text buffer is read.
        Change change = new ChangeImpl(firstCharOffset, numCharsToRemove);
        add(change);
    }


    /**
     * Insert spaces.
     * @param firstCharOffset Location to insert the spaces.
     * @param numSpaces Number of spaces to insert.
     */
    protected void
    insertSpaces(int firstCharOffset, int numSpaces)
    {
        Change change = new InsertSpaces(firstCharOffset, numSpaces);
        add(change);
    }


    /**
     * Override the text at this offset.
     * @param firstCharOffset Offset of the first character to be removed,
     * zero-base.
     * @param numCharsToRemove Number of characters from the source that should
     * be removed.
     * @param textToInsert Replacement text.
     */
    public void
    replaceText (int firstCharOffset, int numCharsToRemove, String textToInsert)
    {
        // Minimized at construction, which reads the text buffer, so setColumnCounter must be
        // called first.
        Change change = new ChangeImpl(firstCharOffset, numCharsToRemove, textToInsert);
        add(change);
    }

    /**
     * Insert the change into this formatter.  This member function simply
     * records all changes presented to this builder.
     * @param change A change regarding this source file.
     */
    protected void
    add (Change change)
    {
        // After abort every change is ignored. Otherwise each change is checked only against the
        // last one kept, so callers must add changes in ascending offset order. Rejected changes
        // are dropped; out-of-order or overlapping ones also trip an assertion when assertions are
        // enabled.
        if (!isAborted() &&
                (size() == 0 || verifyNoOverlap(getChange(size() - 1), change))) {
            _changes.add(change);
        }
    }

    /**
     * Verify that the new change does not overlap with the earlier change.
     * @param earlyChange A change previously added to this builder.
     * @param lateChange A change just submitted for addition to this builder.
     * @return True indicates the changes qualify for regular processing.
     * False means that this change should be discarded.
     */
    protected boolean
    verifyNoOverlap (Change earlyChange, Change lateChange)
    {
        // Can assume earlyChange was previously formatted OK.
        if (earlyChange instanceof SourceFormatter.ChangeImpl &&
            lateChange instanceof SourceFormatter.ChangeImpl) {
            // Fields are read directly, not through getOffset or getRemovalLength, so checking
            // does not trigger the lazy text computation of whitespace changes.
            int earlyOffset = ((SourceFormatter.ChangeImpl)earlyChange)._offset;
            int offset = ((SourceFormatter.ChangeImpl)lateChange)._offset;
            int earlyLength = ((SourceFormatter.ChangeImpl)earlyChange)._removeLength;
            // At a shared offset two whitespace changes keep only the first. Otherwise the later
            // one is accepted only if the earlier removes nothing, since the range test below
            // would reject it.
            if (earlyOffset == offset) {
                if (((SourceFormatter.ChangeImpl)earlyChange).isWhitespace() &&
                    ((SourceFormatter.ChangeImpl)lateChange).isWhitespace()) {
                    // Two whitespace changes at the same offset: keep only
                    // the first one.
                    return false;
                }
            }
            if (earlyOffset > offset) {
                assert false : "Offsets out of order.  Change at " + offset + " requested after change at " + earlyOffset;
                return false;
            }
            // The later change may start exactly where the removal ends. Example: removing 3 at 10
            // covers 10 to 12, so 12 is rejected and 13 is accepted.
            if (earlyLength > 0 && earlyOffset + earlyLength > offset) {
                assert false : "Offset " + offset + " lies in the removal range of the previous change at (" + earlyOffset + ", " + (earlyOffset + earlyLength)+ ").";
                return false;
            }
        }
        return true;
    }

    //
    // Suggestions
    //

    /**
     * Suggest a possible wrapping location.  This location is considered to
     * be a blank in the text before which the line might break if there is
     * excess width.
     * @param offsetOfFirstWhitespace First whitespace character before the
     * break point.
     * @param priority Lower number indicates a better break point.
     * @param dependOnPrevContinued Boolean flag.  When true, this break is
     * only considered if the previous continuable break was continued.
     */
    public void
    setWrapPoint (int offsetOfFirstWhitespace, int priority, boolean dependOnPrevContinued)
    {
        // Wrapping is not supported by this formatter.
    }

    //
    // High-priority indent suggestions
    //
    // Push a basis for indents on wrapped lines.
    //

    /**
     * Push a basis for indents on wrapped lines.
     * @param basisColumn Column under which to indent new lines.
     * @param indentAmount A difference of indentation instead of an absolute
     * column.
     */
    public void
    pushWrapBasis (int basisColumn, int indentAmount)
    {
        // Wrapping is not supported by this formatter.
    }

    /**
     * Push a basis for indents on wrapped lines, relative to the current
     * indent level.
     * @param indentAmount Additional (or fewer) columns to indent.
     */
    public void
    pushWrapBasis (int indentAmount)
    {
        // Wrapping is not supported by this formatter.
    }

    /**
     * Pop the most recent basis designated with a pushWrapBasis call.
     */
    public void
    popWrapBasis ()
    {
        // Wrapping is not supported by this formatter.
    }

    /**
     * Perform any remaining re-wrapping needed to handle this range of
     * characters.
     *
     * @param textOffsetStart Offset of the first non-whitespace character on the
     * affected lines.
     * @param textOffsetEnd Offset past the last character of the range.
     * @param normalRange Indicates that the range covers a normal wrappable range.
     */
    public void
    wrapLines (int textOffsetStart, int textOffsetEnd, boolean normalRange)
    {
        // Wrapping is not supported by this formatter.
    }


    //
    // Initialization parameters used when normalizing format for length lines
    //

    /**
     * Set the object used to calculate the column from an offset.
     * @param columnCounter An object capable of calculating the column from a
     * given offset.
     */
    public void
    setColumnCounter (IColumnCounter columnCounter)
    {
        _columnCounter = columnCounter;
    }


    /**
     * Set the number of columns per tab character.
     * @param tabWidth Spacing between tab stops, and the amount of space each
     * tab represents when calculating indent columns from existing lines.
     * @param useTabsWhenCreatingIndent True indicates that indents written
     * to the file may include tab characters instead of padding with spaces.
     */
    public void
    setTabWidth (int tabWidth, boolean useTabsWhenCreatingIndent)
    {
        _tabWidth = tabWidth;
        // _tabUse is what indentString passes on: the tab width when tabs are allowed, 0 for
        // spaces only. setTabWidth(8, true) stores 8; setTabWidth(8, false) stores 0.
        _tabUse = (useTabsWhenCreatingIndent) ? tabWidth : 0;
    }


    /**
     * Set the column at which to suggest additional wrapping.  If -1, no right
     * margin is given.
     * @param columns Number of columns to treat as a margin.
     */
    public void
    setRightMargin (int columns)
    {
        _rightMargin = columns;
    }


    /**
     * Set the flag that indicates this formatting run should remove extra
     * blank lines in addition to any normal changes.
     * @param removeEm True indicates extra blank lines should be removed.
     */
    public void
    removeExtraBlankLines (boolean removeEm)
    {
        _removeExtraLines = removeEm;
    }

    //
    // Utilities
    //

    /**
     * Calculate the number of columns of indent before the character at this
     * offset.
     * @param textOffset String offset of a follow-up character.
     * @return 0-based column (number of preceding columns).
     */
    protected int
    columnFromOffset (int textOffset)
    {
        // Requires setColumnCounter first; a null counter throws NullPointerException here and in
        // the other utilities.
        return _columnCounter.columnFromOffset(textOffset, _tabWidth);
    }


    protected ITextBuffer
    getTextBuffer ()
    {
        return _columnCounter.getTextBuffer();
    }


    /**
     * Calculate characters for the beginning of an indented line.  This
     * method uses a counter previously set with setColumnCounter.
     * @param targetIndent Requested number of columns.
     * @return As many tabs and leftover spaces as necessary to reach this
     * indent level (if the counter uses tabs).
     */
    protected String
    indentString (int targetIndent)
    {
        return _columnCounter.indentString(targetIndent, _tabUse);
    }


    /**
     * Calculate characters to increase indenting to the desired column,
     * given a previously calculated column.
     * @param targetIndent Requested number of columns.
     * @param currentIndent Previously measured position (tab fill
     * calculation).
     * @return As many tabs and leftover spaces as necessary to reach this
     * indent level (if the counter uses tabs).
     */
    protected String
    indentString (int targetIndent, int currentIndent)
    {
        return _columnCounter.indentString(targetIndent, _tabUse, currentIndent);
    }

    //
    // Change collection management
    //

    /**
     * Retrieve the number of change commands this object is managing.
     * @return Change count, or 0 when aborted.
     */
    public int
    size ()
    {
        // After abort the formatter reports no changes, so loops over size() and getChange() see
        // nothing.
        if (!isAborted()) {
            return _changes.size();
        } else {
            return 0;
        }
    }

    /**
     * Calculate the index of the first change that can influence this offset.
     * @param firstSourceOffset Any offset in the original source.
     * @return Always 0, the first change.
     */
    public int
    findFirstChange (int firstSourceOffset)
    {
        // Callers always scan from the first change.
        return 0;
    }


    public Change
    getChange (int index)
    {
        if (!isAborted()) {
            return (Change)_changes.get(index);
        } else {
            return null;
        }
    }


    /**
     * After the change at changeIndex has been applied to the text, moves every later change by
     * its net length. Example: removing 2 and inserting 5 at offset 10 adds 3 to each later
     * offset. Changes must be applied and reflected in index order, because later whitespace
     * changes compute their text lazily from the shifted offsets.
     */
    public void
    reflectChange (int changeIndex)
    {
        if (!isAborted()) {
            // Reading the offset and lengths builds this change's lazy text if it was not built
            // yet.
            Change ch = getChange(changeIndex);
            int offset = ch.getOffset();
            int remChars = ch.getRemovalLength();
            int insChars = ch.getInsertionText().length();
            for (int remainingIndex = changeIndex + 1; //avoid change itself
                 remainingIndex < size();
                 remainingIndex++) {
                // A change that neither removes nor inserts moves nothing, so the loop stops at
                // once.
                if (remChars == 0 && insChars == 0) {
                    return;
                }
                // Every later change must be a ChangeImpl; other Change implementations would fail
                // this cast.
                ChangeImpl next = (ChangeImpl) getChange(remainingIndex);
                next.shift(offset, remChars, insChars);
            }
        } // else ignore aborted builders and fail gracefully.
    }


    //
    // Abort logic
    //

    /**
     * Abort this source-formatting procedure.  This generally indicates an
     * intractible formatting issue in which no changes should be applied to
     * the file being formatted.
     * @param error Error message if an explanation is supported by the
     * language, null if not.
     */
    public void
    abort (String error)
    {
        _abort = true;
        _error = error;
    }


    /**
     * Return the current abort status.  An aborted formatter generally should
     * not be applied to the text it represents.
     * @return True indicates this formatter has been aborted.
     */
    public boolean
    isAborted ()
    {
        return _abort;
    }


    /**
     * Return the error message associated with the abort.  The result is
     * legal only when the abort flag is true.
     * @return Error text, or null if not specified.
     */
    public String
    getErrorMessage ()
    {
        return _error;
    }

    //
    // Individual Change subclasses
    //

    /** A simple change that removes a group of characters and inserts text. */
    public
    class ChangeImpl implements Change
    {
        /** Offset of the change as requested, before minimization moved it. */
        protected int    _originalOffset;
        /** Position of the first character to remove. */
        protected int    _offset;
        /** Count of characters to be removed. */
        protected int    _removeLength;
        /** New text inserted to replace the removed characters. */
        protected String  _insert;

        //
        // Initialization.
        //

        public
        ChangeImpl (int originalOffset, int charsToRemove)
        {
            // Does not minimize, so no text buffer is read; the whitespace subclasses rely on this
            // and build their text later.
            super();
            _offset = originalOffset;
            _originalOffset = originalOffset;
            _removeLength = charsToRemove;
            _insert = _noInsert;
        }


        public
        ChangeImpl (int originalOffset, int charsToRemove, String stringToInsert)
        {
            super();
            _offset = originalOffset;
            _originalOffset = originalOffset;
            _removeLength = charsToRemove;
            // A null insert is stored as _noInsert, so the length checks in minimizeChange and
            // reflectChange need no null test.
            _insert = (stringToInsert != null) ? stringToInsert : _noInsert;
            minimizeChange();
        }

        // Change interface implementation.

        public int
        getOriginalOffset ()
        {
            return _originalOffset;
        }


        public int
        getOffset ()
        {
            return _offset;
        }


        public int
        getRemovalLength ()
        {
            return _removeLength;
        }


        public String
        getInsertionText ()
        {
            return _insert;
        }


        /**
         * Trim text shared by the removed and inserted text from either end
         * of this change.
         */
        protected void
        minimizeChange ()
        {
            // Nothing to trim when one side is empty. Minimization reads the text buffer, so the
            // column counter must already be set.
            if (_insert.length() == 0 || _removeLength == 0) {
                return;
            }
            String remText = SourceFormatter.this.getTextBuffer().getText(_offset, _removeLength);
            // Equal text of equal length: the change becomes a no-op that removes and inserts
            // nothing.
            if (_insert.length() == _removeLength) {
                if (_insert.equals(remText)) {
                    // Qualifies as a no-op.  Remove it.
                    _insert = _noInsert;
                    _removeLength = 0;
                }
            } else if (_insert.length() > _removeLength) {
                // Only whole containment is trimmed, never partial overlap. Removed "ab" with
                // insert "abc" becomes insert "c" two characters later; with insert "cab" it
                // becomes insert "c" at the same offset. Only the first occurrence found by
                // indexOf is tested.
                int sub = _insert.indexOf(remText);
                if (sub == 0) {
                    _insert = _insert.substring(_removeLength);
                    _offset += _removeLength;
                    _removeLength = 0;
                } else if (sub == _insert.length() - _removeLength) {
                    _insert = _insert.substring(0, _insert.length() - _removeLength);
                    _removeLength = 0;
                }
            } else {
                // Inserted text inside the removed text: four removed spaces replaced by two
                // become a removal of two spaces, placed two characters later when the match is at
                // the front.
                int sub = remText.indexOf(_insert);
                if (sub == 0) {
                    _offset += _insert.length();
                    _removeLength -= _insert.length();
                    _insert = _noInsert;
                } else if (sub == _removeLength - _insert.length()) {
                    _removeLength -= _insert.length();
                    _insert = _noInsert;
                }
            }
        }

        //
        // Applying previous changes to this offset
        //
        // Shift offsets for the benefit of the next change request.
        //

        /**
         * {@inheritDoc}
         */
        public boolean
        isWhitespace ()
        {
            return false;
        }


        /**
         * Account for an earlier change applied before this offset.
         * @param prevOffset Offset of the earlier change.
         * @param prevRemLength Number of characters in the original text
         * that were removed at this location.
         * @param prevInLength Number of characters inserted by the previous
         * change.
         */
        public void
        shift (int prevOffset, int prevRemLength, int prevInLength)
        {
            // No change should be orphaned, so a previous change that removes or
            // inserts after the target offset but before this offset will fail.
            assert _offset >= prevOffset;
            assert prevRemLength == 0 || _offset >= prevOffset + prevRemLength : "An earlier change has removed the offset of a later change";
            // Net movement of the earlier change; removing 2 and inserting 6 at offset 5 moves
            // this change by 4.
            int shift = prevInLength - prevRemLength;
            _offset += shift;
            // The original offset can lie before the earlier change when minimization moved
            // _offset forward. Text before prevOffset does not move, so it is left alone.
            if (_originalOffset >= prevOffset) {
                _originalOffset += shift;
            }
        }

        public String
        toString ()
        {
            return "Remove " + getRemovalLength() + " chars from offset " +
                    getOffset() + " and insert \"" + getInsertionText() + "\".";
        }
    }


    /** Alter the spaces between two elements. */
    public
    class SwapSpaces extends ChangeImpl implements WhitespaceChange
    {
        /**
         * Requested spaces; after the text is built it holds the length of the minimized insert.
         */
        int             _numSpaces;

        /**
         * Construct a Change object for a builder.
         * @param firstSpaceOffset First space character we might change.
         * @param prevNumSpaces Count of blanks and tabs that begin at
         * this offset and might be replaced by a succeeding call to
         * getInsertionText.
         * @param newSpaces Number of spaces desired.
         */
        public
        SwapSpaces (int firstSpaceOffset, int prevNumSpaces, int newSpaces)
        {
            super(firstSpaceOffset, prevNumSpaces);
            _numSpaces = newSpaces;
            assert _numSpaces >= 0;
        }


        /**
         * {@inheritDoc}
         */
        public boolean
        isWhitespace ()
        {
            return true;
        }

        /**
         * {@inheritDoc}
         * The insertion text is created lazily on first access.
         */
        public int
        getOffset ()
        {
            // Text is built on first access, not in the constructor, so the column counter is
            // needed only then and shifts from earlier changes apply before minimization. The
            // identity test against _noInsert marks text not yet built.
            if (_insert == _noInsert && _numSpaces > 0) {
                createInsertionText();
            }
            return super.getOffset();
        }


        /**
         * {@inheritDoc}
         */
        public int
        getRemovalLength ()
        {
            if (_insert == _noInsert && _numSpaces > 0) {
                createInsertionText();
            }
            return super.getRemovalLength();
        }


        /**
         * {@inheritDoc}
         */
        public String
        getInsertionText ()
        {
            if (_insert == _noInsert && _numSpaces > 0) {
                createInsertionText();
            }
            return super.getInsertionText();
        }

        /**
         * Create the insertion text from the requested number of spaces.
         */
        protected void
        createInsertionText ()
        {
            if (_numSpaces == 1) {
                _insert = _oneSpace;
            } else if (_numSpaces > 0)  {
                char[]      spaces = new char[_numSpaces];
                for (int char_i = 0; char_i < _numSpaces; char_i++) {
                    spaces[char_i] = ' ';
                }
                _insert = String.valueOf(spaces);
            } else {
                assert _insert == _noInsert;
            }
            minimizeChange();
            // Reset the count to the minimized length so the lazy guard in the getters stays
            // false. If trimming emptied the text while _numSpaces stayed positive, every later
            // getter call would rebuild and minimize again, moving _offset forward each time.
            _numSpaces = _insert.length();
        }

        //
        // ISourceFormatter.WhitespaceChange interface implementation.
        //

        public void
        leaveOffFinalIndent ()
        {
            // Nothing to do for a change of spaces.
        }

        /**
         * For trace statements show the full, un-applied change.
         */
        public String
        toString ()
        {
            // Calls the getters, so tracing builds and minimizes the space text at the current
            // offset.
            return "Remove " + getRemovalLength() + " chars from offset " +
                    getOffset() + " and replace with " + _numSpaces +
                    " spaces: \"" + getInsertionText() + "\".";
        }
    }


    /** Insert blanks, presumably where no blanks already exist. */
    public
    class InsertSpaces extends SwapSpaces
    {
        /**
         * Construct a Change object for a builder.  There is no previous
         * text to be swapped out, this simply indicates how much spacing
         * to insert at this location.
         * @param lastNonWhiteposition Zero-based offset of first non-whitespace
         * character after insertion point.
         * @param newSpaces Number of spaces desired.
         */

        public
        InsertSpaces (int lastNonWhiteposition, int newSpaces)
        {
            // Nothing is removed, so minimization never trims and the insert is exactly newSpaces
            // spaces, or nothing when newSpaces is 0.
            super(lastNonWhiteposition, 0 /*numPrevSpaces*/, newSpaces);
        }
    }


    /**
     * Calculate a new indentation from the column of a basis offset plus a
     * modifier, replacing the existing whitespace and line breaks.
     */
    public
    class IndentLikeOffset extends ChangeImpl implements WhitespaceChange
    {
        /**
         * Textual offset for the basis of indentation.
         */
        protected int   _basisOffset;
        /**
         * Number of columns to add to this indent.
         */
        protected int   _modifier;
        /**
         * Number of line breaks that need to precede the result of this change.
         */
        protected int   _lineBreaks;
        /**
         * Flag set after computing the insert text.  Prevents repeated work.
         */
        protected boolean _ready;

        /**
         * Construct a Change object for a builder with a single line break.
         * @param currentIndent Offset of the whitespace to replace.
         * @param columnsInRange Number of whitespace characters to replace.
         * @param indentColumnBasis Offset whose column is the basis of the
         * new indent.
         * @param indentModifier Number of additional columns to indent.
         */
        public
        IndentLikeOffset (int currentIndent, int columnsInRange,
                          int indentColumnBasis, int indentModifier)
        {
            this(currentIndent, columnsInRange, indentColumnBasis, indentModifier, 1);
        }


        /**
         * Construct a Change object for a builder.
         * @param currentIndent Offset of the whitespace to replace.
         * @param columnsInRange Number of whitespace characters to replace.
         * @param indentColumnBasis Offset whose column is the basis of the
         * new indent.
         * @param indentModifier Number of additional columns to indent.
         * @param lineBreaks Number of line breaks that precede the replacement
         * text.
         */
        public
        IndentLikeOffset (int currentIndent, int columnsInRange,
                          int indentColumnBasis, int indentModifier, int lineBreaks)
        {
            super(currentIndent, columnsInRange);
            _basisOffset = indentColumnBasis;
            _modifier = indentModifier;
            _lineBreaks = lineBreaks;
            // Computation waits for the first getter call, after earlier changes have been
            // reflected.
            _ready = false;
        }


        /**
         * {@inheritDoc}
         */
        public boolean
        isWhitespace ()
        {
            return true;
        }


        /**
         * {@inheritDoc}
         */
        public int
        getOffset ()
        {
            if (!_ready) {
                computeIndent(true);
            }
            return super.getOffset();
        }


        /**
         * {@inheritDoc}
         */
        public int
        getRemovalLength ()
        {
            if (!_ready) {
                computeIndent(true);
            }
            return super.getRemovalLength();
        }


        /**
         * {@inheritDoc}
         */
        public String
        getInsertionText ()
        {
            if (!_ready) {
                computeIndent(true);
            }
            return super.getInsertionText();
        }


        /**
         * Handle insertion of new lines preceding the result of this
         * calculation, in addition to the indent change.
         * @param minimizeDiff Shortens the result by looking for common
         * text in the affected range.  When leaveOffFinalIndent is called,
         * this should be called with false.
         */
        protected void
        computeIndent (boolean minimizeDiff)
        {
            // Rebuilds the removed whitespace range. Text before its first line break is kept,
            // every later blank line is re-indented by the same shift as the final line, and the
            // final line gets the target column. Example: range "\n\n    " with target 8 and
            // _lineBreaks 1 yields "\n\n" plus 8 spaces, or "\n" plus 8 spaces when
            // _removeExtraLines is set.
            int targetIndent = SourceFormatter.this.columnFromOffset(_basisOffset);
            targetIndent += _modifier;
            char[] test = new char[_removeLength];
            SourceFormatter.this.getTextBuffer().getText(_offset, _removeLength, test, 0);
            // First column after the most recent line break in the test region.
            int lineStart = test.length;
            // Walk back to just after the last line break in the range, or to 0 when it has none;
            // everything scanned must be whitespace.
            while (lineStart > 0 && test[lineStart-1] != '\n') {
                // While not found the previous line break, concentrate on the
                // whitespace between either the previous line break or start of
                // input and the first column of this indent.
                lineStart--;
                assert Character.isWhitespace(test[lineStart]) : "Found non-whitespace in string that should have been all whitespace: charAt(" + lineStart + ") = '" + test[lineStart] + "' in the indent string: \"" + new String(test) + "\"";
            }

            // Existing lines are measured with the tab stops of _tabWidth, while the target column
            // comes from columnFromOffset.
            int tabWidth = SourceFormatter.this._tabWidth;
            int currentIndent = calculateColumn(test, lineStart, test.length, tabWidth);

            // Earlier blank lines in the range move by the same amount as the final line: with
            // target 8 and current 4, a line at column 2 goes to 6. Negative results are clamped
            // to 0 below.
            int shiftIndent = targetIndent - currentIndent;

            StringBuffer buf = new StringBuffer();
            buf.append(SourceFormatter.this.indentString(targetIndent));
            int lineBreaks = 0;
            // lineEnd indexes the line break that ends the line being examined; lineStart steps
            // onto it so the next scan starts on the previous line.
            int lineEnd = lineStart - 1;
            lineStart--;

            while (lineStart > 0) {
                // Find the previous line.
                while (lineStart > 0 && test[lineStart-1] != '\n') {
                    lineStart--;
                    assert Character.isWhitespace(test[lineStart]) : "Found non-whitespace in string that should have been all whitespace: charAt(" + lineStart + ") = '" + test[lineStart] + "' in the indent string: \"" + new String(test) + "\"";
                }
                // When lineStart reaches 0, the remaining text precedes the first line break and
                // is not re-indented; it is copied back unchanged below.
                if (lineStart > 0) {
                    // Indent and add this line.
                    currentIndent = calculateColumn(test, lineStart, lineEnd, tabWidth);
                    buf.insert(0, "\n");
                    // Lines whose existing indent is 0 stay empty instead of receiving the shifted
                    // indent.
                    if (currentIndent > 0) {
                        buf.insert(0, SourceFormatter.this.indentString(Math.max(0, currentIndent + shiftIndent)));
                    }
                    lineBreaks++;
                    lineEnd = lineStart - 1;
                    lineStart--;
                }
            }

            // Pad with blank lines until the count, including the leading break added next,
            // reaches _lineBreaks. Padding uses the indent of the last measured line.
            while (lineBreaks < _lineBreaks - 1) {
                // Pad up to the requested number of line breaks.
                buf.insert(0, "\n");
                if (currentIndent > 0) {
                    buf.insert(0, SourceFormatter.this.indentString(Math.max(0, currentIndent + shiftIndent)));
                }
                lineBreaks++;
            }

            // This break separates the preceding text from the rebuilt lines, so a range with k
            // line breaks yields k here. With _lineBreaks 0 it is omitted.
            if (_lineBreaks > 0) {
                buf.insert(0, "\n");
                lineBreaks++;
            }

            // Surplus breaks are trimmed from the front only when _removeExtraLines is set. This
            // runs before the preserved prefix is inserted, so that prefix is never deleted.
            // Example: 3 breaks with _lineBreaks 1 deletes through the second break.
            if (lineBreaks > _lineBreaks && _removeExtraLines) {
                int newLine = -1;
                while (lineBreaks > _lineBreaks) {
                    newLine = buf.indexOf("\n", newLine + 1);
                    assert newLine >= 0;
                    lineBreaks--;
                }
                buf.delete(0, newLine + 1);
            }

            // lineEnd is the index of the first line break, so exactly the characters before it
            // are kept; -1 means the range had no line break.
            if (lineEnd >= 0) {
                // Keep the text before the first line break as it was.
                buf.insert(0, test, 0, lineEnd);
            }

            _insert = buf.toString();
            // leaveOffFinalIndent passes false so the range still starts at the requested offset
            // when its trailing indent is cut.
            if (minimizeDiff) {
                minimizeChange();
            }
            // Set last: the getters check _ready, and shift asserts on it once a basis would move.
            _ready = true;
        }


        /**
         * Recompute the insertion text after this change has been moved
         * away from its original offset.
         */
        protected void
        recomputeIndent (boolean minimizeDiff)
        {
            // Only a change whose minimization moved its start needs its full range restored
            // before recomputing.
            if (_offset == _originalOffset) {
                return;
            }

            useFullDiff();

            computeIndent(minimizeDiff);
        }


        /**
         * Extend this change back to its original offset, prefixing the
         * insertion text with the text in between.
         */
        void
        useFullDiff ()
        {
            assert _ready;
            // Restores the range that minimization trimmed at the front. Example: original offset
            // 20, offset 22, removal 2 becomes offset 20, removal 4, with the two skipped
            // characters prefixed to the insert.
            int startLen = _offset - _originalOffset;
            String startStr = SourceFormatter.this.getTextBuffer().getText(_originalOffset, startLen);
            _insert = startStr + _insert;
            _removeLength += startLen;
            _offset = _originalOffset;
        }


        /**
         * Count the columns covered by a range of characters, expanding tabs
         * and ignoring line breaks.
         */
        protected int
        calculateColumn (char[] buf, int rangeStart, int rangeEnd, int tabWidth)
        {
            int col = 0;
            for (int char_i = rangeStart; char_i < rangeEnd; char_i++) {
                char ch = buf[char_i];
                // Tabs advance to the next multiple of tabWidth: from column 2 or 3 to 4, from 4
                // to 8. Line breaks add nothing.
                if (ch == '\t') {
                    col += tabWidth - col % tabWidth;
                } else if (ch != '\n') {
                    col++;
                }
            }
            return col;
        }

        //
        // ISourceFormatter.WhitespaceChange interface.
        //

        public void
        leaveOffFinalIndent ()
        {
            if (!_ready) {
                // The first computation runs without minimization. An already computed change is
                // recomputed without minimization only when minimization had moved its start.
                computeIndent(false);
            } else {
                recomputeIndent(false);
            }
            if (_insert == null) {
                return;
            }
            // Cut the text after the last line break so the change ends with the break and leaves
            // the following indent alone. With no line break at all, the insert becomes empty.
            int newLine = _insert.lastIndexOf('\n');
            if (newLine < _insert.length() - 1) {
                _insert = _insert.substring(0, newLine + 1);
            }
            // The removal is cut after the last line break of the removed text, counted from
            // _offset. Removed text without a line break goes whole while the insert still breaks
            // the line, and stays when the insert is empty.
            if (_removeLength > 0) {
                String remText = SourceFormatter.this.getTextBuffer().getText(_offset, _removeLength);
                newLine = remText.lastIndexOf('\n');
                if (newLine >= 0 || _insert.length() == 0)
                    _removeLength = newLine + 1;
            }
        }

        //
        // Applying previous changes to this offset
        //
        // Shift the basis before computing the updated _insert field.
        //

        /**
         * Account for previous changes to the indent basis.
         * @param prevOffset Offset of the earlier change.
         * @param prevRemLength Number of characters in the original text
         * that were removed at this location.
         * @param prevInLength Number of characters inserted by the previous
         * change.
         */
        public void
        shift (int prevOffset, int prevRemLength, int prevInLength)
        {
            // A basis before the earlier change, or at offset 0, does not move. A basis that moves
            // must do so before the indent text is computed, since that text was derived from its
            // column.
            if (_basisOffset < prevOffset || _basisOffset <= 0) {
                // fall-through for basis not affected by previous change.
            } else {
                assert !_ready : "Don't apply an earlier change after calculating the indent for a later change.";
                // Offset after a removed range can be valid, but never an offset
                // inside a removed range.
                assert prevRemLength == 0 || _basisOffset >= prevOffset + prevRemLength : "An earlier change has removed the offset referred to by a later change.  (remove " + prevRemLength + " at " + prevOffset + " invalidates a basis at " + _basisOffset + " used by a change at " + _offset + ")";
                int shift = prevInLength - prevRemLength;
                _basisOffset += shift;
            }
            super.shift(prevOffset, prevRemLength, prevInLength);
        }


        /**
         * For trace statements show the full, un-applied change.
         */
        public String
        toString ()
        {
            // Building this string calls the getters and columnFromOffset, so tracing computes the
            // indent; a later basis shift can then trip the !_ready assertion.
            return "Remove " + getRemovalLength() + " chars from offset " +
                    getOffset() + " and insert at least " + _lineBreaks +
                    " line breaks and indent to column " + (SourceFormatter.this.columnFromOffset(_basisOffset) + _modifier) +
                    ": \"" + getInsertionText() + "\".";
        }
    }

    /**
     * Calculate a new indentation from a basis offset's column plus a
     * modifier.
     * <br>
     * An IndentSameLine pads text on the same line up to the target column
     * when it is not already past it.
     */
    public
    class IndentSameLine extends IndentLikeOffset
    {
        protected boolean _sameLine = true;

        /**
         * Construct a Change object for a builder with a single line break.
         * @param currentIndent Offset of the whitespace to replace.
         * @param columnsInRange Number of whitespace characters to replace.
         * @param indentColumnBasis Offset whose column is the basis of the
         * new indent.
         * @param indentModifier Number of additional columns to indent.
         */
        public
        IndentSameLine (int currentIndent, int columnsInRange,
                int indentColumnBasis, int indentModifier)
        {
            this(currentIndent, columnsInRange, indentColumnBasis, indentModifier, 1);
            _sameLine = true;
        }


        /**
         * Construct a Change object for a builder.
         * @param currentIndent Offset of the whitespace to replace.
         * @param columnsInRange Number of whitespace characters to replace.
         * @param indentColumnBasis Offset whose column is the basis of the
         * new indent.
         * @param indentModifier Number of additional columns to indent.
         * @param lineBreaks Number of line breaks that precede the replacement
         * text.
         */
        public
        IndentSameLine (int currentIndent, int columnsInRange,
                int indentColumnBasis, int indentModifier, int lineBreaks)
        {
            super(currentIndent, columnsInRange, indentColumnBasis, indentModifier, lineBreaks);
        }

        //
        // IndentLikeOffset implementation
        //

        /**
         * When indenting on the same line and the text is not already past
         * the target column, pad up to the target column.  Otherwise use the
         * parent's behavior.
         * @param minimizeDiff Shorten the string if the original text and
         * computed replacement agree.
         */
        protected void
        computeIndent ( boolean minimizeDiff )
        {
            // Cleared by IndentLikeOwnlineOffset when it falls back to its backup basis or when
            // the offset is not the same-line target.
            if (!_sameLine) {
                super.computeIndent(minimizeDiff);
                return;
            }
            char[] test = new char[_removeLength];
            SourceFormatter.this.getTextBuffer().getText(_offset, _removeLength, test, 0);
            int targetIndent = SourceFormatter.this.columnFromOffset(_basisOffset);
            targetIndent += _modifier;
            int currentIndent = SourceFormatter.this.columnFromOffset(_offset);
            // Text already past the target column cannot be padded on its line, so the parent's
            // line-break indent is used instead.
            if (currentIndent > targetIndent) {
                super.computeIndent(minimizeDiff);
                return;
            }
            // Pads from the current column to the target, e.g. from column 10 to 16. This path
            // minimizes regardless of minimizeDiff.
            _insert = SourceFormatter.this.indentString(targetIndent, currentIndent);
            minimizeChange();
            _ready = true;
        }
    }

    /**
     * Calculate a new indentation from a basis offset's column plus a
     * modifier.
     * <br>
     * An IndentLikeOwnlineOffset uses its basis only when the basis begins
     * its own line, and otherwise falls back to a backup basis.
     */
    public
    class IndentLikeOwnlineOffset extends IndentSameLine
    {
        /**
         * Textual offset used as the basis when the primary basis does not
         * begin its own line.
         */
        protected int   _backupBasis;
        /**
         * Number of columns to add to the backup basis.
         */
        protected int   _backupModifier;

        /**
         * Construct a Change object for a builder.
         * @param currentIndent Offset of the whitespace to replace.
         * @param columnsInRange Number of whitespace characters to replace.
         * @param indentBasis Offset whose column is the basis of the new
         * indent.
         * @param indentModifier Number of additional columns to indent.
         * @param altBasis Backup basis offset.
         * @param altModifier Backup modifier.
         * @param lineBreaks Number of line breaks that precede the replacement
         * text.
         * @param indentSameLine True to indent on the same line.
         */
        public
        IndentLikeOwnlineOffset (int currentIndent, int columnsInRange,
                        int indentBasis, int indentModifier,
                        int altBasis, int altModifier, int lineBreaks,
                        boolean indentSameLine)
        {
            super(currentIndent, columnsInRange, indentBasis, indentModifier, lineBreaks);
            _backupBasis = altBasis;
            _backupModifier = altModifier;
            _sameLine = indentSameLine;
        }

        //
        // IndentLikeOffset implementation
        //

        /**
         * If the basis does not begin its own line, switch to the backup
         * basis and modifier before computing the indent.
         *
         * See IndentLikeOffset for parameter documentation.
         */
        protected void
        computeIndent ( boolean minimizeDiff )
        {
            // Checked only before the first computation. The switch overwrites the basis and
            // modifier for good, so later recomputation keeps the backup and same-line padding
            // stays off.
            if (!_ready && !SourceFormatter.this._columnCounter.offsetBeginsOwnLine(_basisOffset)) {
                _basisOffset = _backupBasis;
                _modifier = _backupModifier;
                _sameLine = false;
            }
            super.computeIndent(minimizeDiff);
        }


        /**
         * Account for previous changes to the backup indent basis.
         * @param prevOffset Offset of the earlier change.
         * @param prevRemLength Number of characters in the original text
         * that were removed at this location.
         * @param prevInLength Number of characters inserted by the previous
         * change.
         */
        public void
        shift (int prevOffset, int prevRemLength, int prevInLength)
        {
            // The backup basis is shifted separately so it is still correct if the switch happens
            // after earlier changes are reflected; super shifts the primary basis and the offset.
            if (_backupBasis < prevOffset || _backupBasis <= 0) {
                // fall-through for basis not affected by previous change.
            } else {
                assert !_ready : "Don't apply an earlier change after calculating the indent for a later change.";
                // Offset after a removed range can be valid, but never an offset
                // inside a removed range.
                assert prevRemLength == 0 || _backupBasis >= prevOffset + prevRemLength : "An earlier change has removed the offset referred to by a later change.  (remove " + prevRemLength + " at " + prevOffset + " invalidates a backup basis at " + _backupBasis + " used by a change at " + _offset + ")";
                int shift = prevInLength - prevRemLength;
                _backupBasis += shift;
            }
            super.shift(prevOffset, prevRemLength, prevInLength);
        }
    }



    /**
     * Helper class stored in the stack by pushIndent() and popIndent().
     */
    protected static
    class Indent implements RelativeIndent
    {
        /** Absolute offset from which the indent should be derived. */
        public int  _offset;
        /** Additional adjustment in columns to the indent. */
        public int  _modifier;
        /**
         * Offset of text indented on the same line as the basis, or -1.
         */
        public int  _sameLine;
        /** Backup for _offset, or -1 when there is none. */
        public int  _backupOffset;
        /** Backup for _modifier. */
        public int  _backupModifier;


        /**
         * Initialize members.
         * @param indentBasis Textual offset defining the standard position of
         * the indent.
         * @param diff Additional adjustment in columns.
         * @param justifyBasis Offset of text indented on the same line, or -1.
         */
        public
        Indent (int indentBasis, int diff, int justifyBasis)
        {
            super();
            _offset = indentBasis;
            _modifier = diff;
            _sameLine = justifyBasis;
            // Plain indents have no backup; -1 sends useIndent down the non-backup paths.
            _backupModifier = -1;
            _backupOffset = -1;
        }


        /**
         * Initialize members.
         * @param indentBasis Textual offset defining the standard position of
         * the indent.
         * @param diff Additional adjustment in columns.
         * @param altOffset Backup basis offset.
         * @param altAmount Backup adjustment in columns.
         * @param justifyBasis Offset of text indented on the same line, or -1.
         */
        public
        Indent (int indentBasis, int diff, int altOffset, int altAmount, int justifyBasis)
        {
            this(indentBasis, diff, justifyBasis);
            _offset = indentBasis;
            _modifier = diff;
            _sameLine = justifyBasis;
            _backupOffset = altOffset;
            _backupModifier = altAmount;
        }

        public int      getBasisOffset()  { return _offset; }

        public int      getModifier()   { return _modifier; }

        /**
         * A standard indent at root level.
         */
        public static final Indent     ROOT = new Indent(0 /*offset*/, 0 /*amt*/,
                                                        -1/*justifyColumn*/);
    }
}
