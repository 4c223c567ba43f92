/*
 * Classic for loop: init statements, test expression, update statements and body.
 */
package com.bea.languages.java.ast;

import java.util.List;

public interface IForStatement extends IStatement {
    /**
     * Raw list, so elements come back as Object and need a cast.
     */
    List getInitStatements();

    IExpression getTestExpression();

    List<? extends IStatement> getUpdateStatements();

    IStatement getBody();
}
