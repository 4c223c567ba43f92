/*
 * Shared base for class-body members (fields, methods, initializers, nested classes) with javadoc,
 * deprecation, annotation and type-parameter queries.
 */
package com.bea.languages.java.ast;

import java.util.List;

public interface IClassBodyDeclaration extends IJavaAstNode {
    IJavaDocComment getJavaDocComment();

    boolean hasJavaDocComment();

    boolean isDeprecated();

    boolean hasAnnotation();

    List<? extends IAnnotationInstance> getAnnotations();

    List<? extends ITypeParameter> getTypeParameters();
}
