package workshop.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/**
 * Hash set of weakly referencing entries, kept in a HashListSet through one node per entry.
 * Subclasses of Entry give equals and hashCode; the hash is taken once, when the entry is added,
 * so an entry whose referent was cleared stays where it was put. Lookups ask the entry, not the
 * probe, for equality. Not synchronized: callers lock the set.
 */
public class WeakHashListSet
{
    /**
     * An element of the set: a weak reference with its node in the set.
     */
    public static class Entry
    extends WeakReference
    {
        private final Node _node = new Node( this );

        public Entry( Object referent, ReferenceQueue q )
        {
            super( referent, q );
        }
    }

    /**
     * Hashes and compares as its entry does; another node it equals only if it is that node.
     */
    private static class Node
    extends HashListSet.Entry
    {
        private final Entry _entry;

        Node( Entry entry )
        {
            _entry = entry;
        }

        public int hashCode()
        {
            return _entry.hashCode();
        }

        public boolean equals( Object o )
        {
            return ( o instanceof Node ) ? o == this : _entry.equals( o );
        }
    }

    private final HashListSet _set;

    public WeakHashListSet( int capacity )
    {
        _set = new HashListSet( capacity );
    }

    /**
     * The entry equal to probe, or null.
     */
    public Object get( Object probe )
    {
        Node node = (Node)_set.get( probe );
        return ( node == null ) ? null : node._entry;
    }

    public void add( Entry e )
    {
        _set.add( e._node );
    }

    /**
     * Removes this very entry (an entry whose referent is gone equals nothing, not even itself).
     */
    public void remove( Entry e )
    {
        _set.remove( e._node );
    }
}
