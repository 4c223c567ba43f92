/*
 * Declares an empty package-private class that holds no state and defines no behavior.
 */
package javelin.java;

class JavaCodeFormatter$1 {}
