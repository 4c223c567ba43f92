/*
 * Namespace statement pairing a name string with an expression.
 */
package com.bea.languages.java.ast;

public interface INamespaceStatement extends IStatement {
    String getName();
    IExpression getExpression();
}
