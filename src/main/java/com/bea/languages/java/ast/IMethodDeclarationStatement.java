/*
 * Statement wrapper letting a method declaration appear among statements.
 */
package com.bea.languages.java.ast;

public interface IMethodDeclarationStatement extends IStatement {
    IMethodDeclaration getMethodDeclaration();
}
