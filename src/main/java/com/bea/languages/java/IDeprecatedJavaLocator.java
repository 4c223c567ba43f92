/*
 * Maps AST nodes to the older typesystem objects (classes, declared entities, annotations,
 * annotation values) and back again, and classifies identifiers through name info. Its own comment
 * points callers to IMirrorLocator instead.
 */
package com.bea.languages.java;

import com.bea.compiler.IAstNode;
import com.bea.compiler.ILocator;

import java.util.Collection;

import javelin.java.typesystem.IAnnotation;
import javelin.java.typesystem.IAnnotationValue;
import javelin.java.typesystem.IClass;
import javelin.java.typesystem.IDeclaredEntity;
import javelin.java.typesystem.ITypeInfo;

/**
 * Deprecated: Use IMirrorLocator instead when possible
 */

public interface IDeprecatedJavaLocator extends ILocator
{
    Collection<? extends IClass> getNamedTypes();

    IClass getClass(ITypeInfo typeInfo);
    IDeclaredEntity getDeclaredEntity(IAstNode astNode);
    IAnnotation getAnnotation(IAstNode astNode);
    IAnnotationValue getAnnotationValue(IAstNode astNode);

    IAstNode getAstNode(ITypeInfo t);
    IAstNode getAstNode(IDeclaredEntity declaredEntity);
    IAstNode getAstNode(IAnnotation annotation);
    IAstNode getAstNode(IAnnotationValue annotationValue);


    ILocator.INameInfo getNameInfo(IAstNode identifier);

    /**
     * These kind codes reuse the values 1 to 5 from IMirrorLocator.IMirrorNameInfo with different
     * meanings. For example, 3 is a variable here but a parameter there.
     */
    interface IJavaNameInfo extends ILocator.INameInfo {
        final static int TYPE_PACKAGE = 1;
        final static int TYPE_USERTYPE = 2;
        final static int TYPE_VARIABLE = 3;
        final static int TYPE_METHOD = 4;
        final static int TYPE_RESOLVED_METHOD = 5;
    }
}
