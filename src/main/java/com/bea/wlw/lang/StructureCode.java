package com.bea.wlw.lang;

/**
 * Names a kind of structure node or structure property. Codes are compared by identity, so each
 * code is made once (as a constant of an interface or constants class) and shared; the name only
 * serves for messages.
 */
public final class StructureCode
{
    private final String _name;

    public StructureCode(String name)
    {
        _name = name;
    }

    @Override
    public String toString()
    {
        return _name;
    }
}
