/*
 * Assert statement holding its condition expression and a second, detail expression.
 */
package com.bea.languages.java.ast;

public interface IAssertStatement extends IStatement {
    IExpression getCondition();

    IExpression getDetail();
}
