/*
 * Static helpers that base InternalFile hashing, equality and ordering on getKey, so
 * implementations can delegate to them. A non-InternalFile argument is simply unequal in the
 * equals helpers but makes the comparison helpers throw IllegalArgumentException.
 */
package workshop.util.filesystem.util;

import com.bea.wlw.filesystem.spi.InternalFile;

public class BaseFileUtil
{
    static public int hashCode(InternalFile f)
    {
        return f.getKey().hashCode();
    }

    static public boolean equals(InternalFile f, Object o)
    {
        if (!(o instanceof InternalFile))
            return false;

        return f.getKey().equals(((InternalFile)o).getKey());
    }

    static public boolean equalsExact(InternalFile f, Object o)
    {
        if (!(o instanceof InternalFile))
            return false;

        // Equal keys alone are not enough; the file's own compareToExact must also return zero.
        return f.getKey().equals(((InternalFile)o).getKey()) && f.compareToExact((InternalFile)o) == 0;
    }

    static public int compareTo(InternalFile f, Object o)
    {
        if (!(o instanceof InternalFile))
            throw new IllegalArgumentException();

        return f.getKey().compareTo(((InternalFile)o).getKey());
    }

    static public int compareToExact(InternalFile f, Object o)
    {
        if (!(o instanceof InternalFile))
            throw new IllegalArgumentException();
        int c = f.getKey().compareTo(((InternalFile)o).getKey());
        // Equal keys are broken by toString, so two spellings of one key still order differently.
        return c != 0 ? c : f.toString().compareTo(o.toString());
    }
}
