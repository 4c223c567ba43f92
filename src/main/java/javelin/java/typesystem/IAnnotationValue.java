package javelin.java.typesystem;

/**
 * Interface to an anotation member value pair. 
 */
public interface
IAnnotationValue
{
    //------------------------------------------------------------[info methods]

    /**
     * Returns the name of the value.
     */
    public String
    getName();

    /**
     * Returns the type for this annotation value.
     */
    public ITypeInfo
    getType();

    /**
     * Returns the annotation that declares this value.
     */
    public IAnnotation
    getAnnotation();

    /**
     * Returns the value of the annotation member.
     */
    public Object
    getValue();

    /**
     * Returns true if this value is a default of the annotation, false if set
     */
    public boolean 
    isDefault();
}
