/*
 * Configuration key strings for Java source formatting, extending the generic text formatting
 * options. Each key is a dotted string that begins with one of the four prefixes in ROOTS: line
 * breaks, spaces, braces or other. The String[] constants gather related style strings into
 * fixed-order lists. As interface fields these are all implicitly public, static and final.
 */
package javelin.java;

import com.bea.languages.formatting.ITextFormattingOptions;

public interface IJavaFormattingOptions extends ITextFormattingOptions {
  /**
   * Line-placement keys share the "java.lines" prefix, and the ownLine group below them uses
   * "java.lines.ownLine".
   */
  String LINES_BEFORE_IMPORTS          = "java.lines.before.imports";
  String LINES_BEFORE_CLASS            = "java.lines.before.class";
  String LINES_BEFORE_METHOD_DECL      = "java.lines.before.methodDecl";
  /**
   * The key ends in "nestedClass" even though the constant name ends in CLASS2.
   */
  String LINES_BEFORE_CLASS2           = "java.lines.before.nestedClass";
  String OWNLINE_ELSE                  = "java.lines.ownLine.else";
  String OWNLINE_WHILE                 = "java.lines.ownLine.while";
  String OWNLINE_CATCH                 = "java.lines.ownLine.catch";
  String OWNLINE_FINALLY               = "java.lines.ownLine.finally";
  String OWNLINE_EXTENDS               = "java.lines.ownLine.extends";
  String OWNLINE_IMPLEMENTS            = "java.lines.ownLine.implements";
  /**
   * This key ends in "implemented_classes" and OWNLINE_THROWCLASSES ends in "throw_classes". Both
   * use underscores, unlike the camelCase segments of most other keys.
   */
  String OWNLINE_IMPCLASSES            = "java.lines.ownLine.implemented_classes";
  String OWNLINE_DECL_PARAMETERS       = "java.lines.ownLine.decl_parameters";
  String OWNLINE_CALL_PARAMETERS       = "java.lines.ownLine.call_parameters";
  String OWNLINE_THROWS                = "java.lines.ownLine.throws";
  String OWNLINE_THROWCLASSES          = "java.lines.ownLine.throw_classes";
  String OWNLINE_ENUM                  = "java.lines.ownLine.enum";

  /**
   * Keys under "java.spaces.beforeParen" each name one construct as the last segment of the key
   * string.
   */
  String SPACE_BEFORE_PAREN_METHOD_DECL       = "java.spaces.beforeParen.methodDecl";
  String SPACE_BEFORE_PAREN_METHOD_CALL       = "java.spaces.beforeParen.methodCall";
  String SPACE_BEFORE_PAREN_IF                = "java.spaces.beforeParen.if";
  String SPACE_BEFORE_PAREN_WHILE             = "java.spaces.beforeParen.while";
  String SPACE_BEFORE_PAREN_FOR               = "java.spaces.beforeParen.for";
  String SPACE_BEFORE_PAREN_SWITCH            = "java.spaces.beforeParen.switch";
  String SPACE_BEFORE_PAREN_SYNCHRONIZED      = "java.spaces.beforeParen.synchronized";
  String SPACE_BEFORE_PAREN_CATCH             = "java.spaces.beforeParen.catch";
  /**
   * The insideParens group covers the same constructs as beforeParen and adds "operation".
   */
  String SPACE_INSIDE_PARENS_METHOD_DECL      = "java.spaces.insideParens.methodDecl";
  String SPACE_INSIDE_PARENS_METHOD_CALL      = "java.spaces.insideParens.methodCall";
  String SPACE_INSIDE_PARENS_IF               = "java.spaces.insideParens.if";
  String SPACE_INSIDE_PARENS_WHILE            = "java.spaces.insideParens.while";
  String SPACE_INSIDE_PARENS_FOR              = "java.spaces.insideParens.for";
  String SPACE_INSIDE_PARENS_SWITCH           = "java.spaces.insideParens.switch";
  String SPACE_INSIDE_PARENS_SYNCHRONIZED     = "java.spaces.insideParens.synchronized";
  String SPACE_INSIDE_PARENS_CATCH            = "java.spaces.insideParens.catch";
  String SPACE_INSIDE_PARENS_OPERATION        = "java.spaces.insideParens.operation";
  /**
   * Operator spacing keys are split by operator family, one key per family.
   */
  String SPACE_AROUND_OPERATOR_ARITHMETIC     = "java.spaces.aroundOperator.arithmetic";
  String SPACE_AROUND_OPERATOR_BITWISE        = "java.spaces.aroundOperator.bitwise";
  String SPACE_AROUND_OPERATOR_SHIFT          = "java.spaces.aroundOperator.shift";  
  String SPACE_AROUND_OPERATOR_LOGICAL        = "java.spaces.aroundOperator.logical";
  String SPACE_AROUND_OPERATOR_RELATIONAL     = "java.spaces.aroundOperator.relational";
  String SPACE_AROUND_OPERATOR_TERNARY        = "java.spaces.aroundOperator.ternary";
  String SPACE_AROUND_OPERATOR_ASSIGNMENT     = "java.spaces.aroundOperator.assignment";
  /**
   * Keys for the parts of a for header share "java.spaces.for", with three semicolon cases and two
   * colon cases.
   */
  String SPACE_BEFORE_FOR_SEMICOLON           = "java.spaces.for.beforeSemicolon";
  String SPACE_AFTER_FOR_SEMICOLON            = "java.spaces.for.afterSemicolon";
  String SPACE_EMPTY_FOR_SEMICOLON            = "java.spaces.for.emptySemicolon";
  String SPACE_BEFORE_FOR_COLON               = "java.spaces.for.beforeColon";
  String SPACE_AFTER_FOR_COLON                = "java.spaces.for.afterColon";
  /**
   * The constant name says comma while the key's last segments are "param.comma".
   * SPACE_EMPTY_PARAMS likewise uses "param.noParams".
   */
  String SPACE_AFTER_COMMA                    = "java.spaces.param.comma";
  String SPACE_EMPTY_PARAMS                   = "java.spaces.param.noParams";
  /**
   * Generic keys use the "java.spaces.generic" segment. The key for SPACE_BETWEEN_GENERICS ends in
   * "afterComma" and the key for SPACE_AFTER_GENERIC ends in "afterField".
   */
  String SPACE_BEFORE_GENERIC                 = "java.spaces.generic.beforeClass";
  String SPACE_INSIDE_GENERIC                 = "java.spaces.generic.inside";
  String SPACE_BETWEEN_GENERICS               = "java.spaces.generic.afterComma";
  String SPACE_AFTER_GENERIC                  = "java.spaces.generic.afterField";
  String SPACE_AFTER_CAST                     = "java.spaces.cast.after";
    
  /**
   * The six style strings from here through BRACES_INDENTED2 are the ones collected in
   * BRACE_FORMATS below.
   */
  String BRACES_CUDDLED                = "java.braces.cuddled";
  String BRACES_CUDDLED_WS             = "java.braces.cuddled_with_space";
  String BRACES_STANDARD               = "java.braces.standard";
  String BRACES_STANDARD2              = "java.braces.standard2";
  String BRACES_INDENTED               = "java.braces.indented";
  String BRACES_INDENTED2              = "java.braces.indented2";
  /**
   * Per-construct brace keys name a construct under "java.braces", from class through anonymous.
   */
  String BRACES_AFTER_CLASS            = "java.braces.class";
  String BRACES_AFTER_ENUM             = "java.braces.enum";
  String BRACES_AFTER_METHOD_DECL      = "java.braces.methodDecl";
  String BRACES_AFTER_IF               = "java.braces.if";
  String BRACES_AFTER_SWITCH           = "java.braces.switch";
  String BRACES_AFTER_CASE             = "java.braces.case";
  String BRACES_AFTER_WHILE            = "java.braces.while";
  String BRACES_AFTER_DO               = "java.braces.do";
  String BRACES_AFTER_FOR              = "java.braces.for";
  String BRACES_AFTER_SYNCHRONIZED     = "java.braces.synchronized";
  String BRACES_AFTER_TRY              = "java.braces.try";
  String BRACES_AFTER_CATCH            = "java.braces.catch";
  String BRACES_AFTER_FINALLY          = "java.braces.finally";
  String BRACES_AFTER_ANONYMOUS        = "java.braces.anonymous";
  
  /**
   * Holds the six style strings in this order, so any position-based use of the array depends on
   * this ordering.
   */
  String[] BRACE_FORMATS = {BRACES_STANDARD, BRACES_STANDARD2, BRACES_CUDDLED, BRACES_CUDDLED_WS, BRACES_INDENTED, BRACES_INDENTED2};

  /**
   * Same as BRACE_FORMATS without BRACES_INDENTED2, leaving five entries.
   */
  String[] SWITCH_BRACE_FORMATS = {BRACES_STANDARD, BRACES_STANDARD2, BRACES_CUDDLED, BRACES_CUDDLED_WS, BRACES_INDENTED};
  
  /**
   * The four strings after this key extend its text, "java.braces.empty", with one more segment
   * each.
   */
  String BRACES_EMPTY                  = "java.braces.empty";
  String BRACES_EMPTY_NORMAL           = "java.braces.empty.normal";
  String BRACES_EMPTY_EMPTY            = "java.braces.empty.empty";
  String BRACES_EMPTY_SPACE            = "java.braces.empty.space";
  String BRACES_EMPTY_LEAVE            = "java.braces.empty.leaveAlone";
  /**
   * Lists the four empty-brace strings in declaration order, from normal through leaveAlone.
   */
  String[] BRACES_EMPTY_FORMAT = {BRACES_EMPTY_NORMAL,BRACES_EMPTY_EMPTY,BRACES_EMPTY_SPACE,BRACES_EMPTY_LEAVE};  
  
  /**
   * Switch-case keys share "java.other.case". The nested-statement key after them uses
   * "java.other.blocks".
   */
  String SPACE_BEFORE_COLON            = "java.other.case.spaceBeforeColon";
  String INDENT_SWITCHCASE             = "java.other.case.indentCase";
  String INDENT_CASESTATEMENTS         = "java.other.case.indentBodies";
  String CASE_TO_BLOCKS                = "java.other.case.blocks";
  String LINES_BETWEEN_CASE_BLOCKS     = "java.other.case.betweenCaseBlocks";
  String NESTED_STATEMENT_TO_BLOCK     = "java.other.blocks.convertNestedStatements";

  /**
   * Assert keys share "java.other.assert".
   */
  String ASSERT_WRAP_IN_PARENS         = "java.other.assert.parens";
  String ASSERT_OWNLINE_COLON          = "java.other.assert.colon";
  
  /**
   * These five keys share "java.other.string". The wrap strings further down use
   * "java.other.string.wrap".
   */
  String STRING_WRAP_CONCAT            = "java.other.string.wrapConcat";
  String STRING_WRAP_PLUS              = "java.other.string.wrapPlus";
  String STRING_WRAP_OUTDENT_PLUS      = "java.other.string.outdentPlus";
  String STRING_WORDBREAK              = "java.other.string.wordBreak";
  String STRING_WORDJOIN               = "java.other.string.wordJoin";
  /**
   * The key text ends in "concat" although the constant is named STRING_WRAP, and
   * STRING_WRAP_CONCAT above ends in "wrapConcat".
   */
  String STRING_WRAP                   = "java.other.string.concat";
  String STRING_WRAP_NONE              = "java.other.string.wrap.none";
  String STRING_WRAP_LINE              = "java.other.string.wrap.line";
  String STRING_WRAP_INDENT            = "java.other.string.wrap.indent";
  String STRING_WRAP_STRING            = "java.other.string.wrap.string";
  String STRING_WRAP_PLUSLINE          = "java.other.string.wrap.plusLine";
  String STRING_WRAP_PLUSINDENT        = "java.other.string.wrap.plusIndent";
  String STRING_WRAP_PLUSSTRING        = "java.other.string.wrap.plusString";
  String STRING_WRAP_PLUSPRESTRING     = "java.other.string.wrap.plusPreString";
  /**
   * Seven entries that include every string.wrap string except STRING_WRAP_NONE.
   */
  String[] STRING_WRAP_FORMATS = {STRING_WRAP_LINE, STRING_WRAP_INDENT, STRING_WRAP_STRING,
                                  STRING_WRAP_PLUSLINE, STRING_WRAP_PLUSINDENT, STRING_WRAP_PLUSSTRING, STRING_WRAP_PLUSPRESTRING};

  /**
   * Annotation keys share "java.other.annotation". The three wrap strings add a "wrap" segment.
   */
  String ANNOTATION_SPACE_BEFORE_PAREN = "java.other.annotation.spaceBeforeParen";
  String ANNOTATION_SPACE_INSIDE_PARENS = "java.other.annotation.spaceInsideParens";
  String ANNOTATION_SPACE_EMPTY_PARENS = "java.other.annotation.spaceEmptyParens";
  String ANNOTATION_SPACE_BEFORE_EQUAL = "java.other.annotation.spaceBeforeEqual";
  String ANNOTATION_SPACE_AFTER_EQUAL = "java.other.annotation.spaceAfterEqual";
  String ANNOTATION_PARAMETERS = "java.other.annotation.parameters";
  String ANNOTATION_WRAP_NONE = "java.other.annotation.wrap.none";
  String ANNOTATION_WRAP_PARAMS = "java.other.annotation.wrap.params";
  String ANNOTATION_WRAP_INDENT = "java.other.annotation.wrap.indent";
  String ANNOTATION_OWNLINE_PAREN = "java.other.annotation.parenLine";
  /**
   * Unlike STRING_WRAP_FORMATS, this list includes its "none" entry, first of three.
   */
  String[] ANNOTATION_WRAP_FORMATS = { ANNOTATION_WRAP_NONE, ANNOTATION_WRAP_PARAMS, ANNOTATION_WRAP_INDENT };

  /**
   * Import keys share "java.other.imports".
   */
  String IMPORTS_SORTED = "java.other.imports.sorted";
  String IMPORTS_GROUPED = "java.other.imports.grouped";
  String IMPORTS_STAR3 = "java.other.imports.star3";

  /**
   * Every key string in this interface starts with one of these four prefixes.
   */
  String[] ROOTS = { "java.lines", "java.spaces", "java.braces" , "java.other" };
}
