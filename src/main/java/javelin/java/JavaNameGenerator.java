package javelin.java;

import java.util.HashMap;
import java.util.Map;

/**
 * Names the anonymous and local classes of one top-level class (see
 * JavaLocator.getNameGenerator). A name is the last part of the class's Name under the top-level
 * class, so it becomes the binary name Outer$name: anonymous classes are numbered 1, 2, 3 ...
 * (Outer$1, Outer$2), and a local class gets the lowest number not yet taken by a local class of
 * the same name, followed by that name (Outer$1Local, Outer$2Local). The code generator draws its
 * synthetic classes from the same anonymous sequence.
 */
public class JavaNameGenerator {

    private int _anonymousCount = 0;

    /**
     * Number of local classes named so far, per simple name.
     */
    private Map<String, Integer> _localCounts = new HashMap<String, Integer>();

    public String getAnonymousName() {
        _anonymousCount++;
        return Integer.toString(_anonymousCount);
    }

    public String getLocalName(String name) {
        Integer count = _localCounts.get(name);
        int n = (count == null) ? 1 : count.intValue() + 1;
        _localCounts.put(name, Integer.valueOf(n));
        return n + name;
    }
}
