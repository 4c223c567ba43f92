package workshop.util;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Maps strings to values and finds all keys that start with a given prefix. Without case
 * sensitivity, keys differing only in case are one key (the first spelling is kept).
 */
public class PatriciaTree
{
    /**
     * A key with its value, as handed out by prefixSearch.
     */
    public static class Node
    {
        private Object _value;

        Node( Object value )
        {
            _value = value;
        }

        public Object getValue()
        {
            return _value;
        }
    }

    private final TreeMap _m;

    public PatriciaTree( boolean caseSensitive )
    {
        _m = caseSensitive ? new TreeMap() : new TreeMap( String.CASE_INSENSITIVE_ORDER );
    }

    /**
     * Sets the value of key, replacing any value it had.
     */
    public void insert( String key, Object value )
    {
        Node n = (Node) _m.get( key );
        if ( n == null )
            _m.put( key, new Node( value ) );
        else
            n._value = value;
    }

    public Object getValue( String key )
    {
        Node n = (Node) _m.get( key );
        return n == null ? null : n.getValue();
    }

    public boolean contains( String key )
    {
        return _m.containsKey( key );
    }

    public void remove( String key )
    {
        _m.remove( key );
    }

    /**
     * The nodes of all keys that start with prefix, in key order.
     */
    public List prefixSearch( String prefix )
    {
        // Every key starting with prefix sorts at or after prefix and before prefix + U+FFFF.
        SortedMap sub = _m.subMap( prefix, prefix + '\uffff' );
        return new ArrayList( sub.values() );
    }
}
