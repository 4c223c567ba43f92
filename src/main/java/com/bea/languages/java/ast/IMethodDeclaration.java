/*
 * Method or constructor declaration, told apart by isConstructor and isMethod; carries signature
 * parts, a body block and a default member value.
 */
package com.bea.languages.java.ast;

import java.util.List;

public interface IMethodDeclaration extends IClassBodyDeclaration {
    String getName();

    IName getNameNode();

    IModifiers getModifiers();

    IType getReturnType();

    List<? extends IFormalParameter> getParameters();

    int getNumParameters();

    List<? extends IClassOrInterfaceType> getThrowList();

    IBlock getBody();

    boolean isConstructor();

    boolean isMethod();

    IAnnotationMemberValue getDefaultValue();

}
