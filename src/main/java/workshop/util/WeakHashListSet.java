package workshop.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/**
 * Hash set of weakly referencing entries, chained per bucket through the entries themselves.
 * Subclasses of Entry give equals and hashCode; the hash is taken once, when the entry is added,
 * so an entry whose referent was cleared stays where it was put. Lookups ask the entry, not the
 * probe, for equality. Not synchronized: callers lock the set.
 */
public class WeakHashListSet
{
    /**
     * An element of the set: a weak reference with a link to the next entry of its bucket.
     */
    public static class Entry
    extends WeakReference
    {
        private Entry _next;
        private int _hash;

        public Entry( Object referent, ReferenceQueue q )
        {
            super( referent, q );
        }
    }

    private Entry[] _table;
    private int _size;

    public WeakHashListSet( int capacity )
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

    public void add( Entry e )
    {
        if ( _size >= _table.length )
            resize( _table.length * 2 + 1 );
        e._hash = e.hashCode();
        int i = indexFor( e._hash, _table.length );
        e._next = _table[i];
        _table[i] = e;
        _size++;
    }

    /**
     * Removes this very entry (an entry whose referent is gone equals nothing, not even itself).
     */
    public void remove( Entry e )
    {
        int i = indexFor( e._hash, _table.length );
        Entry prev = null;
        for ( Entry cur = _table[i]; cur != null; prev = cur, cur = cur._next )
        {
            if ( cur == e )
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
