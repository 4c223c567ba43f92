/*
 * One local variable: name, declared type, modifiers, annotations and initializer; the enhanced
 * for loop uses it for its loop variable.
 */
package com.bea.languages.java.ast;

import java.util.List;

public interface ILocalVariableDeclaration extends IJavaAstNode {
    String getName();

    IName getNameNode();

    IType getVarType();

    IModifiers getModifiers();

    IVariableInitializer getInitializer();

    List<? extends IAnnotationInstance> getAnnotations();

    boolean hasAnnotation();
}
