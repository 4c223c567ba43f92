package workshop.util;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * A set that keeps its elements in the order they were first added.
 */
public class ArraySet<E>
extends LinkedHashSet<E>
{
    public ArraySet()
    {
        super();
    }

    public ArraySet( int capacity )
    {
        super( capacity );
    }

    public ArraySet( Collection<? extends E> c )
    {
        super( c );
    }
}
