/*
 * Declares an empty package-private class with no members.
 */
package javelin.java;

class JavaChecker$1 {}
