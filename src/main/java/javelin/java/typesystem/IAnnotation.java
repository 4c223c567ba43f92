package javelin.java.typesystem;

import java.util.List;

/**
 * Interface to Annotations.
 */
public interface
IAnnotation
{
    //---------------------------------------------------------[member methods]

    // annotation info
    public IClass
    getAnnotationType();

    /**
     * Each value reports through isDefault whether it was set explicitly or came from the
     * annotation's default.
     */
    public List<? extends IAnnotationValue>
    getAnnotationMembers();

    public IAnnotationValue
    getAnnotationMember( String name );

    //-----------------------------------------------------[declaration access]

    /**
     * Get the declared entity that is annotated.
     */
    public IDeclaredEntity
    getDeclaration();
}
