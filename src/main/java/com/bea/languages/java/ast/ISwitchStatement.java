/*
 * Switch statement: the selector expression and its label-and-statement groups.
 */
package com.bea.languages.java.ast;

import java.util.List;

public interface ISwitchStatement extends IStatement {
    IExpression getSwitchExpression();

    List<? extends ISwitchBlockStatementGroup> getSwitchBlocks();
}
