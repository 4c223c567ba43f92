package workshop.util;

import java.util.LinkedHashMap;

/**
 * A map that keeps its keys in the order they were first put.
 */
public class ArrayMap<K, V>
extends LinkedHashMap<K, V>
{
    public ArrayMap()
    {
        super();
    }

    public ArrayMap( int capacity )
    {
        super( capacity );
    }
}
