package workshop.util;

import java.util.LinkedHashMap;

/**
 * A map that keeps its keys in the order they were first put.
 */
public class LinkedArrayMap<K, V>
extends LinkedHashMap<K, V>
{
    public LinkedArrayMap( int capacity )
    {
        super( capacity );
    }
}
