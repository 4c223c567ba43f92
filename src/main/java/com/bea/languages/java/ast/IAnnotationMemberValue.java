package com.bea.languages.java.ast;

/**
 * Set of Interfaces for Annotation parsing trees
 */

public interface IAnnotationMemberValue extends IJavaAstNode {
    /**
     * IExpression, IAnnotationInstance and IMemberValueArrayInitializer all extend this type, so a
     * value may be any of them.
     */
    public boolean isAnnotationInstance();

    public boolean isArray();

    public boolean isExpression();
}
