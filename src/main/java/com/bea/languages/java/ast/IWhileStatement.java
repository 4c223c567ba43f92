/*
 * While loop: condition expression and body statement.
 */
package com.bea.languages.java.ast;

public interface IWhileStatement extends IStatement {
    IExpression getCondition();

    IStatement getStatement();
}
