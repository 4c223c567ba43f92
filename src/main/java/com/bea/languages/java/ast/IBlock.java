/*
 * Block statement exposing the statements it contains as a list.
 */
package com.bea.languages.java.ast;

import java.util.List;

public interface IBlock extends IStatement {
    List<? extends IStatement> getStatementList();
}
