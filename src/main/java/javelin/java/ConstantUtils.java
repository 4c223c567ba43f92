/*
 * Computes the compile-time constant value of Java expression nodes, returning null when an
 * expression has none. getConstantValue dispatches on the node type to handlers for literals,
 * casts, unary, binary and ternary expressions and names. Literals are parsed from their source
 * text. The other handlers fetch operand constants and declared types through the JavaLocator,
 * apply Java's numeric promotions, then call the evaluate methods, which dispatch on the
 * constants' type codes and the operator code. Range, underflow, escape and arithmetic problems
 * are reported as diagnostics on the locator, the isFinal helpers decide whether a named variable
 * may contribute a constant, and every method is static with no shared state.
 */
package javelin.java;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.IAstNode;
import com.bea.compiler.ILocator;
import com.bea.compiler.IScope;
import com.bea.languages.java.ast.IBinaryExpression;
import com.bea.languages.java.ast.ICastExpression;
import com.bea.languages.java.ast.IExpression;
import com.bea.languages.java.ast.IFieldDeclaration;
import com.bea.languages.java.ast.IFormalParameter;
import com.bea.languages.java.ast.ILiteral;
import com.bea.languages.java.ast.ILocalVariableDeclaration;
import com.bea.languages.java.ast.IModifiers;
import com.bea.languages.java.ast.IName;
import com.bea.languages.java.ast.INameExpression;
import com.bea.languages.java.ast.ITernaryExpression;
import com.bea.languages.java.ast.IUnaryExpression;

import javelin.java.typesystem.Constant;
import javelin.java.typesystem.IClass;
import javelin.java.typesystem.IConstant;
import javelin.java.typesystem.ITypeInfo;
import javelin.java.typesystem.Name;

/**
 * A collection of methods to help evaluate Java constants.
 *
 * @see IConstant
 */
public class ConstantUtils {

    /**
     * Treats every primitive type, boolean included, and String as a type whose values can be
     * compile-time constants; every other reference type yields false. The handlers below use it
     * to drop expressions and variables whose type can't hold an IConstant.
     */
    public static boolean isConstantType(ITypeInfo type) {
        if (type.isPrimitive()) {
            return true;
        }
        return isStringType(type);
    }

    public static boolean isStringType(ITypeInfo type) {
        // The primitive, error, null and void types are rejected before asking for a name, so only
        // a class type reaches the comparison with Name.STRING.
        if (type.isPrimitive() || type.isErrorType() || type.isNullType() || type.isVoidType()) {
            return false;
        }
        return Name.STRING.equals(type.getName());
    }

    // ******************************************************************
    // ***** Evaluating constant expressions
    // ******************************************************************

    /**
     * Return the constant value of the given expression,
     * or null if there is no constant value.
     */
    public static IConstant getConstantValue(IExpression expr, JavaLocator locator) {
        // Passes negative as false, so a literal reached from here is parsed with only the sign
        // written in its own text.
        return getConstantValue(expr, false, locator);
    }

    /**
     * Casts the node to the AST interface matching its node type and hands it to that handler; any
     * other node type yields null and so counts as not constant. Only the literal handler reads
     * negative; it lets the literal parser fold a leading minus in before its range check.
     */
    public static IConstant getConstantValue(IExpression expr, boolean negative,
                                             JavaLocator locator) {
        switch (expr.getNodeType()) {
            case 0:
                return getConstantValue((ILiteral) expr, negative, locator);
            case 52:
                return getConstantValue((ICastExpression) expr, locator);
            case 55:
                return getConstantValue((IUnaryExpression) expr, locator);
            case 56:
                return getConstantValue((IBinaryExpression) expr, locator);
            case 57:
                return getConstantValue((ITernaryExpression) expr, locator);
            case 58:
                return getConstantValue((INameExpression) expr, locator);
            default:
                return null;
        }
    }

    private static IConstant getConstantValue(ILiteral expr, boolean negative,
                                              JavaLocator locator) {
        // The type code picks the parser for the literal's source text; that text still carries
        // its quotes, suffixes and prefixes, which each parser strips itself.
        switch (expr.getTypeCode()) {
            case 2: // character
                return getCharacterValue(expr.getValue(), expr, locator);
            case 4: // integer
                return getIntegerValue(expr.getValue(), expr, negative, locator);
            case 6: // floating point
                return getFloatingPointValue(expr.getValue(), negative, expr, locator);
            case 11: // string
                return getStringValue(expr.getValue(), expr, locator);
            case 8: // boolean
                // Any text other than exactly true gives false.
                return Constant.create("true".equals(expr.getValue()));
            case 12: // null
                // A null literal has no constant value, so expressions built on null never fold.
                return null;
            default:
                assert false : "bad literal type";
                return null;
        }
    }

    private static IConstant getIntegerValue(String value, IAstNode node, boolean negative,
                                             JavaLocator locator) {
        // The suffix is removed first so the prefix checks and the digit parsers below see only
        // digits, e.g. 0x1FL becomes 0x1F with isLong set.
        boolean isLong = false;
        char lastChar = value.charAt(value.length() - 1);
        if ((lastChar == 'l') || (lastChar == 'L')) {
            value = value.substring(0, value.length() - 1);
            isLong = true;
        }

        int radix = 10;
        char firstChar = value.charAt(0);
        // A lone 0 stays decimal; a leading 0 followed by anything makes the literal octal or,
        // with x or X, hex. For 017 the digits become 17 with radix 8, for 0x1F they become 1F
        // with radix 16.
        if ((firstChar == '0') && (value.length() > 1)) {
            char secondChar = value.charAt(1);
            if ((secondChar == 'x') || (secondChar == 'X')) {
                value = value.substring(2);
                radix = 16;
            } else {
                value = value.substring(1);
                radix = 8;
            }
        }

        try {
            if (isLong) {
                long val;
                if (radix == 10) {
                    // Decimal text gets the sign before parsing so the most negative value fits:
                    // with negative set, 9223372036854775808L parses to Long.MIN_VALUE, while
                    // without it Long.parseLong throws and an overflow is reported.
                    if (negative) {
                        value = "-" + value;
                    }
                    val = Long.parseLong(value, radix);
                } else {
                    if (radix == 8) {
                        // Octal and hex go through parseNumber, which accepts the full unsigned
                        // bit pattern, so 0xFFFFFFFFFFFFFFFFL gives -1; the sign is applied
                        // afterwards by negation.
                        val = parseNumber(value, radix, 64, 3);
                    } else {
                        val = parseNumber(value, radix, 64, 4);
                    }
                    if (negative) {
                        val = -val;
                    }
                }
                return Constant.create(val);
            } else {
                int val;
                if (radix == 10) {
                    // With negative set, 2147483648 becomes -2147483648 and parses to
                    // Integer.MIN_VALUE; without it Integer.parseInt throws and the overflow
                    // diagnostic below is reported.
                    if (negative) {
                        value = "-" + value;
                    }
                    val = Integer.parseInt(value, radix);
                } else {
                    if (radix == 8) {
                        // The long result is narrowed to int, so 0xFFFFFFFF, 4294967295 as a long,
                        // becomes -1; isTooBig has already rejected anything wider than 32 bits.
                        val = (int) parseNumber(value, radix, 32, 3);
                    } else {
                        val = (int) parseNumber(value, radix, 32, 4);
                    }
                    if (negative) {
                        val = -val;
                    }
                }
                return Constant.create(val);
            }
        } catch (NumberFormatException e) {
            // Both the decimal parsers and parseNumber signal out-of-range digits with
            // NumberFormatException; the literal then has no constant and the overflow is reported
            // on its node.
            locator.addDiagnostic(node, isLong ? "java.long.overflow" : "java.int.overflow");
            return null;
        }
    }

    /**
     * Parses digits in the given radix into a long after checking that they fit in maxBits;
     * bitsPerChar is the number of bits one digit carries, which the callers pass as 3 for octal
     * and 4 for hex.
     */
    private static long parseNumber(String value, int radix, int maxBits, int bitsPerChar) {
        // start ends at the first nonzero digit, or at length for an all-zero string, so 000
        // yields an empty digit run and the value 0.
        int start = 0;
        int length = value.length();

        // remove leading 0s
        for (int i = 0; i < length; i++) {
            if (value.charAt(i) != '0') {
                break;
            }
            start = i + 1;
        }

        // too big?
        if (isTooBig(value, start, length, maxBits, bitsPerChar)) {
            throw new NumberFormatException();
        }

        // Digits are accumulated most significant first. In 64-bit parsing the last step may wrap
        // the long, which keeps the exact bit pattern, e.g. sixteen hex F digits end as -1.
        long val = 0;
        for (int i = start; i < length; i++) {
            // toNumber maps 0-9, a-f and A-F to their digit values 0 to 15.
            val = (radix * val) + toNumber(value.charAt(i));
        }
        return val;
    }

    /**
     * Decides from the digit count alone, plus the leading digit when the top digit only partly
     * fits. maxChars rounds maxBits / bitsPerChar up: octal with 32 bits allows 11 digits, and 32
     * % 3 = 2 bits remain for the leading one, so it must be below 1 << 2 = 4; 37777777777 passes
     * and 40000000000 is too big. For hex, 32 % 4 and 64 % 4 are 0, so 8 or 16 digits always fit.
     */
    private static boolean isTooBig(String value, int start, int length,
                                    int maxBits, int bitsPerChar) {
        int size = length - start;
        int maxChars = (maxBits + bitsPerChar - 1) / bitsPerChar;
        if (size > maxChars) {
            return true;
        }
        if (size < maxChars) {
            return false;
        }
        int lastBits = maxBits % bitsPerChar;
        if (lastBits == 0) {
            return false;
        }
        // For 64-bit octal, 22 digits are allowed and 64 % 3 = 1, so the leading digit must be
        // below 2; since leading zeros were stripped, it must be exactly 1.
        long num = toNumber(value.charAt(start));
        return (num >= (1 << lastBits));
    }

    /**
     * Both cases of a-f map to 10-15, e.g. 'c' gives 10 + 2 = 12.
     */
    private static long toNumber(char ch) {
        switch (ch) {
            case '0': case '1': case '2': case '3': case '4':
            case '5': case '6': case '7': case '8': case '9':
                return ch - '0';
            case 'a': case 'b': case 'c': case 'd': case 'e': case 'f':
                return (10 + ch) - 'a';
            case 'A': case 'B': case 'C': case 'D': case 'E': case 'F':
                return (10 + ch) - 'A';
            default:
                assert false : "bad char '" + ch + "'";
                return 0;
        }
    }

    private static IConstant getFloatingPointValue(String value, boolean negative,
                                                   IAstNode node, JavaLocator locator) {
        // A literal without a suffix, and one ending in d or D, is a double; only f or F makes it
        // a float.
        boolean isDouble = true;
        char lastChar = value.charAt(value.length() - 1);
        if ((lastChar == 'd') || (lastChar == 'D')) {
            value = value.substring(0, value.length() - 1);
        } else if ((lastChar == 'f') || (lastChar == 'F')) {
            value = value.substring(0, value.length() - 1);
            isDouble = false;
        }
        // The sign is prepended so the parsed value and the diagnostics below see the negated
        // number.
        if (negative) {
            value = "-" + value;
        }
        try {
            if (isDouble) {
                // Double.valueOf rounds to the nearest double: text too large in magnitude becomes
                // infinity and nonzero text too small becomes 0. Both are reported, but the
                // constant is still created. isZero tells a literal written as zero, which is
                // fine, from one that underflowed, e.g. 1e-400.
                double val = Double.valueOf(value);
                if (Double.isInfinite(val)) {
                    locator.addDiagnostic(node, "java.double.infinite");
                } else if (val == 0 && !isZero(value)) {
                    locator.addDiagnostic(node, "java.double.zero");
                }
                return Constant.create(val);
            } else {
                // The same checks for float, whose range is narrower: 1e39f becomes infinity and
                // 1e-50f becomes 0.
                float val = Float.valueOf(value);
                if (Float.isInfinite(val)) {
                    locator.addDiagnostic(node, "java.float.infinite");
                } else if (val == 0 && !isZero(value)) {
                    locator.addDiagnostic(node, "java.float.zero");
                }
                return Constant.create(val);
            }
        } catch (NumberFormatException e) {
            // Text the parser rejects is reported as overflow and folds to a double zero constant
            // rather than null.
            locator.addDiagnostic(node, isDouble ? "java.double.overflow" : "java.float.overflow");
            return Constant.create(0.0);
        }
    }

    /**
     * Returns true when every character of the mantissa (after a 0x prefix, before the exponent)
     * is 0 or '.'. So "0.00e7" and "0x0p9" count as zero, and "0.01e-400" and "0x1p-2000" do not.
     */
    private static boolean isZero(String value) {
        // Scans the mantissa only; stops at the first character that is no dot or (hex) digit
        if (value.startsWith("-")) {
            // The sign added by getFloatingPointValue is dropped so the hex test below looks at
            // the character after the leading digit.
            value = value.substring(1);
        }
        boolean hex = value.length() > 1 && (value.charAt(1) == 'x' || value.charAt(1) == 'X');
        for (int i = hex ? 2 : 0; i < value.length(); i++) {
            switch (value.charAt(i)) {
                case '.': case '0': // ignore cases
                    break;
                case '1': case '2': case '3': case '4': case '5':
                case '6': case '7': case '8': case '9':
                    return false;
                default:
                    // Any other character ends the scan. In decimal text it is the exponent
                    // marker, so everything before it was zero and the result is true. In hex text
                    // a digit a-f means a nonzero mantissa, giving false, while p ends the
                    // mantissa, giving true.
                    return !hex || Character.digit(value.charAt(i), 16) < 0;
            }
        }
        return true;
    }

    private static IConstant getCharacterValue(String value, IAstNode expr, JavaLocator locator) {
        // start skips an opening quote. end stays 0 unless the text closes with a quote, and with
        // end 0 handleEscapes returns an empty string, so the literal yields null.
        int start = 0;
        int end = 0;
        if (value.charAt(0) == '\'') {
            start = 1;
        }
        if (value.charAt(value.length() - 1) == '\'') {
            end = value.length() - 1;
        }

        // Handle escapes ...
        value = handleEscapes(value, start, end, expr, locator);
        if (value.length() == 0) {
            return null;
        }
        // Only the first decoded character becomes the constant; any further decoded characters
        // are ignored.
        return Constant.create(value.charAt(0));
    }

    private static IConstant getStringValue(String value, IAstNode node, JavaLocator locator) {
        // As for characters, the quotes are stripped; text without a closing quote decodes to the
        // empty string constant.
        int start = 0;
        int end = 0;
        if (value.charAt(0) == '"') {
            start = 1;
        }
        if (value.charAt(value.length() - 1) == '"') {
            end = value.length() - 1;
        }

        return Constant.create(handleEscapes(value, start, end, node, locator));
    }

    /**
     * Decodes the characters from start up to end, exclusive. A backslash followed by another
     * character in range consumes both; a backslash in the last position is copied as is. An
     * unknown escape letter is reported and replaced by the character 0, so decoding continues
     * past it.
     */
    private static String handleEscapes(String value, int start, int end, IAstNode node,
                                        JavaLocator locator) {
        StringBuilder val = new StringBuilder();
        for (int i = start; i < end; i++) {
            char ch = value.charAt(i);
            if (ch == '\\' && i + 1 < end) {
                ch = value.charAt(i + 1);
                i++;
                switch (ch) {
                    case 'b':  ch = '\b'; break;
                    case 'f':  ch = '\f'; break;
                    case 't':  ch = '\t'; break;
                    case 'n':  ch = '\n'; break;
                    case 'r':  ch = '\r'; break;
                    case '"':  ch = '\"'; break;
                    case '\'': ch = '\''; break;
                    case '\\': ch = '\\'; break;

                    case '0': case '1': case '2': case '3':
                    case '4': case '5': case '6': case '7':
                        // Octal escape: up to three digits if the first is 0-3, otherwise two
                        int chVal = ch - '0';
                        // With first digit 1, the escape \101 reads three digits: 1*64 + 0*8 + 1 =
                        // 65. The escape \477 stops after 47 = 39 and leaves the final 7 to be
                        // copied as a plain character. Three digits starting with 0-3 stay at or
                        // below 255.
                        boolean small = (chVal <= 3);
                        if (i + 1 < end) {
                            ch = value.charAt(i + 1);
                            if (('0' <= ch) && (ch <= '7')) {
                                chVal = (chVal << 3) | (ch - '0');
                                i++;
                                if (small && (i + 1 < end)) {
                                    ch = value.charAt(i + 1);
                                    if (('0' <= ch) && (ch <= '7')) {
                                        chVal = (chVal << 3) | (ch - '0');
                                        i++;
                                    }
                                }
                            }
                        }
                        ch = (char) chVal;
                        break;

                    default:
                        locator.addDiagnostic(node, "java.escape.illegal");
                        ch = 0;
                        break;
                }
            }
            val.append(ch);
        }
        return val.toString();
    }

    private static IConstant getConstantValue(ICastExpression expr, JavaLocator locator) {
        // As in every non-literal handler here, the operand's constant comes from the locator
        // rather than a direct recursive call. Types come from the entities the locator declares
        // for the nodes, resolved with JavaScope.resolveToPhase. A cast to a type that can't hold
        // a constant yields null.
        IConstant c = locator.getConstant(expr.getExpression());
        ITypeInfo data = JavaScope.resolveToPhase((ITypeInfo) locator.getDeclaredEntity(expr), 2);
        IClass targetType = (IClass) data;
        if (c == null || !isConstantType(targetType)) {
            return null;
        }
        ITypeInfo sdata = JavaScope.resolveToPhase(
                (ITypeInfo) locator.getDeclaredEntity(expr.getExpression()), 2);
        IClass srcType = (IClass) sdata;
        // A String to String cast keeps the constant object as it is; every other combination
        // converts through cast with the target's type code.
        if (isStringType(srcType) && isStringType(targetType)) {
            return c;
        }
        return c.cast(targetType.getTypeCode());
    }

    private static IConstant getConstantValue(IUnaryExpression expr, JavaLocator locator) {
        // A non-constant operand, or a result type that can't hold a constant, ends folding with
        // null.
        IConstant c = locator.getConstant(expr.getOperand());
        if (c == null) {
            return null;
        }

        ITypeInfo data = JavaScope.resolveToPhase((ITypeInfo) locator.getDeclaredEntity(expr), 2);
        IClass exprType = (IClass) data;
        if (!isConstantType(exprType)) {
            return null;
        }

        // Plus, minus and bitwise not first get unary numeric promotion, which turns a char
        // operand into an int so it reaches evaluateInteger; evaluate itself returns null for
        // char. Logical not works on boolean and needs no promotion. Every other opcode is not
        // folded.
        switch (expr.getOpcode()) {
            case 26: // unary plus
            case 27: // unary minus
            case 36: // bitwise not
                c = promote(c, exprType);
                break;

            case 35: // logical not
                break;

            default:
                return null;
        }
        return evaluate(expr.getOpcode(), c);
    }

    private static IConstant getConstantValue(IBinaryExpression expr, JavaLocator locator) {
        // Check operands

        IExpression operand0 = expr.getFirst();
        // Both operands must be constant, so for && and || the right side must be constant even
        // when the left side alone decides the result.
        IConstant const0 = locator.getConstant(operand0);
        if (const0 == null) {
            return null;
        }

        IExpression operand1 = expr.getSecond();
        IConstant const1 = locator.getConstant(operand1);
        if (const1 == null) {
            return null;
        }

        // Check expression

        ITypeInfo data = JavaScope.resolveToPhase((ITypeInfo) locator.getDeclaredEntity(expr), 2);
        IClass exprType = (IClass) data;
        if (!isConstantType(exprType)) {
            return null;
        }

        // Type handling

        data = JavaScope.resolveToPhase((ITypeInfo) locator.getDeclaredEntity(operand0), 2);
        IClass type0 = (IClass) data;
        data = JavaScope.resolveToPhase((ITypeInfo) locator.getDeclaredEntity(operand1), 2);
        IClass type1 = (IClass) data;

        IConstant[] c;
        // Opcodes 14-22 and 27-30 (bitwise, comparison, subtraction, multiplication, division and
        // remainder, as evaluateInteger shows) get binary numeric promotion, so both operands
        // reach evaluate with one type code, e.g. int and long both become long. Shifts promote
        // each side alone, leaving mixes such as long << int that evaluate handles separately. ||
        // and && need no promotion.
        switch (expr.getOpcode()) {
            case 12: // ||
            case 13: // &&
                // Always Boolean
                break;

            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 27:
            case 28:
            case 29:
            case 30:
                c = promote(const0, type0, const1, type1);
                const0 = c[0];
                const1 = c[1];
                break;

            case 23: // <<
            case 24: // >>
            case 25: // >>>
                const0 = promote(const0, type0);
                const1 = promote(const1, type1);
                break;

            case 26: // + (numeric or string concatenation)
                // If either side is a String, both are converted with convertToString so evaluate
                // sees two string type codes and reaches evaluateString; only otherwise is +
                // numeric addition.
                if (isStringType(type0) || isStringType(type1)) {
                    const0 = const0.convertToString();
                    const1 = const1.convertToString();
                } else {
                    c = promote(const0, type0, const1, type1);
                    const0 = c[0];
                    const1 = c[1];
                }
                break;

            default:
                return null;
        }

        try {
            // Integer or long division or remainder by zero throws ArithmeticException from the
            // Java operator itself. That is reported as a warning carrying the exception message,
            // and the expression is treated as not constant.
            return evaluate(expr.getOpcode(), const0, const1);
        } catch (ArithmeticException e) {
            locator.addDiagnostic(expr, "java.constant.eval-error", Diagnostic.Severity.WARNING,
                    new Object[] { e.getMessage() });
            return null;
        }
    }

    private static IConstant getConstantValue(ITernaryExpression expr, JavaLocator locator) {
        // Check operands

        IExpression operand0 = expr.getFirst();
        // All three operands must be constant, including the branch that is not taken.
        IConstant const0 = locator.getConstant(operand0);
        if (const0 == null) {
            return null;
        }

        IExpression operand1 = expr.getSecond();
        IConstant const1 = locator.getConstant(operand1);
        if (const1 == null) {
            return null;
        }

        IExpression operand2 = expr.getThird();
        IConstant const2 = locator.getConstant(operand2);
        if (const2 == null) {
            return null;
        }

        // Check expression

        ITypeInfo data = JavaScope.resolveToPhase((ITypeInfo) locator.getDeclaredEntity(expr), 2);
        IClass exprType = (IClass) data;
        if (!isConstantType(exprType)) {
            return null;
        }

        // Promotion

        data = JavaScope.resolveToPhase((ITypeInfo) locator.getDeclaredEntity(operand0), 2);
        IClass type0 = (IClass) data;
        data = JavaScope.resolveToPhase((ITypeInfo) locator.getDeclaredEntity(operand1), 2);
        IClass type1 = (IClass) data;
        data = JavaScope.resolveToPhase((ITypeInfo) locator.getDeclaredEntity(operand2), 2);
        IClass type2 = (IClass) data;

        switch (expr.getOpcode()) {
            case 37: // ?:
                // The condition must have exactly the boolean type. Each branch whose type differs
                // from the expression's type is cast to it; e.g. with an expression type of long,
                // the int branch of true ? 1 : 2L is cast to long.
                if (type0 != IClass.Types.BOOLEAN) {
                    return null;
                }
                if (type1 != exprType) {
                    const1 = const1.cast(exprType.getTypeCode());
                }
                if (type2 != exprType) {
                    const2 = const2.cast(exprType.getTypeCode());
                }
                break;

            default:
                return null;
        }

        final IConstant cond = const0;
        final IConstant lhs = const1;
        final IConstant rhs = const2;

        return evaluate(expr.getOpcode(), cond, lhs, rhs);
    }

    // ******************************************************************
    // ***** Final
    // ******************************************************************

    public static boolean isFinal(IScope.IVariable var) {
        // Fields answer from their field object; any other variable is judged from the AST node at
        // its location.
        if (var.isField()) {
            return var.getField().isFinal();
        } else {
            return isFinal(var.getLocation());
        }
    }

    /**
     * Node types 21, 12 and 10 are handled as local variable declarations, formal parameters and
     * field declarations, per the casts, and a node without modifiers counts as not final. Any
     * other node type throws IllegalStateException, so callers must pass the declaring node of a
     * variable.
     */
    public static boolean isFinal(IAstNode node) {
        if (node.getNodeType() == 21) {
            ILocalVariableDeclaration decl = (ILocalVariableDeclaration) node;
            IModifiers mods = decl.getModifiers();
            return (mods == null ? false : mods.isFinal());
        } else if (node.getNodeType() == 12) {
            IFormalParameter param = (IFormalParameter) node;
            IModifiers mods = param.getModifiers();
            return (mods == null ? false : mods.isFinal());
        } else if (node.getNodeType() == 10) {
            IFieldDeclaration fd = (IFieldDeclaration) node;
            IModifiers mods = fd.getModifiers();
            return (mods == null ? false : mods.isFinal());
        } else {
            throw new IllegalStateException("Unknown variable type: " + node.getNodeType());
        }
    }

    private static IConstant getConstantValue(IScope.IVariable var, JavaLocator locator) {
        // A field carries its own constant, while a local variable's constant is the one the
        // locator holds for its declaration node.
        if (var.isField()) {
            return var.getField().getConstant();
        } else {
            return locator.getConstant(var.getLocation());
        }
    }

    private static IConstant getConstantValue(INameExpression expr, JavaLocator locator) {
        ILocator.INameInfo ninfo = locator.getNameInfo(expr.getName());
        // Only name info of type 3 is handled, and its payload is cast to a variable; every other
        // kind of name yields null.
        if (ninfo != null && ninfo.getType() == 3) {
            IScope.IVariable var = (IScope.IVariable) ninfo.get();

            // final
            if (!isFinal(var)) {
                return null;
            }

            // A qualifier, if any, must resolve to name info type 2
            IName name = expr.getName();
            if (name.getNext() != null) {
                ILocator.INameInfo qninfo = locator.getNameInfo(name.getNext());
                if (qninfo == null || qninfo.getType() != 2) {
                    return null;
                }
            }

            // Only final variables of primitive or String type reach the lookup, so a final
            // variable of any other type is never folded, even when initialized.
            if (!isConstantType(var.getType())) {
                return null;
            } else {
                return getConstantValue(var, locator);
            }
        }
        return null;
    }

    // ******************************************************************
    // ***** Promotion
    // ******************************************************************

    // UnaryOperatorExpression

    private static IConstant promote(IConstant c, IClass type) {
        // Types that can't become numeric pass through unchanged, as does a type already equal to
        // its promoted type, so an int constant is returned as is.
        if (!TypeUtils.isConvertibleToNumericType(type)) {
            return c;
        }
        // Apply UnaryNumericPromotion to the operand.
        IClass targetType = ConversionUtils.getUnaryExprResultType(type);
        if (targetType.equals(type)) {
            return c;
        } else {
            return c.cast(targetType.getTypeCode());
        }
    }

    // BinaryOperatorExpression

    private static IConstant[] promote(IConstant const0, IClass type0, IConstant const1,
                                       IClass type1) {
        // The array holds the possibly cast operands. If either type is not numeric, both come
        // back untouched, which leaves boolean and String comparisons to evaluate. Otherwise only
        // an operand whose type differs from the common result type is cast: for int and double,
        // the int constant is cast to double.
        IConstant[] c = new IConstant[] { const0, const1 };
        if (!TypeUtils.isConvertibleToNumericType(type0)) {
            return c;
        }
        if (!TypeUtils.isConvertibleToNumericType(type1)) {
            return c;
        }
        // Apply BinaryNumericPromotion to both operands.
        IClass targetType = ConversionUtils.getBinaryExprResultType(type0, type1);
        if (!targetType.equals(type0)) {
            c[0] = c[0].cast(targetType.getTypeCode());
        }
        if (!targetType.equals(type1)) {
            c[1] = c[1].cast(targetType.getTypeCode());
        }
        return c;
    }

    // ******************************************************************
    // ***** Evaluation
    // ******************************************************************

    public static IConstant evaluate(int opcode, IConstant operand) {
        // Dispatches on the constant's type code. Code 2 (char), code 8 (String) and any other
        // code return null, so callers must promote char operands first.
        switch (operand.getTypeCode()) {
            case 0: // boolean
                return evaluateBoolean(opcode, (Constant.Boolean) operand);
            case 2: // char
                return null;
            case 4: // int
                return evaluateInteger(opcode, (Constant.Integer) operand);
            case 5: // long
                return evaluateLong(opcode, (Constant.Long) operand);
            case 6: // float
                return evaluateFloat(opcode, (Constant.Float) operand);
            case 7: // double
                return evaluateDouble(opcode, (Constant.Double) operand);
            case 8: // String
                return null;
        }
        return null;
    }

    public static IConstant evaluate(int opcode, IConstant operand0, IConstant operand1) {
        // Operands with equal type codes go to the per-type evaluator, though char again yields
        // null. Differing codes are only handled for the shift case, where one side is long and
        // the other int.
        if (operand0.getTypeCode() == operand1.getTypeCode()) {
            switch (operand0.getTypeCode()) {
                case 0:
                    return evaluateBoolean(opcode, (Constant.Boolean) operand0,
                            (Constant.Boolean) operand1);
                case 2:
                    return null;
                case 4:
                    return evaluateInteger(opcode, (Constant.Integer) operand0,
                            (Constant.Integer) operand1);
                case 5:
                    return evaluateLong(opcode, (Constant.Long) operand0, (Constant.Long) operand1);
                case 6:
                    return evaluateFloat(opcode, (Constant.Float) operand0,
                            (Constant.Float) operand1);
                case 7:
                    return evaluateDouble(opcode, (Constant.Double) operand0,
                            (Constant.Double) operand1);
                case 8:
                    return evaluateString(opcode, (Constant.String) operand0,
                            (Constant.String) operand1);
            }
        } else {
            // Shift operators: only unary numeric promotion is applied,
            // so the operands may have different types
            if ((operand0.getTypeCode() == 5) && (operand1.getTypeCode() == 4)) {
                long longValue = ((Constant.Long) operand0).getLongValue();
                int intValue = ((Constant.Integer) operand1).getIntValue();
                // Java uses only the low 6 bits of a long shift distance, so 1L << 65 gives 2.
                switch (opcode) {
                    case 23:
                        return Constant.create(longValue << intValue);
                    case 24:
                        return Constant.create(longValue >> intValue);
                    case 25:
                        return Constant.create(longValue >>> intValue);
                    default:
                        return null;
                }
            }
            if ((operand0.getTypeCode() == 4) && (operand1.getTypeCode() == 5)) {
                int intValue = ((Constant.Integer) operand0).getIntValue();
                long longValue = ((Constant.Long) operand1).getLongValue();
                // The long distance is narrowed to int, and an int shift uses only its low 5 bits,
                // so 1 << 33L gives 2.
                switch (opcode) {
                    case 23:
                        return Constant.create(intValue << (int) longValue);
                    case 24:
                        return Constant.create(intValue >> (int) longValue);
                    case 25:
                        return Constant.create(intValue >>> (int) longValue);
                    default:
                        return null;
                }
            }
        }
        return null;
    }

    public static IConstant evaluate(int opcode, IConstant operand0, IConstant operand1,
                                     IConstant operand2) {
        // Returns one of the given constant objects itself, not a new one; a non-boolean condition
        // or any other opcode yields null.
        if (opcode == 37) {
            if (operand0.getTypeCode() == 0) {
                final boolean cond = ((Constant.Boolean) operand0).getBooleanValue();
                return cond ? operand1 : operand2;
            }
        }
        return null;
    }

    // ******************************************************************
    // ***** UnaryOperatorExpression
    // ******************************************************************

    public static IConstant evaluateInteger(int opcode, Constant.Integer operand) {
        // Negation wraps in two's complement: -Integer.MIN_VALUE is Integer.MIN_VALUE. Opcodes
        // other than plus, minus and bitwise not give null.
        final int value = operand.getIntValue();
        switch (opcode) {
            case 26:
                return Constant.create(value);
            case 27:
                return Constant.create(-value);
            case 36:
                return Constant.create(~value);
        }
        return null;
    }

    public static IConstant evaluateLong(int opcode, Constant.Long operand) {
        // The same as the int case with 64-bit wraparound, e.g. ~0L gives -1.
        final long value = operand.getLongValue();
        switch (opcode) {
            case 26:
                return Constant.create(value);
            case 27:
                return Constant.create(-value);
            case 36:
                return Constant.create(~value);
        }
        return null;
    }

    public static IConstant evaluateFloat(int opcode, Constant.Float operand) {
        // Bitwise not has no case here, so it gives null for float. Negating 0.0f gives -0.0f.
        final float value = operand.getFloatValue();
        switch (opcode) {
            case 26:
                return Constant.create(value);
            case 27:
                return Constant.create(-value);
        }
        return null;
    }

    public static IConstant evaluateDouble(int opcode, Constant.Double operand) {
        final double value = operand.getDoubleValue();
        switch (opcode) {
            case 26:
                return Constant.create(value);
            case 27:
                return Constant.create(-value);
        }
        return null;
    }

    public static IConstant evaluateBoolean(int opcode, Constant.Boolean operand) {
        // Only logical not is defined on a single boolean.
        final boolean value = operand.getBooleanValue();
        switch (opcode) {
            case 35:
                return Constant.create(!value);
        }
        return null;
    }

    // ******************************************************************
    // ***** BinaryOperatorExpression
    // ******************************************************************

    public static IConstant evaluateInteger(int opcode, Constant.Integer operand0,
                                            Constant.Integer operand1) {
        // Arithmetic wraps silently with no diagnostic, e.g. Integer.MAX_VALUE + 1 gives
        // Integer.MIN_VALUE. Only / and % by zero throw, which the binary expression handler
        // catches. Shift distances use the low 5 bits of int1.
        final int int0 = operand0.getIntValue();
        final int int1 = operand1.getIntValue();
        switch (opcode) {
            case 14:
                return Constant.create(int0 | int1);
            case 15:
                return Constant.create(int0 ^ int1);
            case 16:
                return Constant.create(int0 & int1);
            case 17:
                return Constant.create(int0 == int1);
            case 18:
                return Constant.create(int0 != int1);
            case 19:
                return Constant.create(int0 < int1);
            case 21:
                return Constant.create(int0 <= int1);
            case 20:
                return Constant.create(int0 > int1);
            case 22:
                return Constant.create(int0 >= int1);
            case 23:
                return Constant.create(int0 << int1);
            case 24:
                return Constant.create(int0 >> int1);
            case 25:
                return Constant.create(int0 >>> int1);
            case 27:
                return Constant.create(int0 - int1);
            case 26:
                return Constant.create(int0 + int1);
            case 28:
                return Constant.create(int0 * int1);
            case 29:
                return Constant.create(int0 / int1);
            case 30:
                return Constant.create(int0 % int1);
        }
        return null;
    }

    public static IConstant evaluateLong(int opcode, Constant.Long operand0,
                                         Constant.Long operand1) {
        // The same operators on 64 bits. The shift distance is narrowed to int first and its low 6
        // bits are used, so 1L << 64 gives 1.
        final long long0 = operand0.getLongValue();
        final long long1 = operand1.getLongValue();
        switch (opcode) {
            case 14:
                return Constant.create(long0 | long1);
            case 15:
                return Constant.create(long0 ^ long1);
            case 16:
                return Constant.create(long0 & long1);
            case 17:
                return Constant.create(long0 == long1);
            case 18:
                return Constant.create(long0 != long1);
            case 19:
                return Constant.create(long0 < long1);
            case 21:
                return Constant.create(long0 <= long1);
            case 20:
                return Constant.create(long0 > long1);
            case 22:
                return Constant.create(long0 >= long1);
            case 23:
                return Constant.create(long0 << (int) long1);
            case 24:
                return Constant.create(long0 >> (int) long1);
            case 25:
                return Constant.create(long0 >>> (int) long1);
            case 27:
                return Constant.create(long0 - long1);
            case 26:
                return Constant.create(long0 + long1);
            case 28:
                return Constant.create(long0 * long1);
            case 29:
                return Constant.create(long0 / long1);
            case 30:
                return Constant.create(long0 % long1);
        }
        return null;
    }

    public static IConstant evaluateFloat(int opcode, Constant.Float operand0,
                                          Constant.Float operand1) {
        // Floats have no bitwise or shift cases. Division by zero doesn't throw: 1f / 0f is
        // infinity and 0f / 0f is NaN, and any comparison with NaN except != is false.
        final float float0 = operand0.getFloatValue();
        final float float1 = operand1.getFloatValue();
        switch (opcode) {
            case 17:
                return Constant.create(float0 == float1);
            case 18:
                return Constant.create(float0 != float1);
            case 19:
                return Constant.create(float0 < float1);
            case 21:
                return Constant.create(float0 <= float1);
            case 20:
                return Constant.create(float0 > float1);
            case 22:
                return Constant.create(float0 >= float1);
            case 27:
                return Constant.create(float0 - float1);
            case 26:
                return Constant.create(float0 + float1);
            case 28:
                return Constant.create(float0 * float1);
            case 29:
                return Constant.create(float0 / float1);
            case 30:
                return Constant.create(float0 % float1);
        }
        return null;
    }

    public static IConstant evaluateDouble(int opcode, Constant.Double operand0,
                                           Constant.Double operand1) {
        // Doubles follow the same IEEE rules as floats, e.g. 0.1 + 0.2 == 0.3 folds to false.
        final double d0 = operand0.getDoubleValue();
        final double d1 = operand1.getDoubleValue();
        switch (opcode) {
            case 17:
                return Constant.create(d0 == d1);
            case 18:
                return Constant.create(d0 != d1);
            case 19:
                return Constant.create(d0 < d1);
            case 21:
                return Constant.create(d0 <= d1);
            case 20:
                return Constant.create(d0 > d1);
            case 22:
                return Constant.create(d0 >= d1);
            case 27:
                return Constant.create(d0 - d1);
            case 26:
                return Constant.create(d0 + d1);
            case 28:
                return Constant.create(d0 * d1);
            case 29:
                return Constant.create(d0 / d1);
            case 30:
                return Constant.create(d0 % d1);
        }
        return null;
    }

    public static IConstant evaluateBoolean(int opcode, Constant.Boolean operand0,
                                            Constant.Boolean operand1) {
        // Both operands are already known, so || and && give the same results as | and &; only the
        // opcode differs.
        final boolean bool0 = operand0.getBooleanValue();
        final boolean bool1 = operand1.getBooleanValue();
        switch (opcode) {
            case 12:
                return Constant.create(bool0 || bool1);
            case 13:
                return Constant.create(bool0 && bool1);
            case 14:
                return Constant.create(bool0 | bool1);
            case 15:
                return Constant.create(bool0 ^ bool1);
            case 16:
                return Constant.create(bool0 & bool1);
            case 17:
                return Constant.create(bool0 == bool1);
            case 18:
                return Constant.create(bool0 != bool1);
        }
        return null;
    }

    public static IConstant evaluateString(int opcode, Constant.String operand0,
                                           Constant.String operand1) {
        // == and != compare string contents with equals, not identity. + produces a
        // StringConcatConstant over the two operand constants rather than joining the strings
        // here.
        final String string0 = operand0.getStringValue();
        final String string1 = operand1.getStringValue();
        switch (opcode) {
            case 17:
                return Constant.create(string0.equals(string1));
            case 18:
                return Constant.create(!string0.equals(string1));
            case 26:
                return new Constant.StringConcatConstant(operand0, operand1);
        }
        return null;
    }
}
