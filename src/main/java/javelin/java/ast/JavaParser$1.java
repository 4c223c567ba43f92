/*
 * An empty package-private class with no members or behavior.
 */
package javelin.java.ast;

class JavaParser$1
{
}
