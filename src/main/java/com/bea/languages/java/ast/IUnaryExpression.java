/*
 * One-operand expression with an integer opcode.
 */
package com.bea.languages.java.ast;

public interface IUnaryExpression extends IExpression {
    int getOpcode();

    IExpression getOperand();
}
