/*
 * Throw statement with the thrown expression.
 */
package com.bea.languages.java.ast;

public interface IThrowStatement extends IStatement {
    IExpression getExpression();
}
