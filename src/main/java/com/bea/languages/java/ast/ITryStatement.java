/*
 * Try statement: body block, a list of catch clauses and a finally clause.
 */
package com.bea.languages.java.ast;

import java.util.List;

public interface ITryStatement extends IStatement {
    IBlock getBody();

    List<? extends ICatch> getCatchClause();

    IFinally getFinallyClause();
}
