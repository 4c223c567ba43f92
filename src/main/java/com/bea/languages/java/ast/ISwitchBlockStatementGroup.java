/*
 * Switch group: the case labels that share one list of statements.
 */
package com.bea.languages.java.ast;

import java.util.List;

public interface ISwitchBlockStatementGroup extends IJavaAstNode {
    List<? extends ISwitchLabel> getLabels();

    List<? extends IStatement> getStatements();
}
