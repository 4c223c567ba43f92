/*
 * Enum constant with name, arguments and body declarations; it repeats the javadoc, deprecation
 * and annotation queries of IClassBodyDeclaration without extending it.
 */
package com.bea.languages.java.ast;

import java.util.List;

public interface IEnumConstant extends IJavaAstNode {
    IName getName();

    List<? extends IClassBodyDeclaration> getBodyDeclarations();

    boolean hasBody();

    List<? extends IExpression> getArguments();

    int getNumArguments();

    boolean hasArguments();

    boolean hasAnnotation();

    List<? extends IAnnotationInstance> getAnnotations();

    IJavaDocComment getJavaDocComment();

    boolean hasJavaDocComment();

    boolean isDeprecated();
}
