/*
 * Do-loop statement: a condition expression and the repeated body statement.
 */
package com.bea.languages.java.ast;

public interface IDoStatement extends IStatement {
    IExpression getCondition();

    IStatement getStatement();
}
