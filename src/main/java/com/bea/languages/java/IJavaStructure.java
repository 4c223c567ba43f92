/*
 * Declares the codes that label elements and properties in a structural view of Java source. These
 * cover units, packages, imports, classes, members, parameters, modifiers, annotations, enums and
 * type parameters. Each StructureCode is built from this interface's qualified name plus a dotted
 * suffix. The three int constants are separate info selectors.
 */
package com.bea.languages.java;

import com.bea.wlw.lang.StructureCode;

public interface IJavaStructure
{
    /**
     * Plain indices 0 to 2, independent of the StructureCode constants below; the first two share
     * the STRUCTURE_INFO prefix and the third uses CODE_INFO.
     */
    int STRUCTURE_INFO_IS_IMPORTED = 0;
    int STRUCTURE_INFO_APPROX_BREAKABLE_LINES = 1;
    int CODE_INFO_BREAKABLE_LINES = 2;

    /**
     * The resulting string is "com.bea.languages.java.IJavaStructure.UNIT", and the same pattern
     * holds for every code below, each with its own suffix.
     */
    StructureCode UNIT = new StructureCode (IJavaStructure.class.getName() + ".UNIT");
    StructureCode PACKAGE = new StructureCode (IJavaStructure.class.getName() + ".PACKAGE");
    StructureCode IMPORT = new StructureCode (IJavaStructure.class.getName() + ".IMPORT");
    StructureCode CLASS = new StructureCode (IJavaStructure.class.getName() + ".CLASS");
    StructureCode FIELD = new StructureCode (IJavaStructure.class.getName() + ".FIELD");
    StructureCode METHOD = new StructureCode (IJavaStructure.class.getName() + ".METHOD");
    StructureCode CONSTRUCTOR = new StructureCode (IJavaStructure.class.getName() + ".CONSTRUCTOR");
    StructureCode PARAM = new StructureCode (IJavaStructure.class.getName() + ".PARAM");
    StructureCode NAME = new StructureCode (IJavaStructure.class.getName() + ".NAME");
    StructureCode TYPE = new StructureCode (IJavaStructure.class.getName() + ".TYPE");
    StructureCode ACCESS = new StructureCode (IJavaStructure.class.getName() + ".ACCESS");
    StructureCode STATIC = new StructureCode (IJavaStructure.class.getName() + ".STATIC");
    StructureCode ABSTRACT = new StructureCode (IJavaStructure.class.getName() + ".ABSTRACT");
    StructureCode FINAL = new StructureCode (IJavaStructure.class.getName() + ".FINAL");
    StructureCode NATIVE = new StructureCode (IJavaStructure.class.getName() + ".NATIVE");
    StructureCode SYNCHRONIZED = new StructureCode (IJavaStructure.class.getName() + ".SYNCHRONIZED");
    StructureCode TRANSIENT = new StructureCode (IJavaStructure.class.getName() + ".TRANSIENT");
    StructureCode VOLATILE = new StructureCode (IJavaStructure.class.getName() + ".VOLATILE");
    StructureCode STRICTFP = new StructureCode (IJavaStructure.class.getName() + ".STRICTFP");
    StructureCode ONDEMAND = new StructureCode (IJavaStructure.class.getName() + ".ONDEMAND");
    StructureCode ISINTERFACE = new StructureCode (IJavaStructure.class.getName() + ".ISINTERFACE");
    StructureCode SUPERTYPE = new StructureCode (IJavaStructure.class.getName() + ".SUPERTYPE");
    StructureCode INTERTYPES = new StructureCode (IJavaStructure.class.getName() + ".INTERTYPES");
    StructureCode THROWS = new StructureCode (IJavaStructure.class.getName() + ".THROWS");
    StructureCode BODY = new StructureCode (IJavaStructure.class.getName() + ".BODY");
    StructureCode ISANONYMOUS = new StructureCode (IJavaStructure.class.getName() + ".ISANONYMOUS");
    /**
     * The suffix string is ".EXRESSION", so anything that matches codes by their string must use
     * that exact spelling rather than the field name.
     */
    StructureCode EXPRESSION = new StructureCode (IJavaStructure.class.getName() + ".EXRESSION");
    StructureCode VALUE = new StructureCode (IJavaStructure.class.getName() + ".VALUE");
    StructureCode IS_ARGUMENT = new StructureCode (IJavaStructure.class.getName() + ".IS_ARGUMENT");

    /**
     * Annotation codes distinguish a declared annotation type from an annotation instance, and an
     * element value from an array member value.
     */
    StructureCode ANNOTATION = new StructureCode (IJavaStructure.class.getName() + ".ANNOTATION");
    StructureCode ANNOTATION_INSTANCE = new StructureCode (IJavaStructure.class.getName() + ".ANNOTATION_INSTANCE");
    /**
     * The suffix is ".DEFAULT" rather than ".IS_DEFAULT", so this code's string does not follow
     * its field name.
     */
    StructureCode IS_DEFAULT = new StructureCode (IJavaStructure.class.getName() + ".DEFAULT");
    StructureCode HAS_DEFAULT = new StructureCode (IJavaStructure.class.getName() + ".HAS_DEFAULT");
    StructureCode ANNOTATION_ARRAY_MEMBER_VALUE = new StructureCode (IJavaStructure.class.getName() + ".ANNOTATION_ARRAY_MEMBER_VALUE");

    /**
     * Labels the type computed for an expression, separate from the TYPE code used for declared
     * types.
     */
    StructureCode EXPRESSION_TYPE = new StructureCode (IJavaStructure.class.getName() + ".EXPRESSION_TYPE");

    StructureCode ENUM_MEMBER = new StructureCode (IJavaStructure.class.getName() + ".ENUM_MEMBER");
    /**
     * Enum codes mark the enum class itself and each of its constant members.
     */
    StructureCode ENUM_CLASS = new StructureCode (IJavaStructure.class.getName() + ".ENUM_CLASS");

    StructureCode TYPE_PARAMETER = new StructureCode (IJavaStructure.class.getName() + ".TYPE_PARAMETER");
}
