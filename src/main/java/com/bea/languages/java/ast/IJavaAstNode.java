/*
 * Root interface for Java syntax-tree nodes, adding to IAstNode a table of integer node-kind
 * codes. The codes are not contiguous: no constant here has the value 9, 22, 43, 54, 63, 64 or
 * 103, and the comment, merge-array, nested-language, annotation-pair, enum-constant,
 * enhanced-for, wildcard and type-parameter kinds sit at 100 and above. Any table indexed directly
 * by these codes must therefore span 0 to 111 or map codes explicitly.
 */
package com.bea.languages.java.ast;

import com.bea.compiler.IAstNode;

public interface IJavaAstNode extends IAstNode {

    /**
     * Codes 0 through 8 cover literals, types, names, the compilation unit, imports, modifiers and
     * class declarations, and 9 is skipped before FIELDDECLARATION.
     */
    public static final int LITERAL = 0;

    public static final int TYPE = 1;

    public static final int CLASSORINTERFACETYPE = 2;

    public static final int ARRAYTYPE = 3;

    public static final int NAME = 4;

    public static final int COMPILATIONUNIT = 5;

    public static final int IMPORTDECLARATION = 6;

    public static final int MODIFIERS = 7;

    public static final int CLASSDECLARATION = 8;

    public static final int FIELDDECLARATION = 10;

    public static final int METHODDECLARATION = 11;

    public static final int FORMALPARAMETER = 12;

    public static final int INITIALIZERBLOCK = 13;

    public static final int CONSTRUCTORDECLARATION = 14;

    public static final int CONSTRUCTORINVOCATION = 15;

    public static final int ARRAYINITIALIZER = 16;

    public static final int VARIABLEINITIALIZER = 17;

    public static final int BLOCK = 18;

    public static final int CLASSDECLARATIONSTATEMENT = 19;

    public static final int LOCALVARIABLEDECLARATIONSTATEMENT = 20;

    public static final int LOCALVARIABLEDECLARATION = 21;

    /**
     * No constant takes 22, so LOCALVARIABLEDECLARATION at 21 is followed directly by 23.
     */
    public static final int EMPTYSTATEMENT = 23;

    public static final int LABELEDSTATEMENT = 24;

    public static final int STATEMENTEXPRESSION = 25;

    public static final int IFTHENELSESTATEMENT = 26;

    public static final int SWITCHSTATEMENT = 27;

    public static final int SWITCHBLOCKSTATEMENTGROUP = 28;

    public static final int SWITCHLABEL = 29;

    public static final int WHILESTATEMENT = 30;

    public static final int DOSTATEMENT = 31;

    public static final int FORSTATEMENT = 32;

    public static final int IDENTIFIEROPT = 33;

    public static final int BREAKSTATEMENT = 34;

    public static final int CONTINUESTATEMENT = 35;

    public static final int RETURNSTATEMENT = 36;

    public static final int THROWSTATEMENT = 37;

    public static final int SYNCHRONIZEDSTATEMENT = 38;

    public static final int TRYSTATEMENT = 39;

    public static final int CATCH = 40;

    public static final int FINALLY = 41;

    public static final int ASSERTSTATEMENT = 42;

    /**
     * No constant takes 43; codes jump from ASSERTSTATEMENT at 42 to 44.
     */
    public static final int CLASSLITERAL = 44;

    public static final int THISEXPRESSION = 45;

    public static final int CLASSINSTANCECREATIONEXPRESSION = 46;

    public static final int ARRAYCREATIONEXPRESSION = 47;

    public static final int DIMS = 48;

    public static final int FIELDACCESS = 49;

    public static final int METHODINVOCATION = 50;

    public static final int ARRAYACCESS = 51;

    public static final int CASTEXPRESSION = 52;

    public static final int ASSIGNMENTOPERATOR = 53;

    /**
     * No constant takes 54, between ASSIGNMENTOPERATOR and this code.
     */
    public static final int UNARYEXPRESSION = 55;

    public static final int BINARYEXPRESSION = 56;

    public static final int TERNARYEXPRESSION = 57;

    public static final int NAMEEXPRESSION = 58;

    public static final int TYPEEXPRESSION = 59;

    public static final int OPERATOR = 60;

    public static final int ANNOTATION = 61;

    public static final int ANNOTATIONATTRIBUTE = 62;

    /**
     * ANNOTATIONATTRIBUTE at 62 is followed by 65; no constant takes 63 or 64.
     */
    public static final int METHODDECLARATIONSTATEMENT = 65;

    public static final int COMMENT = 100;

    public static final int MERGEARRAYTYPE = 101;

    public static final int NESTEDLANG = 102;

    /**
     * No constant takes 103; the codes 104 to 106 are separate from ANNOTATION at 61 and
     * ANNOTATIONATTRIBUTE at 62.
     */
    public static final int ANNOTATION_MEMBER_VALUE_PAIR = 104;

    public static final int ANNOTATION_INSTANCE = 105;

    public static final int MEMBER_VALUE_ARRAY_INITIALIZER = 106;

    public static final int ENUM_CONSTANT = 107;

    public static final int ENHANCED_FORSTATEMENT = 108;

    public static final int WILDCARD = 109;

    public static final int TYPE_PARAMETER = 110;

    /**
     * Highest code in the table, 111.
     */
    public static final int TYPE_NAME = 111;

}
