/*
 * Gives each Java token kind a fixed int. The kinds are end of input and error, primitive type
 * keywords, punctuation and operators, the remaining keywords, literal kinds, whitespace and the
 * two comment forms, and the annotation, enum and varargs symbols. Values run from 0 to 110 in
 * order with no gaps.
 */
package com.bea.languages.java;

public interface IJavaTokens
{
    /**
     * These are compile-time constants, so they are inlined into the code that uses them. Changing
     * any value means recompiling every tokenizer and parser that compares against it.
     */
    int EOF = 0, ERROR = 1, BOOLEAN = 2, BYTE = 3, SHORT = 4, INT = 5,
            LONG = 6, CHAR = 7, FLOAT = 8, DOUBLE = 9, LBRACK = 10,
            RBRACK = 11, IDENTIFIER = 12, DOT = 13, SEMICOLON = 14,
            MULT = 15, COMMA = 16, LBRACE = 17, RBRACE = 18, EQ = 19,
            LPAREN = 20, RPAREN = 21, COLON = 22, PACKAGE = 23, IMPORT = 24,
            PUBLIC = 25, PROTECTED = 26, PRIVATE = 27, STATIC = 28,
            ABSTRACT = 29, FINAL = 30, NATIVE = 31, SYNCHRONIZED = 32,
            TRANSIENT = 33, VOLATILE = 34, CLASS = 35, EXTENDS = 36,
            IMPLEMENTS = 37, VOID = 38, THROWS = 39, THIS = 40, SUPER = 41,
            INTERFACE = 42, IF = 43, ELSE = 44, SWITCH = 45, CASE = 46,
            DEFAULT = 47, DO = 48, WHILE = 49, FOR = 50, BREAK = 51,
            CONTINUE = 52, RETURN = 53, THROW = 54, TRY = 55, CATCH = 56,
            FINALLY = 57, NEW = 58, PLUSPLUS = 59, MINUSMINUS = 60, PLUS = 61,
            MINUS = 62, COMP = 63, NOT = 64, DIV = 65, MOD = 66, LSHIFT = 67,
            RSHIFT = 68, URSHIFT = 69, LT = 70, GT = 71, LTEQ = 72,
            GTEQ = 73, INSTANCEOF = 74, EQEQ = 75, NOTEQ = 76, AND = 77,
            XOR = 78, OR = 79, ANDAND = 80, OROR = 81, QUESTION = 82,
            MULTEQ = 83, DIVEQ = 84, MODEQ = 85, PLUSEQ = 86, MINUSEQ = 87,
            LSHIFTEQ = 88, RSHIFTEQ = 89, URSHIFTEQ = 90, ANDEQ = 91,
            XOREQ = 92, OREQ = 93, INTEGER_LITERAL = 94,
            FLOATING_POINT_LITERAL = 95, BOOLEAN_LITERAL = 96,
            CHARACTER_LITERAL = 97, STRING_LITERAL = 98, NULL_LITERAL = 99,
            STRICTFP = 100, CONST = 101, GOTO = 102, JAVADOC_COMMENT = 103,
            ASSERT = 104, WHITESPACE = 105, COMMENT_SHORT = 106,
            COMMENT_LONG = 107 ,AT = 108, ENUM = 109, ELIPSIS = 110;
}
