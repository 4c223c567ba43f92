/*
 * Delete statement node holding a single expression operand.
 */
package com.bea.languages.java.ast;

public interface IDeleteStatement extends IStatement {

    IExpression getExpression();
}
