package com.bea.compiler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A standard implementation of ICheckResult that models
 * the diff( ) operation on a standard hashmap.
 */
public class CheckResultMap extends HashMap implements ICheckResult
{
    public CheckResultMap() {}

    public CheckResultMap(Map map)
    {
        this(map.size());
        putAll(map);
    }

    public CheckResultMap(int size)
    {
        super(size);
    }

    /* ICheckResult Methods************************************************* */

    public boolean diff(ICheckResult lastResult)
    {
        // With no earlier result, this counts as changed.
        if (lastResult == null) return true;

        // Any other ICheckResult type fails here, or at the cast below when assertions are off.
        assert lastResult instanceof CheckResultMap :
                "Got the wrong kind of ICheckResult during diff: " +
                lastResult.getClass();

        final CheckResultMap otherMap = (CheckResultMap) lastResult;

        // A size change is a difference. Otherwise only this map's entries are compared against
        // the other map.
        if (otherMap.size() != this.size()) return true;

        for (final Iterator mapIter = this.entrySet().iterator(); mapIter.hasNext() ; )
        {
            final Map.Entry entry = (Map.Entry) mapIter.next();
            final Object key = entry.getKey();
            final Object value = entry.getValue();

            if (!otherMap.containsKey(key)) return true;

            final Object otherValue = otherMap.get(key);

            // Values are compared by identity first, then by equals. A key missing from the other
            // map is a difference.
            if ( (value != otherValue) &&
                ((value == null) || !(value.equals(otherValue))) )
            {
                return true;
            }
        }

        return false;
    }
}
