package workshop.util;

import java.util.HashMap;

/**
 * Interns objects under an equality given from outside (arrays, say, which have none of their
 * own): canonicalize returns the element already held that equals the argument, or adds it.
 * E names the kind of thing the set is kept for; the elements are taken as plain objects.
 */
public class ExternalArraySet<E>
{
    /**
     * The equality the set uses.
     */
    public interface Compare
    {
        boolean equals( Object a, Object b );

        int hashCode( Object o );
    }

    /**
     * An element seen through the outside equality.
     */
    private static final class Key
    {
        final Compare _compare;
        final Object _o;
        final int _hc;

        Key( Compare compare, Object o )
        {
            _compare = compare;
            _o = o;
            _hc = compare.hashCode( o );
        }

        public int hashCode()
        {
            return _hc;
        }

        public boolean equals( Object o )
        {
            return ( o instanceof Key ) && _compare.equals( _o, ((Key)o)._o );
        }
    }

    private final Compare _compare;
    private final HashMap _m = new HashMap();

    public ExternalArraySet( Compare compare )
    {
        _compare = compare;
    }

    public Object canonicalize( Object o )
    {
        Key k = new Key( _compare, o );
        Key kOld = (Key) _m.get( k );
        if ( kOld != null )
            return kOld._o;
        _m.put( k, k );
        return o;
    }
}
