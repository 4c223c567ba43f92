/*
 * Field declaration with its modifiers, declared type, name and initializer.
 */
package com.bea.languages.java.ast;

public interface IFieldDeclaration extends IClassBodyDeclaration {
    IName getNameNode();

    String getName();

    IModifiers getModifiers();

    IType getType();

    IVariableInitializer getInitializer();
}
