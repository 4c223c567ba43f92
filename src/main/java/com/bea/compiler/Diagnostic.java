/*
 * An immutable report of a message with a severity, an optional id and a source position given as
 * character offsets plus a starting line and column, where -1 marks an unknown value. The
 * constructor checks the position fields before storing them. Equality compares all seven fields,
 * hashing uses the message and offsets, and ordering sorts by starting offset, then puts the more
 * severe entry first.
 */
package com.bea.compiler;

public final class Diagnostic implements Comparable<Diagnostic>
{
    /**
     * Read once when the class loads, so every rendered diagnostic uses the platform's separator.
     */
    private static final String NL = System.getProperty("line.separator");


    /**
     * Only message and the position fields are checked; id may be null, and severity is stored as
     * given. Any position may be -1.
     */
    public Diagnostic(String message, String id, Severity severity, int startingOffset, int endingOffset, int startingLine, int startingColumn)
    {
        if (message == null)
            throw new IllegalArgumentException("attempt to create diagnostic without a message string");

        // An ending offset of -1 skips the order check, so start 10 with end -1 is accepted while
        // start 10 with end 5 is rejected.
        if ((endingOffset != -1) && (endingOffset < startingOffset))
            throw new IllegalArgumentException("attempt to create diagnostic with ending offset " + endingOffset + " less than starting offset " + startingOffset);

        if (startingOffset < -1)
            throw new IllegalArgumentException("attempt to create diagnostic with negative starting offset " + startingOffset);

        if (startingLine < -1)
            throw new IllegalArgumentException("attempt to create diagnostic with negative starting line " + startingLine);

        if (startingColumn < -1)
            throw new IllegalArgumentException("attempt to create diagnostic with negative starting column " + startingColumn);

        _message        = message;
        _id             = id;
        _severity       = severity;
        _startingOffset = startingOffset;
        _endingOffset   = endingOffset;
        _startingLine   = startingLine;
        _startingColumn = startingColumn;
    }

    public String getMessage()
    {
        return _message;
    }

    public String getId()
    {
        return _id;
    }

    public Severity getSeverity()
    {
        return _severity;
    }

    public int getStartingOffset()
    {
        return _startingOffset;
    }

    public int getEndingOffset()
    {
        return _endingOffset;
    }

    public int getStartingLine()
    {
        return _startingLine;
    }

    public int getStartingColumn()
    {
        return _startingColumn;
    }

    /* java.lang.Object methods */

    public boolean equals(Object o)
    {
        if (o == null)
            return false;

        if (!(o instanceof Diagnostic))
            return false;

        final Diagnostic other = (Diagnostic) o;

        if (this._startingOffset != other._startingOffset)
            return false;

        if (this._endingOffset != other._endingOffset)
            return false;

        if (this._startingLine != other._startingLine)
            return false;

        if (this._startingColumn != other._startingColumn)
            return false;

        if (this._severity != other._severity)
            return false;

        if (!this._message.equals(other._message))
            return false;

        // Two null ids count as equal; a null id never equals a non-null one.
        if (this._id == null)
        {
            if (other._id != null)
                return false;
        }
        else
        {
            if (other._id == null)
                return false;

            if (!this._id.equals(other._id))
                return false;
        }

        // equal diagnostics are expected to agree on starting line and column
        assert _startingLine   == other._startingLine :
               "Diagnostic: " + this + " is equal to, but fails to match starting line of: "
               + other + " (" + getStartingLine() + " -vs- " + other.getStartingLine() + ").";


        assert _startingColumn == other._startingColumn :
               "Diagnostic: " + this + " is equal to, but fails to match starting column of: "
               + other + " (" + getStartingColumn() + " -vs- " + other.getStartingColumn() + ").";

       return true;
    }

    public int hashCode()
    {
        // Every input here is also compared by equals, so equal diagnostics always produce the
        // same hash.
        return _message.hashCode() ^ _startingOffset ^ _endingOffset;
    }

    /* java.lang.Comparable methods****************************************** */

    // note that these diagnostics are 'naturally ordered'; they are inconsistent
    // with the definition of their equals method.

    public int compareTo(Diagnostic otherDiagnostic)
    {
        if (this._startingOffset < otherDiagnostic._startingOffset)
            return -1;

        if (this._startingOffset > otherDiagnostic._startingOffset)
            return 1;

        // Severity compares by declaration order, so negating it sorts the higher severity first
        // at the same offset. For example, with ERROR (3) against WARNING (1), compareTo gives 2,
        // negated to -2, so ERROR comes first.
        return -_severity.compareTo(otherDiagnostic._severity);
    }

    /* utility methods ***************************************************** */

    public String toString()
    {
        final StringBuilder buf = new StringBuilder();

        buf.append(_message);
        buf.append(" [");
        buf.append(_startingOffset);
        buf.append(", ");
        buf.append(_endingOffset);
        buf.append(']');

        // ERROR matches no case and falls to default, so it gets no suffix; an INFO diagnostic at
        // 3 to 7 renders as the message followed by " [3, 7] : info".
        switch (_severity)
        {
        case IDE_ERROR:
            buf.append(" : IDE error");
            break;

        case WARNING:
            buf.append(" : warning");
            break;


        case INFO:
            buf.append(" : info");
            break;

        default:
            break;
        }

        // each diagnostic ends with a line separator
        buf.append(NL);

        return buf.toString();
    }

    /**
     * The declaration order, from least to most severe, drives compareTo, so reordering these
     * constants changes how diagnostics at the same offset sort.
     */
    public enum Severity
    {
        INFO,
        WARNING,
        IDE_ERROR,
        ERROR;
    }

    private final Severity _severity;

    private final String _message;
    private final String _id;

    private final int _startingOffset;
    private final int _endingOffset;
    private final int _startingLine;
    private final int _startingColumn;
}
