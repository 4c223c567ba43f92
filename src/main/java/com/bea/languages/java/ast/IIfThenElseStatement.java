/*
 * Conditional statement with a condition and then-branch and else-branch statements.
 */
package com.bea.languages.java.ast;

public interface IIfThenElseStatement extends IStatement {
    IExpression getCondition();

    IStatement getTrueStatement();

    IStatement getFalseStatement();
}
