/*
 * Declares an empty package-private class with no members or behavior.
 */
package javelin.java;

class StatementInfo$1 {}
