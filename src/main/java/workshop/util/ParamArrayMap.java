/*
 * Keeps a map whose keys are matched by an outside Comparator's equals and hashCode. Each key is
 * wrapped in a Key that carries the comparator's hash and compares through it, and the wrapped
 * keys sit in a LinkedHashMap. get, containsKey, put and remove wrap their argument and delegate
 * to that map. The other Map operations inherited from AbstractMap run through entrySet, which
 * unwraps the keys on the way out.
 */
package workshop.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map whose keys are told apart by an outside Comparator rather than by their own equals and
 * hashCode. A key that is put again keeps the key object first put. Keys stay in the order they
 * were first put.
 */
public class ParamArrayMap<K, V>
extends AbstractMap<K, V>
{
    /**
     * The equality of the keys.
     */
    public interface Comparator<T>
    {
        boolean equals( T a, T b );

        int hashCode( T t );
    }

    /**
     * A key seen through the comparator.
     */
    private final class Key
    {
        final K _k;
        final int _hc;

        Key( K k )
        {
            _k = k;
            // The hash is taken only once, here, so a key that later changes in a way the
            // comparator sees stays in its old bucket.
            _hc = _comparator.hashCode( k );
        }

        public int hashCode()
        {
            return _hc;
        }

        public boolean equals( Object o )
        {
            return ( o instanceof ParamArrayMap.Key ) && _comparator.equals( _k, ((Key)o)._k );
        }
    }

    private final Comparator<? super K> _comparator;
    private final LinkedHashMap<Key, V> _m = new LinkedHashMap<Key, V>();

    public ParamArrayMap( Comparator<? super K> comparator )
    {
        _comparator = comparator;
    }

    /**
     * The cast is unchecked, so the comparator receives whatever object the caller passes to get,
     * containsKey or remove.
     */
    @SuppressWarnings("unchecked")
    private Key key( Object k )
    {
        return new Key( (K) k );
    }

    public V get( Object k )
    {
        return _m.get( key( k ) );
    }

    public boolean containsKey( Object k )
    {
        return _m.containsKey( key( k ) );
    }

    /**
     * When an equal Key is already there, LinkedHashMap keeps it and only replaces the value, so
     * the first key object and its place in the order survive; the previous value, or null, is
     * returned.
     */
    public V put( K k, V v )
    {
        return _m.put( new Key( k ), v );
    }

    public V remove( Object k )
    {
        return _m.remove( key( k ) );
    }

    public Set<Map.Entry<K, V>> entrySet()
    {
        return new AbstractSet<Map.Entry<K, V>>()
        {
            public int size()
            {
                return _m.size();
            }

            public Iterator<Map.Entry<K, V>> iterator()
            {
                final Iterator<Map.Entry<Key, V>> it = _m.entrySet().iterator();
                return new Iterator<Map.Entry<K, V>>()
                {
                    public boolean hasNext()
                    {
                        return it.hasNext();
                    }

                    public Map.Entry<K, V> next()
                    {
                        final Map.Entry<Key, V> e = it.next();
                        // Each entry is a copy holding the unwrapped key; setValue updates both
                        // the copy and the backing entry, and returns the backing entry's old
                        // value.
                        return new AbstractMap.SimpleEntry<K, V>( e.getKey()._k, e.getValue() )
                        {
                            public V setValue( V v )
                            {
                                super.setValue( v );
                                return e.setValue( v );
                            }
                        };
                    }

                    public void remove()
                    {
                        it.remove();
                    }
                };
            }
        };
    }
}
