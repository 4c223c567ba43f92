/*
 * Declares an empty package-private class that has no members or behavior.
 */
package javelin.java.typesystem;

class Method$1
{
}
