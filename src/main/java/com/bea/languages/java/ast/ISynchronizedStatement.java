/*
 * Synchronized statement: the lock expression and the guarded block.
 */
package com.bea.languages.java.ast;

public interface ISynchronizedStatement extends IStatement {
    IExpression getExpression();

    IBlock getBody();
}
