/*
 * Local declaration statement listing its variable declarations alongside statement-level
 * modifiers and type.
 */
package com.bea.languages.java.ast;

import java.util.List;

public interface ILocalVariableDeclarationStatement extends IStatement {
    List<? extends ILocalVariableDeclaration> getDeclarations();

    IModifiers getModifiers();

    IType getType();
}
