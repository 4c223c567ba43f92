/*
 * Labeled statement: the label string and the statement it labels.
 */
package com.bea.languages.java.ast;

public interface ILabeledStatement extends IStatement {
    String getLabel();

    IStatement getStatement();
}
