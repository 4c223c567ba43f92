package workshop.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Hash set whose elements are Entry objects chained per bucket through themselves. Subclasses of
 * Entry give equals and hashCode; lookups ask the entry whether it equals the probe, so an entry
 * can be found by a key of another type (a name, say) hashing alike.
 */
public class HashListSet
{
    /**
     * An element of the set, with a link to the next entry of its bucket.
     */
    public static class Entry
    {
        private Entry _next;
        private int _hash;
    }

    private Entry[] _table;
    private int _size;

    public HashListSet( int capacity )
    {
        _table = new Entry[Math.max( capacity, 1 )];
    }

    private static int indexFor( int hash, int length )
    {
        return ( hash & 0x7fffffff ) % length;
    }

    /**
     * The entry equal to probe, or null.
     */
    public Object get( Object probe )
    {
        int hash = probe.hashCode();
        for ( Entry e = _table[indexFor( hash, _table.length )]; e != null; e = e._next )
        {
            if ( e._hash == hash && e.equals( probe ) )
                return e;
        }
        return null;
    }

    /**
     * A null entry is ignored.
     */
    public void add( Entry e )
    {
        if ( e == null )
            return;
        if ( _size >= _table.length )
            resize( _table.length * 2 + 1 );
        e._hash = e.hashCode();
        int i = indexFor( e._hash, _table.length );
        e._next = _table[i];
        _table[i] = e;
        _size++;
    }

    /**
     * Removes the entry that is o, or else the one equal to o.
     */
    public void remove( Object o )
    {
        int hash = ( o instanceof Entry ) ? ((Entry)o)._hash : o.hashCode();
        int i = indexFor( hash, _table.length );
        Entry prev = null;
        for ( Entry cur = _table[i]; cur != null; prev = cur, cur = cur._next )
        {
            if ( cur == o || ( cur._hash == hash && cur.equals( o ) ) )
            {
                if ( prev == null )
                    _table[i] = cur._next;
                else
                    prev._next = cur._next;
                cur._next = null;
                _size--;
                return;
            }
        }
    }

    /**
     * Iterates over the entries; the set must not change meanwhile.
     */
    public Iterator iterator()
    {
        return new Iterator()
        {
            private int _i = 0;
            private Entry _e = advance( null );

            private Entry advance( Entry e )
            {
                if ( e != null && e._next != null )
                    return e._next;
                while ( _i < _table.length )
                {
                    Entry first = _table[_i++];
                    if ( first != null )
                        return first;
                }
                return null;
            }

            public boolean hasNext()
            {
                return _e != null;
            }

            public Object next()
            {
                if ( _e == null )
                    throw new NoSuchElementException();
                Entry e = _e;
                _e = advance( e );
                return e;
            }

            public void remove()
            {
                throw new UnsupportedOperationException();
            }
        };
    }

    private void resize( int length )
    {
        Entry[] table = new Entry[length];
        for ( int i = 0; i < _table.length; i++ )
        {
            Entry e = _table[i];
            while ( e != null )
            {
                Entry next = e._next;
                int j = indexFor( e._hash, length );
                e._next = table[j];
                table[j] = e;
                e = next;
            }
        }
        _table = table;
    }
}
