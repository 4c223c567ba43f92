/*
 * Statement wrapping a single expression.
 */
package com.bea.languages.java.ast;

public interface IStatementExpression extends IStatement {
    IExpression getExpression();
}
