/*
 * Statement wrapper that lets a class declaration appear among a block's statements.
 */
package com.bea.languages.java.ast;

public interface IClassDeclarationStatement extends IStatement {
    IClassDeclaration getClassDeclaration();
}
