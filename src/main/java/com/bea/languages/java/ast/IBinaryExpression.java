/*
 * Two-operand expression whose operator is given as an integer opcode.
 */
package com.bea.languages.java.ast;

public interface IBinaryExpression extends IExpression {
    int getOpcode();

    IExpression getFirst();

    IExpression getSecond();
}
