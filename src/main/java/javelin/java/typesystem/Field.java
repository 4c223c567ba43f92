package javelin.java.typesystem;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Base field class
 */
public class Field
        extends DeclaredEntity
        implements IField
{
    //---------------------------------------------------------------[constants]

    /** 
     * Extra modifier bit, set if the field constants values have been resolved.
     */
    public static final int RESOLVED_CONSTANTS = 0x10000;

    /** 
     * Extra modifier bit, set if the field annotations have been resolved.
     */
    public static final int RESOLVED_ANNOTATIONS = 0x20000;

    /** 
     * Extra modifier bit, set if the field is an enum field.
     */
    private static final int ENUM_FIELD = 0x40000;


    //-------------------------------------------------------------[attributes]

    /** The field name */
    private final String _name;

    /** Outer class of field. */
    private IClass _outerType;

    /** Field type */
    private ITypeInfo _type;

    /** Constant value, if the field has a constant value. */
    private IConstant _constValue;

    /** Field flags. */
    private int _flags;

    /** Annotations on this field, if any. */
    private IAnnotation[] _annotations = NO_ANNOS;


    //--------------------------------------------------------------[operations]

    /**
     * Initialize a new field
     */
    public
    Field(IClass outerType, String name)
    {
        // The assert only runs with assertions enabled. Without them, a null name still fails at
        // intern() with a NullPointerException. Interning lets names be compared with ==.
        assert name != null : "field name is missing";
        _name = name.intern();
        // The outer class may be null here, and equals and hashCode then fall back to identity.
        _outerType = outerType;
    }

    public void setTransient( boolean isTransient )
    {
        mutate();
        // Only the TRANSIENT bit is set or cleared; the access bits and other modifier bits are
        // kept.
        if( isTransient ) _flags |= TRANSIENT;
        else              _flags &= ~TRANSIENT;
    }

    public void setVolatile( boolean isVolatile )
    {
        mutate();
        if( isVolatile ) _flags |= VOLATILE;
        else             _flags &= ~VOLATILE;
    }

    /**
     * Gets ID of field
     *
     * @return ID of field
     */
    public String
    getID()
    {
        return _name;
    }

    /*
     * Gets the class to which this field belongs.
     *
     * @return The IClass object that defines this field
     */
    public IClass
    getOuterClass()
    {
        return _outerType;

    }

    /**
     * Gets Type of the field.
     *
     * @return Declared type of field
     */
    public ITypeInfo
    getType()
    {
        return _type;
    }

    /**
     * Sets type of the field
     *
     * @param t New field type
     */
    public void
    setType(ITypeInfo t)
    {
        _type = t;
    }

    /**
     * Sets outer class of the field.
     *
     * @param c new declaring class for this field
     */
    public void
    setOuterClass(IClass c)
    {
        _outerType = c;
    }

    /**
     * Sets the modifier flags of the field.
     */
    protected void
    setModifiers(int flags)
    {
        // Replaces the whole flag word, so callers must pass the access and modifier bits
        // together.
        _flags = flags;
    }

    /**
     * Gets modifiers of the field.
     *
     * @return Flags of field
     */
    public int
    getModifiers()
    {
        return _flags;
    }


    /**
     * Convenience method to check if field is a transient field.
     *
     * @return True if transient.
     */
    public boolean
    isTransient()
    {
        return ((_flags & TRANSIENT) != 0);
    }

    /**
     * Convenience method to check if field is a volatile field.
     *
     * @return True if volatile.
     */
    public boolean
    isVolatile()
    {
        return ((_flags & VOLATILE) != 0);
    }

    /**
     * Check if declared entity is a field or not.
     *
     * @return True if the member is a field.
     */
    public boolean
    isField()
    {
        return true;
    }


    //-------------------------------------------------------------[annotations]

    /**
     * Returns an unmodifiable list of the annotations declared on this field.
     */
    public List<IAnnotation>
    getAnnotations()
    {
        // Annotations are readable only after setResolvedAnnotations(). setAnnotations alone does
        // not mark them resolved.
        if( ! isResolvedAnnotations()) {
            throw new IllegalStateException
                ("Attempt to get annotations on field " + getID() +
                    " prior to resolving them.");
        }

        // This is a read-only view over the internal array, not a copy, so later changes to that
        // array show through.
        return Collections.unmodifiableList(Arrays.asList(_annotations));
    }

    /**
     * Raw access with no resolution check. The caller gets the internal array itself, which is
     * NO_ANNOS when never set.
     */
    public IAnnotation[]
    _getAnnotations()
    {
        return _annotations;
    }

    /**
     * Sets the annotations on the field.
     */
    public void
    setAnnotations(IAnnotation[] annotations)
    {
        mutate();
        // The array is stored as given, not copied.
        _annotations = annotations;
    }


    //------------------------------------------------------------[constraints]

    /**
     * Check if constant value is set to the member var
     *
     * @return True if the constant value is set
     * @throws IllegalStateException if field is not resolved for constants.
     */
    public boolean
    isConstant()
    {
        // Enum constants answer false before the resolution check, so they never throw here.
        // getConstant has no such shortcut.
        if( isEnumConstant()) return false;
        if( ! isResolvedConstants()) {
            throw new IllegalStateException
                ("Attempt to get const value on field " + getID() +
                    " prior to resolving.");
        }

        // A field resolved with a null constant counts as resolved but not constant.
        return (_constValue != null);
    }

    /**
     * Gets constant value if there is one.
     *
     * @return valid IConstant object if there is a constant value set, null otherwise
     * @throws IllegalStateException if field is not resolved for constants.
     */
    public IConstant
    getConstant()
    {
        if( ! isResolvedConstants()) {
            throw new IllegalStateException
                ("Attempt to get const value on field " + getID() +
                    " prior to resolving.");
        }

        return _constValue;
    }

    /**
     * Sets a constant value to the field and marks constants as resolved.
     *
     * @param value new constant
     */
    public void
    setConstant(IConstant value)
    {
        mutate();
        // Constants are marked resolved even for null, so setConstant(null) records "no constant
        // value" and later reads stop throwing.
        setResolvedConstants(true);
        _constValue = value;
    }

    //----------------------------------------------------------------[generics]

    public boolean isParameterizedField()
    {
        // Declared fields are never parameterized. equals relies on this to hand the comparison
        // over to parameterized fields.
        return false;
    }

    //---------------------------------------------------------------[resolving]
    public boolean isEnumConstant()
    {
        return getModifier( ENUM_FIELD );
    }

    public void setEnumConstant( boolean isEnumConstant )
    {
        setModifier( ENUM_FIELD, isEnumConstant );
    }

    /**
     * These extra bits start at 0x10000, above IDeclaredEntity.LAST (0x0800), so they never
     * collide with the standard modifier bits.
     */
    public boolean
    isResolvedConstants()
    {
        return getModifier( RESOLVED_CONSTANTS );
    }

    public void
    setResolvedConstants( boolean isResolved )
    {
        setModifier( RESOLVED_CONSTANTS, isResolved );
    }

    public boolean
    isResolvedAnnotations()
    {
        return getModifier( RESOLVED_ANNOTATIONS );
    }

    public void
    setResolvedAnnotations()
    {
        // Nothing in this class clears this bit, so once resolved, annotations stay readable.
        setModifier( RESOLVED_ANNOTATIONS, true );
    }

    //-----------------------------------------------------------------[cloning]

    public DeclaredEntity
    copy()
    {
        // The copy keeps the same outer class and name, so it equals the original.
        Field copy = new Field(_outerType, _name);

        copy._constValue = _constValue;
        copy._type = _type;
        // The annotation array and the constant are shared with the original, not duplicated.
        copy._annotations = _annotations;
        // Every flag bit carries over except 0x1000.
        copy._flags = _flags & ~0x1000;

        return copy;
    }

    //---------------------------------------------------------------[equality]

    /**
     * Compare equality of fields, if the outerclass and the field names are equal
     * then the fields are considered to be equal.
     *
     * @param obj Object to compare this field against
     * @return True if the fields are equal.
     */
    public boolean
    equals(Object obj)
    {
        if( this == obj ) return true;
        if( ! (obj instanceof IField) ) return false;

        IField f = (IField) obj;
        // A parameterized field decides for itself, so the result matches the reverse call when
        // one side is parameterized.
        if( f.isParameterizedField() ) return f.equals( this );
        if( ! (f instanceof Field) ) return false;
        Field other = (Field)f;

        // Without an outer class, a field equals only itself, which matches the identity hash
        // below.
        if( _outerType == null ) return false;

        // Only the name and outer class count; type, flags and constant are ignored.
        if(     other._name.equals( _name )
                && _outerType.equals( other._outerType )
        ) {
            return true;
        }

        return false;
    }

    public int
    hashCode()
    {
        if( _outerType == null ) return super.hashCode();
        // setOuterClass changes this hash, so a field must not be given a new outer class while it
        // sits in a hashed collection.
        return _outerType.hashCode() ^ _name.hashCode();
    }

    //----------------------------------------------------------[debug dumping]

    public String
    toString(int indent)
    {
        StringBuilder s = new StringBuilder();

        // Annotations print on their own line above the declaration, at the same indent.
        if( _annotations.length > 0 ) {
            s.append(indent(indent));
            s.append(getAnnotationString(_annotations));
            s.append('\n');
        }

        s.append(indent(indent));
        s.append(getModifierString());
        // The type must be set before dumping, because a field without one cannot be printed here.
        s.append(getType().getDisplayName());
        s.append(' ');
        s.append(getID());
        s.append(';');

        return s.toString();
    }

}
