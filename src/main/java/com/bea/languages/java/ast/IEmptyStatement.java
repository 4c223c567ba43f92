/*
 * Marker for an empty statement; it adds no members to IStatement.
 */
package com.bea.languages.java.ast;

public interface IEmptyStatement extends IStatement {
}
