/*
 * Integer opcodes for operators, grouped in consecutive ranges: assignment 0 to 11, binary 12 to
 * 30, unary 31 to 36, then CONDITIONAL at 37 and four more codes from 38 to 42. The values run 0
 * to 42 with no gaps, so a 43-entry array indexed by opcode covers every constant.
 */
package com.bea.languages.java.ast;

public interface IOperator extends IJavaAstNode {
    // Assignment operators
    public static final int EQ = 0;

    /**
     * Compound assignments occupy 1 to 11, so the check opcode > EQ && opcode <= URSHIFTEQ matches
     * exactly those.
     */
    public static final int PLUSEQ = 1;

    public static final int MINUSEQ = 2;

    public static final int MULTEQ = 3;

    public static final int DIVEQ = 4;

    public static final int ANDEQ = 5;

    public static final int OREQ = 6;

    public static final int XOREQ = 7;

    public static final int MODEQ = 8;

    public static final int LSHIFTEQ = 9;

    public static final int RSHIFTEQ = 10;

    public static final int URSHIFTEQ = 11;

    // Binary operators
    public static final int OROR = 12;

    public static final int ANDAND = 13;

    public static final int OR = 14;

    public static final int XOR = 15;

    public static final int AND = 16;

    public static final int EQEQ = 17;

    public static final int NOTEQ = 18;

    public static final int LT = 19;

    public static final int GT = 20;

    public static final int LTEQ = 21;

    public static final int GTEQ = 22;

    public static final int LSHIFT = 23;

    public static final int RSHIFT = 24;

    public static final int URSHIFT = 25;

    public static final int PLUS = 26;

    public static final int MINUS = 27;

    public static final int MULT = 28;

    public static final int DIV = 29;

    public static final int MOD = 30;

    // Unary operators
    public static final int PREPLUSPLUS = 31;

    public static final int PREMINUSMINUS = 32;

    public static final int POSTPLUSPLUS = 33;

    public static final int POSTMINUSMINUS = 34;

    public static final int NOT = 35;

    public static final int COMP = 36;

    // ?: operator
    public static final int CONDITIONAL = 37;

    public static final int INSTANCEOF = 38; // binary operator accepting a type expression as RHS operand

    /**
     * Codes 39 to 42 lie above all the commented groups, so range checks on those groups leave
     * them out.
     */
    public static final int EQEQEQ = 39;  

    public static final int NOTEQEQ = 40;  

    public static final int IN = 41;  

    public static final int TYPEOF = 42;
}
