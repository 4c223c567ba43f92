/*
 * Common abstract base that statement node classes extend; it adds no members.
 */
package javelin.java.ast;

import com.bea.languages.java.ast.IStatement;

public abstract class Statement extends JavaNode implements IStatement
{
}
