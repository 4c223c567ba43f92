/*
 * Continue statement with its label string and a target statement.
 */
package com.bea.languages.java.ast;

public interface IContinueStatement extends IStatement {
    String getLabel();

    IStatement getTarget();
}
