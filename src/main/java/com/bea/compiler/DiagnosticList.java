package com.bea.compiler;

import com.bea.compiler.Diagnostic.Severity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

/**
 * A list of diagnostics for a language, possibly with nested lists. Lines and columns
 * are resolved through an {@link ILineInfo}.
 */

public final class DiagnosticList
{
    // -----------------------------
    //             public api
    // -----------------------------

    //
    // [api] construction
    //


    /**
     * This is the canonical form of diagnostic lists, with aggregation and line
     * resolution both available.
     */
    public DiagnosticList (ILanguage language, ILineInfo lineInfo)
    {
        // Line info is required because the offset-based add overloads resolve each diagnostic's
        // line and column through it. The backing list is not created here; the first add creates
        // it.
        if (lineInfo == null) throw new IllegalArgumentException("lineInfo cannot be null");
        _language = language;
        _lineInfo = lineInfo;
    }

    /**
     * Creates a list without line resolution.
     */
    private DiagnosticList (ILanguage language, int initialSize)
    {
        // This list has no line info, so the offset-based add overloads accept only a starting
        // offset of -1, which skips line resolution.
        _language = language;
        _diagnostics = new ArrayList<Diagnostic>(initialSize);
        _lineInfo = null;
    }


    // -----------------------------
    //        copy constructor
    // -----------------------------

    /**
     * returns a shallow-copy of the source diagnose list, assuming that the source list is feature-equivalent to
     * the new one that will be created. For copies that require the offsets to be updated, use
     * {@link #DiagnosticList(DiagnosticList, int, int, int, ILineInfo)}
     *
     * @param source
     */
    public DiagnosticList ( final DiagnosticList source)
    {
        // use the complete range with no shift and the same line info
        this( source, 0, Integer.MAX_VALUE, 0, source._lineInfo);
        // The source's own line info becomes the target, so the source must still hold it.
        assert _lineInfo != null;
    }

    /**
     * Returns a new copy of the source list holding the diagnostics whose starting offset lies in
     * ['startingOffset', 'endingOffset'), shifted by 'offsetDelta'. Line specialization is
     * performed relative to 'targetLineInfo', which cannot be {@literal null}.
     * <p/>
     * If the delta is 0 and the target line info is the same instance as is used by the
     * source list then the diagnostics and nested lists are shared with the source list.
     * <p/>
     * Otherwise the new list is populated with new copies of all _diagnostics (and recursively
     * for all nested lists).
     *
     * @param otherList
     * @param startingOffset inclusive range start
     * @param endingOffset exclusive range end
     * @param offsetDelta delta from the filter source to the target (shift)
     * @param targetLineInfo line info for the new target, cannot be {@literal null}
     */
    public DiagnosticList (
        final DiagnosticList otherList,
        final int startingOffset,
        final int endingOffset,
        final int offsetDelta,
        final ILineInfo targetLineInfo
    )
    {
        // Shifted offsets must stay non-negative. For example, a range starting at 10 with a delta
        // of -4 maps to 6.
        assert targetLineInfo != null;
        assert startingOffset + offsetDelta >= 0;

        // The language and the resource cache are shared by reference with the source, not copied.
        _language = otherList._language;
        _resourceCache = otherList._resourceCache;

        /**
         * Diagnostics must be copied if the offsets are shifted or if the target line info
         * differs from the one of the source list.
         */
        final boolean useDeepCopy = offsetDelta != 0 || targetLineInfo != otherList._lineInfo;
        // This is set before the copy loop because shifted diagnostics get their line and column
        // from the target line info, not the source's.
        _lineInfo = targetLineInfo;

        // ---------------------------
        // clone the immediate list
        // ---------------------------

        if (otherList._diagnostics == null) {

            // A source with no diagnostics gives a copy with none; the backing list stays null
            // until the first add.
            _diagnostics = null;
        }
        else if ( ! useDeepCopy && offsetDelta == 0 && startingOffset == 0 && endingOffset == Integer.MAX_VALUE ) {

            // With the full range, no shift and the same line info, the list is copied but the
            // Diagnostic objects are shared.
            _diagnostics = new ArrayList<Diagnostic>(otherList._diagnostics);
        }
        else {

            // This list is filled from a filter on the unshifted starting offset only, so the
            // ending offset may lie beyond endingOffset.
            _diagnostics = new ArrayList<Diagnostic>();
            for ( Diagnostic diag : otherList._diagnostics ) {

                // Example: with the range [10, 20) and a delta of 5, a diagnostic starting at 12
                // is kept and re-created starting at 17. A start of -1 falls outside any range
                // that begins at 0 or above.
                if ( diag.getStartingOffset() >= startingOffset && diag.getStartingOffset() < endingOffset )
                    if ( ! useDeepCopy )
                        _diagnostics.add(diag);
                    else
                        _diagnostics.add(new Diagnostic(diag.getMessage(), diag.getId(), diag.getSeverity()
                            , diag.getStartingOffset() + offsetDelta
                            , diag.getEndingOffset() + offsetDelta
                            , _lineInfo.getLine(diag.getStartingOffset() + offsetDelta)
                            , _lineInfo.getColumn(diag.getStartingOffset() + offsetDelta)
                        ));
            }
        }

        // -----------------------------------------
        // clone nested lists
        // -----------------------------------------

        if (otherList._nestedLists == null) {

            _nestedLists = null;
        }
        else if ( ! useDeepCopy ) {

            // Without a deep copy the nested lists are shared as they are, and the offset range is
            // not applied to them.
            _nestedLists = new ArrayList<DiagnosticList>(otherList._nestedLists);
        }
        else {

            _nestedLists = new ArrayList<DiagnosticList>(otherList._nestedLists.size());
            for ( DiagnosticList nestedList : otherList._nestedLists)
            {
                // Each nested list is copied recursively with the same range, delta and target
                // line info.
                final DiagnosticList nestedListCopy = new DiagnosticList(nestedList
                    , startingOffset
                    , endingOffset
                    , offsetDelta
                    , targetLineInfo
                );
                _nestedLists.add(nestedListCopy);
            }
        }
    }


    // -----------------------------
    //          aggregation
    // -----------------------------

    /**
     * Constructs a new read-only diagnostic list by aggregating the items from 2 read-only ones.
     *
     * @param one
     * @param two
     * @throws IllegalStateException - if either of the parent lists are not read-only
     */
    public DiagnosticList ( final DiagnosticList one, final DiagnosticList two)
    {
        // Both inputs must be read-only, because their Diagnostic objects and nested lists are
        // shared, not copied. The message names the failing argument by position.
        if ( ! one.isReadOnly() ) throw new IllegalStateException("1");
        if ( ! two.isReadOnly() ) throw new IllegalStateException("2");

        assert one.isReadOnly();
        assert two.isReadOnly();
        // Both lists must have the same language. Their resource caches must be the same instance
        // when both are set.
        assert one._language == two._language;
        assert one._resourceCache == null || two._resourceCache == null || one._resourceCache == two._resourceCache;

        _language = one._language;
        // The first list's cache is used, even when it is null and the second list's cache is set.
        _resourceCache = one._resourceCache;
        // This is the first list's line info.
        _lineInfo = one._lineInfo;

        // Diagnostics of 'one' come before those of 'two', and duplicates are kept.
        _diagnostics = new ArrayList<Diagnostic>();
        if (one._diagnostics != null)
            _diagnostics.addAll(one._diagnostics);
        if (two._diagnostics != null)
            _diagnostics.addAll(two._diagnostics);

        // The nested list stays null when neither input has nested lists.
        if ((one._nestedLists != null) || (two._nestedLists != null)) {

            _nestedLists = new ArrayList<DiagnosticList>();
            if (one._nestedLists != null)
                _nestedLists.addAll(one._nestedLists);
            if (two._nestedLists != null)
                _nestedLists.addAll(two._nestedLists);
        }

        // the aggregate is always read-only
        setReadOnly();
    }

    /**
     * Returns the language from which diagnostics are emitted.
     *
     * @return this list's language
     */
    public ILanguage getLanguage ()
    {
        return _language;
    }

    //
    // [api] adding diagnostics
    //

    /**
     * Adds a new error diagnostic with the given starting and ending offset and the given message.
     * Offsets in javelin are 0 based, and pointing to the character at the offset. The 'starting
     * offset' is inclusive and 'ending offset' is exclusive. A 'ending offset' of -1 indicates
     * that the end is not known.
     *
     * @param startingOffset position of the reported language construct in the source stream
     * @param endingOffset position including beyond the reported language construct in the source
     *                     stream
     * @param message diagnostic message
     *
     */
    public synchronized void add (final int startingOffset, final int endingOffset, final String message)
    {
        add(startingOffset, endingOffset, message, Severity.ERROR);
    }

    /**
     * Adds a new diagnostic with the given severity and the given message
     *
     * @param startingOffset position of the reported language construct in the source stream
     * @param endingOffset position including beyond the reported language construct in the source
     *                     stream
     * @param message diagnostic message
     * @param severity severity of the diagnostic
     *
     */
    public synchronized void add (final int startingOffset, final int endingOffset, final String message, final Severity severity)
    {
        // A starting offset of -1 means the position is unknown. Line and column are then -1 and
        // the line info is not consulted. Any other offset requires line info. No message id is
        // recorded.
        add(new Diagnostic(message, null, severity, startingOffset, endingOffset, startingOffset == -1 ? -1 : _lineInfo.getLine(startingOffset), startingOffset == -1 ? -1 : _lineInfo.getColumn(startingOffset)));
    }

    /**
     * Adds a new error diagnostic with the given starting and ending offset, using the given ID and arguments.
     *
     * ID's should be defined in a resource bundle out of the box.
     *
     * @param startingOffset position of the reported language construct in the source stream
     * @param endingOffset position including beyond the reported language construct in the source
     *                     stream
     * @param messageId id for the message
     * @param messageArgs for interpolation
     */
    public synchronized void add (final int startingOffset, final int endingOffset, final String messageId, final Object[] messageArgs)
    {
        add(startingOffset, endingOffset, messageId, messageArgs, Severity.ERROR);
    }

    /**
     * Adds a new diagnostic with the given starting and ending offset, using the given ID and arguments.
     *
     * ID's should be defined in a resource bundle out of the box.
     *
     * @param startingOffset position of the reported language construct in the source stream
     * @param endingOffset position including beyond the reported language construct in the source
     *                     stream
     * @param messageId id for the message
     * @param messageArgs for interpolation
     */
    public synchronized void add (final int startingOffset, final int endingOffset, final String messageId, final Object[] messageArgs, final Severity severity)
    {
        add(startingOffset, endingOffset, messageId, messageArgs, severity, null);
    }

    /**
     * Adds a new diagnostic with the given starting and ending offset, using the given ID and arguments.
     *
     * ID's should be defined in a resource bundle out of the box.
     *
     * @param startingOffset
     * @param endingOffset
     * @param messageId
     * @param messageArgs
     */
    public synchronized void add (
        final int startingOffset, final int endingOffset, final String messageId, final Object[] messageArgs,
        final Severity severity, final ResourceBundle resourceOverride
    )
    {
        final String message;
        if (resourceOverride == null) {

            // The language's resources are fetched on the first id-based add and kept for later
            // adds on this list.
            if (_resourceCache == null)
                _resourceCache = _language.getDiagnosticResources();
            message = _resourceCache.localize(messageId, messageArgs);
        }
        else {

            // An override bundle gets a throwaway cache with no fallback. An id missing from it
            // yields the missing-resource text, not the language's message.
            message = new DiagnosticResourceCache(resourceOverride, null).localize(messageId, messageArgs);
        }

        // The id is kept on the diagnostic alongside the localized text.
        add(new Diagnostic(
            message
            , messageId
            , severity
            , startingOffset
            , endingOffset
            , startingOffset == -1 ? -1 : _lineInfo.getLine(startingOffset)
            , startingOffset == -1 ? -1 : _lineInfo.getColumn(startingOffset)
        ));
    }


    /**
     * Adds an existing diagnostics to a non-read only list. This will be shallow
     * copy, so it must be applied judiciously. There is no concept of a read-only
     * diagnostic.
     *
     * @param diagnostic
     */
    public synchronized void add ( final Diagnostic diagnostic)
    {
        // This is checked before validation, so a read-only list rejects even a well-formed
        // diagnostic.
        if (_readOnly)
            throw new IllegalArgumentException("diagnostic list is already in read-only state");

        // An ending offset of -1 means the end is unknown and skips the order check. Otherwise an
        // empty range, with end equal to start, is allowed.
        if ((diagnostic.getEndingOffset() != -1) && (diagnostic.getEndingOffset() < diagnostic.getStartingOffset())) {
            throw new IllegalArgumentException("ending offset " + diagnostic.getEndingOffset() + " less than starting offset " + diagnostic.getStartingOffset());
        }
        // -1 is the only negative starting offset accepted, and it means the position is unknown.
        // The starting line follows the same rule below.
        if (diagnostic.getStartingOffset() < -1) {
            throw new IllegalArgumentException("negative starting offset " + diagnostic.getStartingOffset());
        }
        if (diagnostic.getStartingLine() < -1) {
            throw new IllegalArgumentException("negative starting line " + diagnostic.getStartingLine());
        }

        // The backing list is created on the first add.
        if (_diagnostics == null)
            _diagnostics = new ArrayList<Diagnostic>();
        // Duplicates are not detected, so the same object can be added twice.
        _diagnostics.add(diagnostic);
    }


    /**
     * Adds a nested list to a non-read-only list. Lists eligible to be added should either be
     * read-only, or promise never to be mutated again.
     *
     * @param diagnosticList
     */
    public synchronized void add ( final DiagnosticList diagnosticList)
    {
        if (diagnosticList == null)
            throw new IllegalStateException("attempt to add 'null' as a nested diagnostic list");
        if (_readOnly)
            throw new IllegalStateException("attempt to add nested diagnostic list to a read only parent list");

        if (_nestedLists == null)
            _nestedLists = new ArrayList<DiagnosticList>();
        // The nested list is stored by reference, so later changes to it show in this list's
        // queries.
        _nestedLists.add(diagnosticList);
    }

    /**
     * Makes this list and all of its nested lists read-only; no other diagnostics can be added
     * afterwards.
     */
    public synchronized void setReadOnly ()
    {
        // Nested lists become read-only before this list is flagged. A nested list shared with
        // another parent becomes read-only there too.
        if (_nestedLists != null)
            for (final DiagnosticList dlist : _nestedLists)
                if ( ! dlist.isReadOnly())
                    dlist.setReadOnly();
        _readOnly = true;
    }

    /**
     * Determine whether this diagnostic list is read-only.
     * 
     * @return - true if the list is read-only, false otherwise
     */

    public synchronized boolean isReadOnly ()
    {
        return _readOnly;
    }

    //
    // [api] querying diagnostics
    //

    /**
     * Returns a modifiable list of sorted {@link Diagnostic}, possibly empty, which meet the given criteria.
     * 
     * @param severity severity of the requested diagnostics
     *
     * @return diagnostics with given severity
     */
    public List<Diagnostic> get ( final Severity severity)
    {
        return get(false, severity);
    }

    /**
     * Returns a modifiable list of {@link Diagnostic}, possibly empty, which meet the given criteria.
     *
     * @param includeNestedLanguageDiagnostics should embedded language diagnostics to included
     *
     * @return diagnostics of any severity
     */
    public List<Diagnostic> get ( boolean includeNestedLanguageDiagnostics)
    {
        return get(includeNestedLanguageDiagnostics, Severity.INFO);
    }

    /**
     * Returns a modifiable list of {@link Diagnostic}, possibly empty, which meet the given criteria.
     *
     * @param includeNestedLanguageDiagnostics should embedded language diagnostics to included
     * @param severity severity of the requested diagnostics
     * 
     * @return diagnostics with given severity
     */
    public List<Diagnostic> get ( final boolean includeNestedLanguageDiagnostics, final Severity severity)
    {
        final List<Diagnostic> result = get(includeNestedLanguageDiagnostics, severity, null, new ArrayList<Diagnostic>());
        // Sorting by Diagnostic's natural order happens after collecting from all levels, so
        // nested diagnostics interleave with this list's own.
        Collections.sort(result);
        return result;
    }

    /**
     * Returns a modifiable list of {@link Diagnostic}, possibly empty, which meet the given criteria.
     *
     * @param includeNestedLanguageDiagnostics should embedded language diagnostics to included
     * @param filter filter that selects the desired diagnostics
     * 
     * @return diagnostics which are accepted by the given filter       
     */
    public List<Diagnostic> get ( final boolean includeNestedLanguageDiagnostics, final Filter filter)
    {
        final List<Diagnostic> result = get(includeNestedLanguageDiagnostics, Severity.INFO, filter, new ArrayList<Diagnostic>());
        Collections.sort(result);
        return result;
    }

    /**
     * Prints the diagnostics of this list to standard output, showing text.
     * 
     * @param fileName fileName to be displayed
     */
    public void print (String fileName)
    {
        // The writer wraps System.out. _print only flushes it, and only when something was
        // printed, so standard output stays open.
        print(true, fileName, new PrintWriter(System.out), true, Severity.INFO);
    }

    /**
     * Prints the diagnostics of this list, including nested ones, of at least the given severity.
     *
     * @param fileName fileName to be displayed
     * @param writer for display
     * @param showText whether text should be shown
     * @param severity severity of the requested diagnostics
     */
    public void print (String fileName, final PrintWriter writer, final boolean showText, final Severity severity)
    {
        // Nested lists are always included here.
        print(true, fileName, writer, showText, severity);
    }

    /**
     * Prints the diagnostics of this list of at least the given severity.
     *
     * @param includeNestedLanguageDiagnostics include nested diagnostics
     * @param fileName fileName to be displayed
     * @param writer for display
     * @param showText whether text should be shown
     * @param severity severity of the requested diagnostics
     */
    public void print (boolean includeNestedLanguageDiagnostics, String fileName, final PrintWriter writer, final boolean showText, final Severity severity)
    {
        this._print(fileName, writer, showText, get(includeNestedLanguageDiagnostics, severity));
    }

    /**
     * Prints the diagnostics of this list accepted by the given filter.
     *
     * @param includeNestedLanguageDiagnostics include nested diagnostics
     * @param fileName fileName to be displayed
     * @param writer for display
     * @param showText whether text should be shown
     * @param filter filter that selects the desired diagnostics
     */
    public void print (boolean includeNestedLanguageDiagnostics, String fileName, final PrintWriter writer, final boolean showText, final Filter filter)
    {
        this._print(fileName, writer, showText, get(includeNestedLanguageDiagnostics, filter));
    }

    /**
     * Prints the given diagnostics.
     *
     * @param fileName fileName to be displayed
     * @param writer for display
     * @param showText whether text should be shown
     * @param diagnostics subset of this diagnostic list to print, interpretted as the diagnostics to print explicitly
     */
    private void _print (final String fileName, final PrintWriter writer, final boolean showText, final List<Diagnostic> diagnostics)
    {
        // Printing expects a finished, read-only list.
        assert _readOnly;

        // Nothing is written or flushed for an empty selection.
        if (diagnostics.size() == 0) {

            return;
        }

        // ----------------------
        // make our templates
        // ----------------------

        final String lineTemplate = "{0}:{1,number,#}:{2,number,#}: ";
        final String noLineTemplate = "{0}: ";
        // Errors print with no prefix, unlike warnings and notes.
        final String error = "";
        final String warning = "warning: ";
        final String info = "note: ";

        // ----------------
        // our main loop
        // ----------------

        for (final Diagnostic diagnostic : diagnostics) {

            String s;
            final int line = diagnostic.getStartingLine();
            // A line of -1 means there is no position. Only the file name is printed, and the
            // source text is skipped below.
            if (line == -1) {

                s = MessageFormat.format(noLineTemplate, fileName);
                writer.write(s);
            }
            else {

                // Stored lines and columns are 0-based and printed ones are 1-based. The '#'
                // pattern avoids grouping, so a stored line 1233 prints as 1234, not 1,234.
                s = MessageFormat.format(lineTemplate, fileName, line + 1, diagnostic.getStartingColumn() + 1);
                writer.write(s);
            }

            final Severity severity = diagnostic.getSeverity();
            switch (severity) {

                // IDE errors print the same way as plain errors.
                case IDE_ERROR:
                case ERROR: {
                    writer.write(error);
                    break;
                }

                case WARNING: {
                    writer.write(warning);
                    break;
                }

                case INFO: {
                    writer.write(info);
                    break;
                }

                // When assertions are disabled, an unknown severity prints with no prefix.
                default: {

                    assert false : "unexpected severity: " +  severity;
                }
            }

            writer.write(diagnostic.getMessage());
            writer.write(NL);

            // Source text and the pointer are shown only for diagnostics with a known line.
            if ((showText) && (line != -1)) {

                final String startingLineText = getStartingLineText(diagnostic);
                writer.write(startingLineText);

                // A separator is added only when the line text does not already end with the
                // platform separator.
                if (!startingLineText.endsWith(NL)) {

                    writer.write(NL);
                }

                writer.write(getStartingLinePointer(diagnostic) + NL);

                // if we have multi-line text then show that too
                String endingLineText = getEndingLineText(diagnostic);
                // This is null when the diagnostic ends on its starting line, so only one text
                // line and pointer are shown.
                if (endingLineText != null) {

                    writer.write(endingLineText);
                    if (!endingLineText.endsWith(NL)) {

                        writer.write(NL);
                    }

                    writer.write(getEndingLinePointer(diagnostic) + NL);
                }
            }
        }

        writer.flush();
    }

    /**
     * Returns true if this list has a diagnostic of equal or higher severity.
     *
     * @param severity diagnostic severity
     *
     * @return true or false        
     */
    public boolean hasSeverity ( final Severity severity)
    {
        return hasSeverity(false, severity);
    }

    /**
     * Returns true if this list, possibly including embedded languages lists, has a diagnostic
     * of equal or higher severity.
     *
     * @param includeNestedLanguageDiagnostics should nested language diagnostics be included
     * @param severity diagnostic severity
     *
     * @return true or false
     */
    public boolean hasSeverity ( final boolean includeNestedLanguageDiagnostics, final Severity severity)
    {
        // The full matching list is built and sorted, and only its emptiness is used.
        return (get(includeNestedLanguageDiagnostics, severity).size() > 0);
    }

    /**
     * Returns true if this list, possibly including embedded languages lists, has a diagnostic
     * accepted by the given filter.
     * 
     * @param includeNestedLanguageDiagnostics should nested language diagnostics be included
     * @param filter a filter on the list of messages
     * 
     * @return true or false
     */
    public boolean hasSeverity ( final boolean includeNestedLanguageDiagnostics, final Filter filter)
    {
        return (get(includeNestedLanguageDiagnostics, filter).size() > 0);
    }


    //--------------------------------------------------------------------------
    //                    Aggregate list
    //--------------------------------------------------------------------------

    /**
     * Returns a shallow-copy of the internal list.
     *
     */
    public List<DiagnosticList> getNestedDiagnosticLists ()
    {
        // This is a copy, so callers cannot change this list's nesting through it. The nested
        // lists themselves are shared. An empty immutable list is returned when there are none.
        return _nestedLists == null ? Collections.<DiagnosticList>emptyList() : new ArrayList<DiagnosticList>(_nestedLists);
    }


    //--------------------------------------------------------------------------
    //                    resolving diagnostic text
    //--------------------------------------------------------------------------

    /**
     * Returns the line info of this list.
     *
     */
    public ILineInfo getLineInfo ()
    {
        return _lineInfo;
    }

    /**
     * Returns the printed form of all diagnostics, including nested ones, with the
     * source text shown.
     *
     */
    @Override
    public String toString ()
    {
        assert _readOnly;

        final StringWriter writer = new StringWriter();
        // The file name is shown as "unknown", and every severity from INFO up is included.
        print(true, "unknown", new PrintWriter(writer), true, Severity.INFO);
        return writer.toString();
    }

    /**
     * Returns the starting line for this diagnostic (def >= 0). If there is no line information
     * associated with the diagnostic it returns -1.
     *
     * @param diagnostic for which the value is desired
     *
     * @return the starting line for the diagnostic
     */
    public int getStartingLine ( final Diagnostic diagnostic)
    {
        return diagnostic.getStartingLine();
    }

    /**
     * Returns the starting column for this diagnostic (def >= 0).
     *
     * @param diagnostic for which the value is desired
     *
     * @return the starting column for the diagnostic
     */
    public int getStartingColumn ( final Diagnostic diagnostic)
    {
        return diagnostic.getStartingColumn();
    }

    /**
     * Returns the ending line for this diagnostic (def >= 0).
     *
     * @param diagnostic for which the value is desired
     *                           
     * @return the ending line for the diagnostic
     */
    public int getEndingLine ( final Diagnostic diagnostic)
    {
        final int endingOffset = diagnostic.getEndingOffset();
        // An unknown end stays -1.
        if (endingOffset == -1)
            return -1;

        // if the ending offset is exactly at a line boundary it needs to be special cased
        // like this:
        // example:
        //     0   1   2
        //    -------------
        //    |   |   |\r|
        //    -------------
        //                ^ ending offset here, but we actually need ending line to be 0, not 1
        //
        // otherwise, offset - line start will give a column of 0, which should be one
        // past the last char/newline on the line. So this way we just report endingline
        // as the last line we know of (it cannot be the "next line")

        final int endingLine = _lineInfo.getLine(endingOffset);
        final int maybe = endingOffset - _lineInfo.getStartingOffset(endingLine);
        // Example: line 0 holds offsets 0 to 2 and line 1 starts at 3. An ending offset of 3 gives
        // maybe = 0, so line 0 is reported.
        if ((maybe <= 0) && (endingLine != 0)) {
        	
            return endingLine - 1;
        }
        return endingLine;
    }

    /**
     * Returns the ending column for this diagnostic (def >= 0).
     *
     * @param diagnostic for which the value is desired
     *                           
     * @return the ending column for the diagnostic
     */
    public int getEndingColumn ( final Diagnostic diagnostic)
    {
        final int endingOffset = diagnostic.getEndingOffset();
        // An unknown end stays -1.
        if (endingOffset == -1)
            return -1;

        // if the ending offset is exactly at a line boundary it needs to be special cased
        // like this:
        // example:
        //     0   1   2
        //    -------------
        //    |   | a |\r|
        //    -------------
        //                ^ ending offset here, but we actually need the length of the previous line, not 0

        final int endingLine = _lineInfo.getLine(endingOffset);
        final int maybe = endingOffset - _lineInfo.getStartingOffset(endingLine);
        if ((maybe <= 0) && (endingLine != 0)) {
        	
            // Using the same layout, an ending offset of 3 returns the length of line 0 as the
            // line info reports it, not column 0 of line 1.
            return _lineInfo.getLength(endingLine - 1);
        }
        // The column is exclusive and counted from the start of the line. An end at offset 5 on a
        // line starting at 3 gives 2.
        return maybe;
    }

    /**
     * Gets the text of the line on which the diagnostic begins.
     *
     * @param diagnostic for which the value is desired
     * @return String of the starting line. Null if unknown.
     */
    public String getStartingLineText ( final Diagnostic diagnostic)
    {
        final int startingLine = getStartingLine(diagnostic);
        if (startingLine == -1)
            return null;

        // This reads the line info; null is returned without touching it only when the start is
        // unknown.
        return _lineInfo.getText(startingLine);
    }

    /**
     * Gets the text of the line on which the diagnostic ends.
     *
     * @param diagnostic for which the value is desired
     * @return String of the ending line. null if unknown or if same as start line.
     */
    public String getEndingLineText ( final Diagnostic diagnostic)
    {
        final int startingLine = getStartingLine(diagnostic);
        if (startingLine == -1)
            return null;

        final int endingLine = getEndingLine(diagnostic);
        // This is also null when the range ends on its starting line.
        if (endingLine == startingLine)
            return null;
        return getLineInfo().getText(endingLine);
    }

    /**
     * Gets the pointer to the starting location of the diagnostic.
     *
     * @param diagnostic for which the value is desired
     * @return the pointer to the starting location of the diagnostic.
     */
    public String getStartingLinePointer ( final Diagnostic diagnostic)
    {
        final int startingLine = getStartingLine(diagnostic);
        if (startingLine == -1) {
            return null;
        }

        final StringBuilder buf = new StringBuilder();
        final int endingLine = getEndingLine(diagnostic);

        final int startingColumn = diagnostic.getStartingColumn();
        final String text = getStartingLineText(diagnostic);

        // indent up to the starting column, expanding tabs
        for (int i = 0; i < startingColumn; i++) {

            // A starting column past the end of the line text is treated as inconsistent state.
            if (i > (text.length() - 1)) throw new IllegalStateException();

            final char c = text.charAt(i);
            if (c == '\t') {

                // a tab widens to the next 8-column stop after the columns drawn so far
                do buf.append(' '); while (buf.length() % 8 != 0);
            }
            else {

                buf.append(' ');
            }
        }

        // The caret marks the first character of the range.
        buf.append('^');

        // now do the ending
        if (startingLine == endingLine) {

            // Example: starting column 2 and ending column 6 draw "  ^--^". Dashes cover columns 3
            // and 4, and the second caret marks column 5, the last character.
            int stoppingColumn = getEndingColumn(diagnostic);

            // this handles the case of \r\n, where we do not want the \n (or the \r) to be in the pointer
            if ((stoppingColumn > 1) && (text.charAt(stoppingColumn - 2) == '\r')) stoppingColumn--;

            // draw up to the last char
            for (int i = startingColumn + 1; i < (stoppingColumn - 1); i++) {

                final char c = text.charAt(i);
                if (c == '\t') {

                    do buf.append('-'); while (buf.length() % 8 != 0);
                }
                else {

                    buf.append('-');
                }
            }

            // if we have only 1 chars to go (no room for even a single dash) then just close the pointer
            // using one more ^
            if ((stoppingColumn - startingColumn) > 1) {

                buf.append('^');
            }

            // we do not make an attempt to fill out beyond the end of the current line. That is, we always draw up to
            // the last char on the line, then have the ending line text display.
        }
        else {

            // here we'll just draw to the end of the line, ignoring \r\n too
            int stoppingColumn = getLineInfo().getLength(startingLine);

            // this handles the case of \r\n and just \n, where we do not want to draw the \n chars (or any trailing \r for that matter)
            // in the pointer
            while ((stoppingColumn > 0) && ((text.charAt(stoppingColumn - 1) == '\r') || (text.charAt(stoppingColumn - 1) == '\n'))) stoppingColumn--;

            // draw up to the last char
            for (int i = startingColumn + 1; i < stoppingColumn; i++) {

                final char c = text.charAt(i);
                if (c == '\t') {

                    do buf.append('-'); while (buf.length() % 8 != 0);
                }
                else {

                    buf.append('-');
                }
            }
        }


        return buf.toString();
    }

    /**
     * Gets the pointer to the ending location of the diagnostic.
     *
     * @param diagnostic for which the value is desired
     * @return null if ending line is same as start line. 
     */
    public String getEndingLinePointer ( final Diagnostic diagnostic)
    {
        final int startingLine = getStartingLine(diagnostic);
        if (startingLine == -1) {
            return null;
        }

        final int endingLine = getEndingLine(diagnostic);
        // This is null for single-line ranges, because the starting pointer already closes them.
        if (startingLine == endingLine) {
            return null;
        }

        final String text = getEndingLineText(diagnostic);
        final StringBuilder buf = new StringBuilder();

        int stoppingColumn = getEndingColumn(diagnostic);

        // the end offset may be recorded past the '\r'
        if ((stoppingColumn > 1) && (text.charAt(stoppingColumn - 2) == '\r')) {

            stoppingColumn--;
        }

        // Dashes fill up to the character before the end, and the caret marks the last character.
        // An ending column of 4 gives "---^".
        for (int i = 0; i < (stoppingColumn - 1); i++) {

            final char c = text.charAt(i);
            if (c == '\t') {

                // a tab widens to the next 8-column stop after the columns drawn so far
                do buf.append('-'); while (buf.length() % 8 != 0);
            }
            else {

                buf.append('-');
            }
        }

        buf.append('^');

        return buf.toString();
    }


    // ---------------------------
    //    diagnostic filtering
    // ---------------------------

    /**
     * Filters the diagnostic list
     */
    public interface Filter
    {


        /** Should this diagnostic message be included in the filtered list?
         *
         * @param diagnostic
         */
        boolean accept ( final Diagnostic diagnostic);

    }



    // ----------------------
    //    private helpers
    // ----------------------

    private List<Diagnostic> get (final boolean includeNestedLanguageDiagnostics, final Severity severity, final Filter filter, final List<Diagnostic> result)
    {
        if (_diagnostics != null) {

            for (Diagnostic diag : _diagnostics) {

                // Severity is compared by enum declaration order. A diagnostic passes when its
                // constant is declared at or after the threshold and the filter, if any, accepts
                // it.
                if ((diag.getSeverity().compareTo(severity) >= 0) && ((filter == null) || filter.accept(diag))) {

                    result.add(diag);
                }
            }
        }

        if (includeNestedLanguageDiagnostics && _nestedLists != null) {

            for (final DiagnosticList nestedList : _nestedLists) {

                // Nested lists use the same threshold and filter and append to the shared result,
                // which stays in nesting order until the caller sorts it.
                nestedList.get(true, severity, filter, result);
            }
        }

        return result;
    }


    /**
     * This is dereferenced by setReadOnly and by the id-based add without a null check.
     */
    private final ILanguage _language;
    /**
     * This is filled on demand from the language and shared by reference with copies and
     * aggregates.
     */
    private DiagnosticResourceCache _resourceCache;
    /**
     * This is null for the private constructor.
     */
    private ILineInfo _lineInfo;
    private List<Diagnostic> _diagnostics;
    /**
     * This is null until a nested list is added, and the lists it holds may also be held by other
     * parents.
     */
    private List<DiagnosticList> _nestedLists;
    /**
     * This is set once and never cleared.
     */
    private boolean _readOnly;

    // cache this static, it won't change over the course of a process
    private static final String NL = System.getProperty("line.separator");
}
