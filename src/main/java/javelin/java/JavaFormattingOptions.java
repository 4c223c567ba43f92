/*
 * Defines the Java-specific formatting settings on top of the generic option set.
 * createDefaultOptions appends integer, boolean and string-choice entries whose dotted keys fall
 * under java.lines, java.spaces, java.braces and java.other. getSampleText hands back a fixed Java
 * snippet for each of those four groups so their settings can be previewed. The copy constructor
 * backs cloneOptions, which returns a new instance of this same type. Constants such as ROOTS and
 * the format lists used below are not declared in this class.
 */
package javelin.java;

import com.bea.compiler.DiagnosticResourceCache;
import com.bea.compiler.options.BooleanOption;
import com.bea.compiler.options.DefaultOptions;
import com.bea.compiler.options.IOption;
import com.bea.compiler.options.IntegerOption;
import com.bea.compiler.options.StringEnumOption;

import java.util.ArrayList;

/**
 * Java code formatting options
 */
public class JavaFormattingOptions extends DefaultOptions implements IJavaFormattingOptions
{
    /**
     * Constructs a new instance with the specified resource cache to use
     * for providing user-visible text for the options.
     */
    public JavaFormattingOptions( DiagnosticResourceCache resources )
    {
        // Only the resource cache is handed to the base class; this constructor sets up nothing of
        // its own.
        super( resources );
    }

    /**
     * copy ctor for cloneOptions()
     */
    protected JavaFormattingOptions( JavaFormattingOptions orig )
    {
        // Copying is left entirely to the base copy constructor, because this class declares no
        // instance fields, only static sample strings.
        super( orig );
    }

    public String[] getRootKeys()
    {
        // These are the group keys that getSampleText is written to answer; a key added here
        // without a matching branch there would trip its assertion.
        return ROOTS;
    }

    @Override
    protected void createDefaultOptions( ArrayList<IOption> list )
    {
        // The base class fills the list first, so its entries stay ahead of every Java entry
        // appended below.
        super.createDefaultOptions( list );
        // Each blank-line count is created with its key, then 1, then 0 and 99; the four counts
        // share those same three values.
        list.add( new IntegerOption( "java.lines.before.imports", 1, 0, 99 ) );
        list.add( new IntegerOption( "java.lines.before.class", 1, 0, 99 ) );
        list.add( new IntegerOption( "java.lines.before.methodDecl", 1, 0, 99 ) );
        list.add( new IntegerOption( "java.lines.before.nestedClass", 1, 0, 99 ) );
        // The else, while, catch, finally and enum line-break switches start on, while the
        // extends, implements, throws and parameter-list ones start off.
        list.add( new BooleanOption( "java.lines.ownLine.else", true ) );
        list.add( new BooleanOption( "java.lines.ownLine.while", true ) );
        list.add( new BooleanOption( "java.lines.ownLine.catch", true ) );
        list.add( new BooleanOption( "java.lines.ownLine.finally", true ) );
        list.add( new BooleanOption( "java.lines.ownLine.extends", false ) );
        list.add( new BooleanOption( "java.lines.ownLine.implements", false ) );
        list.add( new BooleanOption( "java.lines.ownLine.implemented_classes", false ) );
        list.add( new BooleanOption( "java.lines.ownLine.throws", false ) );
        list.add( new BooleanOption( "java.lines.ownLine.throw_classes", false ) );
        list.add( new BooleanOption( "java.lines.ownLine.enum", true ) );
        list.add( new BooleanOption( "java.lines.ownLine.decl_parameters", false ) );
        list.add( new BooleanOption( "java.lines.ownLine.call_parameters", false ) );
        // Spaces before an opening parenthesis start off for method declarations and calls but on
        // for every keyword construct from if through catch.
        list.add( new BooleanOption( "java.spaces.beforeParen.methodDecl", false ) );
        list.add( new BooleanOption( "java.spaces.beforeParen.methodCall", false ) );
        list.add( new BooleanOption( "java.spaces.beforeParen.if", true ) );
        list.add( new BooleanOption( "java.spaces.beforeParen.while", true ) );
        list.add( new BooleanOption( "java.spaces.beforeParen.for", true ) );
        list.add( new BooleanOption( "java.spaces.beforeParen.switch", true ) );
        list.add( new BooleanOption( "java.spaces.beforeParen.synchronized", true ) );
        list.add( new BooleanOption( "java.spaces.beforeParen.catch", true ) );
        // Every inside-parentheses spacing option starts off, including the one for parenthesised
        // operations.
        list.add( new BooleanOption( "java.spaces.insideParens.methodDecl", false ) );
        list.add( new BooleanOption( "java.spaces.insideParens.methodCall", false ) );
        list.add( new BooleanOption( "java.spaces.insideParens.if", false ) );
        list.add( new BooleanOption( "java.spaces.insideParens.while", false ) );
        list.add( new BooleanOption( "java.spaces.insideParens.for", false ) );
        list.add( new BooleanOption( "java.spaces.insideParens.switch", false ) );
        list.add( new BooleanOption( "java.spaces.insideParens.synchronized", false ) );
        list.add( new BooleanOption( "java.spaces.insideParens.catch", false ) );
        list.add( new BooleanOption( "java.spaces.insideParens.operation", false ) );
        // Every operator category starts with spaces around it, from arithmetic through
        // assignment.
        list.add( new BooleanOption( "java.spaces.aroundOperator.arithmetic", true ) );
        list.add( new BooleanOption( "java.spaces.aroundOperator.bitwise", true ) );
        list.add( new BooleanOption( "java.spaces.aroundOperator.shift", true ) );
        list.add( new BooleanOption( "java.spaces.aroundOperator.logical", true ) );
        list.add( new BooleanOption( "java.spaces.aroundOperator.relational", true ) );
        list.add( new BooleanOption( "java.spaces.aroundOperator.ternary", true ) );
        list.add( new BooleanOption( "java.spaces.aroundOperator.assignment", true ) );
        // Unlike the line counts above, this count passes 2 rather than 99 as its last value.
        list.add( new IntegerOption( "java.other.case.betweenCaseBlocks", 1, 0, 2 ) );
        list.add( new BooleanOption( "java.other.case.spaceBeforeColon", false ) );
        list.add( new BooleanOption( "java.other.case.indentCase", true ) );
        list.add( new BooleanOption( "java.other.case.indentBodies", true ) );
        list.add( new BooleanOption( "java.other.case.blocks", false ) );
        // For-loop spacing covers both the classic semicolon form and the enhanced colon form,
        // which is why before and after variants exist for each separator.
        list.add( new BooleanOption( "java.spaces.for.beforeSemicolon", false ) );
        list.add( new BooleanOption( "java.spaces.for.afterSemicolon", true ) );
        list.add( new BooleanOption( "java.spaces.for.emptySemicolon", true ) );
        list.add( new BooleanOption( "java.spaces.for.beforeColon", true ) );
        list.add( new BooleanOption( "java.spaces.for.afterColon", true ) );
        list.add( new BooleanOption( "java.spaces.param.comma", true ) );
        list.add( new BooleanOption( "java.spaces.param.noParams", false ) );
        list.add( new BooleanOption( "java.spaces.generic.beforeClass", true ) );
        list.add( new BooleanOption( "java.spaces.generic.inside", false ) );
        list.add( new BooleanOption( "java.spaces.generic.afterComma", true ) );
        list.add( new BooleanOption( "java.spaces.cast.after", false ) );
        // Each brace option starts at the key "java.braces.standard" and draws its choices from
        // BRACE_FORMATS, so that key must be one of the choices.
        list.add( new StringEnumOption( "java.braces.class", "java.braces.standard", BRACE_FORMATS ) );
        list.add( new StringEnumOption( "java.braces.enum", "java.braces.standard", BRACE_FORMATS ) );
        list.add( new StringEnumOption( "java.braces.methodDecl", "java.braces.standard", BRACE_FORMATS ) );
        list.add( new StringEnumOption( "java.braces.if", "java.braces.standard", BRACE_FORMATS ) );
        list.add( new StringEnumOption( "java.braces.while", "java.braces.standard", BRACE_FORMATS ) );
        list.add( new StringEnumOption( "java.braces.do", "java.braces.standard", BRACE_FORMATS ) );
        list.add( new StringEnumOption( "java.braces.for", "java.braces.standard", BRACE_FORMATS ) );
        // Switch is the one brace option built from SWITCH_BRACE_FORMATS, so its allowed styles
        // can differ from the other constructs.
        list.add( new StringEnumOption( "java.braces.switch", "java.braces.standard", SWITCH_BRACE_FORMATS ) );
        list.add( new StringEnumOption( "java.braces.case", "java.braces.standard", BRACE_FORMATS ) );
        list.add( new StringEnumOption( "java.braces.synchronized", "java.braces.standard", BRACE_FORMATS ) );
        list.add( new StringEnumOption( "java.braces.try", "java.braces.standard", BRACE_FORMATS ) );
        list.add( new StringEnumOption( "java.braces.catch", "java.braces.standard", BRACE_FORMATS ) );
        list.add( new StringEnumOption( "java.braces.finally", "java.braces.standard", BRACE_FORMATS ) );
        list.add( new StringEnumOption( "java.braces.anonymous", "java.braces.standard", BRACE_FORMATS ) );
        list.add( new BooleanOption( "java.other.blocks.convertNestedStatements", false ) );
        list.add( new BooleanOption( "java.other.assert.colon", false ) );
        list.add( new BooleanOption( "java.other.string.wrapConcat", true ) );
        list.add( new BooleanOption( "java.other.string.wrapPlus", false ) );
        list.add( new BooleanOption( "java.other.string.outdentPlus", false ) );
        list.add( new BooleanOption( "java.other.annotation.spaceBeforeParen", false ) );
        list.add( new BooleanOption( "java.other.annotation.spaceInsideParens", false ) );
        list.add( new BooleanOption( "java.other.annotation.spaceEmptyParens", false ) );
        list.add( new BooleanOption( "java.other.annotation.spaceBeforeEqual", true ) );
        list.add( new BooleanOption( "java.other.annotation.spaceAfterEqual", true ) );
        // Annotation parameter wrapping uses its own choice list, ANNOTATION_WRAP_FORMATS, and its
        // own starting key.
        list.add(
                new StringEnumOption( "java.other.annotation.parameters", "java.other.annotation.wrap.params", ANNOTATION_WRAP_FORMATS ) );
        list.add( new BooleanOption( "java.other.annotation.parenLine", false ) );
        // Imports start out sorted but not grouped.
        list.add( new BooleanOption( "java.other.imports.sorted", true ) );
        list.add( new BooleanOption( "java.other.imports.grouped", false ) );
    }

    @Override
    public String getSampleText( String heirarchicalName )
    {
        // Plain string equality selects the snippet, so only these four exact group keys match; a
        // null argument throws a NullPointerException here before any comparison succeeds.
        if( heirarchicalName.equals( "java.spaces" ) )
        {
            return SPACES_SAMPLE_TEXT;
        }
        else if( heirarchicalName.equals( "java.braces" ) )
        {
            return BRACES_SAMPLE_TEXT;
        }
        else if( heirarchicalName.equals( "java.lines" ) )
        {
            return LINES_SAMPLE_TEXT;
        }
        else if( heirarchicalName.equals( "java.other" ) )
        {
            return OTHER_SAMPLE_TEXT;
        }
        else
        {
            // With assertions enabled an unknown key raises an AssertionError; with them disabled
            // the caller gets null and must cope with it.
            assert false : heirarchicalName + " is not one of the stated roots.";
            return null;
        }
    }

    @Override
    public String getSampleLanguageExtension( String hierarchicalName )
    {
        // The argument is ignored, so every group reports the same extension.
        return "java";
    }

    public JavaFormattingOptions cloneOptions()
    {
        // The return type narrows to this class, so callers get a JavaFormattingOptions without a
        // cast.
        return new JavaFormattingOptions( this );
    }

    /**
     * Each sample is written as one line, with indentation kept as runs of spaces between
     * statements. This one gathers method declarations, casts, a generic class header, every
     * parenthesised keyword, enhanced and classic for loops, and the arithmetic, shift, ternary
     * and logical operators that the spacing options act on.
     */
    final protected static String SPACES_SAMPLE_TEXT = "public class Spaces <C,D>{    void myMethod(int a, Object[] b)    {        synchronized (this)        {            try            {                int n = 0;                for (int i = 1; i < b.length; i++)                {                    n += ((Integer)b[i]).intValue();                    if (n > a && (n < 10 || b[i].equals(b[i - 1])))                        break;                }                for (Object c : b)                    ;                do                {                    System.out.println(n < 0 ? n /= 2 : n >> 2);                }                while (!(a > -a));                switch (a & 0x1)                {                    case 0:                    default:                }            }            catch (Exception e)            {            }        }    }}";
    /**
     * The "\n" after the line comment in the finally block ends that comment; without it, the
     * closing braces that follow on the same line would be swallowed by the comment. The snippet
     * covers every construct that has a brace option, including the enum, the anonymous class and
     * the switch case block.
     */
    final protected static String BRACES_SAMPLE_TEXT = "public abstract class Braces{    enum Flavor    {        VANILLA,        CHOCOLATE,        GARLIC    };    abstract void missing(Flavor f);    void myMethod(boolean b)    {        synchronized (this)        {            try            {                Braces anonymous = new Braces()                    {                        public void missing(Flavor f)                        {                            switch (f)                            {                                default:                                {                                }                            }                        }                    };                for (int i=0; i < 5; i++)                {                    if (i < 2)                    {                        while (b)                        {                            b =!b;                        }                    }                    else if (i < 4)                    {                        do                        {                            b =!b;                        }                        while (b);                    }                    else                        missing( null );                }            }            catch (Exception e)            {                e.printStackTrace();            }            finally            {                // finally block\n            }        }    }}";
    /**
     * This snippet supplies what the line options act on: a package line, imports, an enum, a
     * nested class with extends and implements lists, a throws list, and else, while, catch and
     * finally keywords.
     */
    final protected static String LINES_SAMPLE_TEXT = "package Sample;import java.lang.*;import java.util.*;public abstract class Lines implements Cloneable{    enum MyEnum { APPLE, ORANGE };    public abstract class Nested extends Lines implements Comparable, MessageUI, CharSequence    {        public String message(String title, String body, String[] buttons)                throws IllegalArgumentException, NullPointerException, AssertionError        {            try            {                int i = 0;                do                {                    if (body == null)                    {                        throw new NullPointerException();                    }                    else if (buttons[i] == null)                    {                        throw new IllegalStateException();                    }                    switch (i)                    {                        case 0:                        case 1:                            break;                        default:                            message(title, body, buttons);                    }                }                while (i < buttons.length);                return buttons[0];            }            catch (Exception e)            {                assert (false);            }            finally            {                return null;            }        }    }    static interface MessageUI extends Runnable    {        String message(String title, String body, String[] buttons);    }}";
    /**
     * The imports here are out of alphabetical order and mix several packages, giving the sorting
     * and grouping options something to change. The nested annotation with a string concatenation
     * serves the annotation options, and the brace-less if and else serve the nested-statement
     * option.
     */
    final protected static String OTHER_SAMPLE_TEXT = "import java.util.Stack; import com.bea.weblogic.*; import javax.swing.JComponent; import java.util.ArrayList; import java.util.HashMap;public class Other{    @annotate(param={@nested1(),@nested2(hello=1,str=\"abc\"+\"xyz\")})    int test(int i)    {        if (i < 0)            System.out.println(\"this block uses no braces\");        else            switch (i)            {                case 0:                case 1:                {                    return 1;                }                case 2:                default:                    return 2;            }        assert false : \"i is negative here.\";        return -1;    }}";
}
