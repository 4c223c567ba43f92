/*
 * Three-operand expression with an integer opcode and three operand expressions.
 */
package com.bea.languages.java.ast;

public interface ITernaryExpression extends IExpression {
    int getOpcode();

    IExpression getFirst();

    IExpression getSecond();

    IExpression getThird();

}
