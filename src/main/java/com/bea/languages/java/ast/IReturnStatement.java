/*
 * Return statement with its returned expression.
 */
package com.bea.languages.java.ast;

public interface IReturnStatement extends IStatement {
    IExpression getExpression();
}
