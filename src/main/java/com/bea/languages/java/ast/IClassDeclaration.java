/*
 * Type declaration node whose three flags tell interface, enum and annotation kinds apart; its
 * body is a list of IClassBodyDeclaration, which includes nested declarations of this same type.
 */
package com.bea.languages.java.ast;

import java.util.List;

public interface IClassDeclaration extends IClassBodyDeclaration {
    String getName();

    IName getNameNode();

    boolean isInterface();

    boolean isEnum();

    IModifiers getModifiers();

    IClassOrInterfaceType getSuperClassType();

    List<? extends IClassOrInterfaceType> getInterfaceTypes();

    List<? extends IEnumConstant> getEnumConstants();

    List<? extends IClassBodyDeclaration> getBodyDeclarations();

    int getNumDeclarations();

    IJavaDocComment getEndJavaDocComment();

    boolean isAnnotation();
}
