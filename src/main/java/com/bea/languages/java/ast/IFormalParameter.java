/*
 * Method or catch parameter with name, type, modifiers and annotations; isVarArg marks a
 * variable-arity parameter.
 */
package com.bea.languages.java.ast;

import java.util.List;

public interface IFormalParameter extends IJavaAstNode {
    String getName();

    IName getNameNode();

    IType getParamType();

    IModifiers getModifiers();

    List<? extends IAnnotationInstance> getAnnotations();

    boolean hasAnnotation();

    boolean isVarArg();
}
