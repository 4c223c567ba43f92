package javelin.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.IAst;
import com.bea.compiler.ITextBuffer;
import com.bea.compiler.IToken;
import com.bea.compiler.ITokenStream;
import com.bea.languages.ITransducer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javelin.Javelin;
import javelin.java.ast.ClassDeclaration;
import javelin.java.ast.ClassOrInterfaceType;
import javelin.java.ast.CompilationUnit;
import javelin.java.ast.FieldDeclaration;
import javelin.java.ast.JavaParser;
import javelin.java.ast.LabeledStatement;
import javelin.text.LineInfo;
import javelin.text.StringTextBuffer;
import javelin.text.TransformedBuffer;
import javelin.tokens.TokenStream;
import javelin.tokens.TokenStreamBuilder;

import org.junit.BeforeClass;
import org.junit.Test;

public class JavaLexerTest {

    private static Javelin javelin;

    @BeforeClass
    public static void createJavelin() {
        javelin = new Javelin(true, false, false);
    }

    private static List<IToken> tokens(ITokenStream ts) {
        List<IToken> list = new ArrayList<IToken>();
        for (Iterator it = ts.getIterator(0, false); it.hasNext(); )
            list.add((IToken) it.next());
        return list;
    }

    /** "type:lexeme" of each token, separated by blanks. */
    private static String describe(List<IToken> tokens) {
        StringBuilder sb = new StringBuilder();
        for (IToken t : tokens)
            sb.append(sb.length() == 0 ? "" : " ").append(t.getType()).append(':').append(t.getLexeme());
        return sb.toString();
    }

    /** "id@start-end" of each diagnostic, separated by blanks. */
    private static String describeDiagnostics(ITokenStream ts) {
        StringBuilder sb = new StringBuilder();
        for (Diagnostic d : ts.getDiagnosticList().get(false))
            sb.append(sb.length() == 0 ? "" : " ").append(d.getId()).append('@')
              .append(d.getStartingOffset()).append('-').append(d.getEndingOffset());
        return sb.toString();
    }

    /**
     * Keywords, operators (longest match, ">>>=" and ">>>" whole), literals and comments come out
     * with their types and source text, back to back, whitespace included and no EOF token.
     */
    @Test
    public void lexesKeywordsOperatorsLiteralsAndComments() {
        String src = "x>>>=y>>>2;a>>b>=c; int[]v={0x1Fl,07,.5e-3f,1.,0x1p3,'\\'','\"'};"
            + "s=\"a\\\"b\";f(int...a)@A true null goto // end\n/* c */";
        ITokenStream ts = new JavaLexer(javelin, src).lex();
        List<IToken> tokens = tokens(ts);

        assertEquals("12:x 90:>>>= 12:y 69:>>> 94:2 14:; 12:a 68:>> 12:b 73:>= 12:c 14:; 105:  "
            + "5:int 10:[ 11:] 12:v 19:= 17:{ 94:0x1Fl 16:, 94:07 16:, 95:.5e-3f 16:, 95:1. 16:, "
            + "95:0x1p3 16:, 97:'\\'' 16:, 97:'\"' 18:} 14:; "
            + "12:s 19:= 98:\"a\\\"b\" 14:; 12:f 20:( 5:int 110:... 12:a 21:) 108:@ 12:A 105:  "
            + "96:true 105:  99:null 105:  102:goto 105:  106:// end 105:\n 107:/* c */",
            describe(tokens));

        int offset = 0;
        for (IToken t : tokens) {
            assertEquals(offset, t.getStartingOffset());
            assertEquals(t.getLexeme(), ts.getText(t));
            offset = t.getEndingOffset();
        }
        assertEquals(src.length(), ts.getSize());
        assertTrue(((TokenStream) ts).isReadOnly());
        assertEquals("", describeDiagnostics(ts));
        // the stream hands out its stored tokens
        assertSame(tokens.get(3), ts.getTokenAtOffset(7, false));
        assertSame(tokens.get(3), ts.getIterator(6, false).next());
        assertTrue(JavaLexer.isKeyword(tokens.get(13)));
        assertFalse(JavaLexer.isKeyword(tokens.get(tokens.size() - 9)));   // true
        assertEquals("extends", JavaLexer.toName(36));
    }

    /**
     * A javadoc comment is one token whose nested stream holds the javadoc tokens of the text
     * between its delimiters, at absolute offsets; "/**&#47;" is an ordinary comment.
     */
    @Test
    public void javadocCommentCarriesNestedTokens() {
        String src = "int i;\n/** Sum.\n @param a x */ /**/";
        ITokenStream ts = new JavaLexer(javelin, src).lex();
        List<IToken> tokens = tokens(ts);
        IToken doc = tokens.get(5);
        assertEquals(103, doc.getType());
        assertEquals(7, doc.getStartingOffset());
        assertEquals("/** Sum.\n @param a x */", doc.getLexeme());
        assertEquals(107, tokens.get(7).getType());

        ITokenStream nested = ts.getNestedLanguageTokens(doc);
        assertSame(nested, ts.getNestedLanguageTokens(doc));
        assertEquals("javadoc", nested.getLanguage().getName());
        assertEquals(10, nested.getStartingOffset());
        assertEquals("14:null 16:Sum.\n 14:null 3:@param 14:null 17:a 15: x ",
            describe(tokens(nested)));
        IToken param = tokens(nested).get(3);
        assertEquals(src.indexOf("@param"), param.getStartingOffset());
        assertEquals("@param", nested.getText(param));
        assertEquals(src.indexOf("*/"), nested.getStartingOffset() + nested.getSize());
    }

    /**
     * Illegal characters and malformed numbers become ERROR tokens; unterminated literals and
     * comments keep their types. Each is reported on the stream's diagnostic list.
     */
    @Test
    public void reportsLexicalErrors() {
        String src = "a # 09 0x \"x\n'' 'ab' 'c\n/* d";
        ITokenStream ts = new JavaLexer(javelin, src).lex();

        assertEquals("12:a 105:  1:# 105:  1:09 105:  1:0x 105:  98:\"x 105:\n 97:'' 105:  97:'ab' "
            + "105:  97:'c 105:\n 107:/* d", describe(tokens(ts)));
        assertEquals("java.lexer.illegal-character@2-3 java.lexer.malformed-number@4-6 "
            + "java.lexer.malformed-number@7-9 java.lexer.unterminated-string@10-12 "
            + "java.lexer.empty-character@13-15 java.lexer.unterminated-character@16-20 "
            + "java.lexer.unterminated-character@21-23 java.lexer.unterminated-comment@24-26",
            describeDiagnostics(ts));
    }

    /**
     * Unicode escapes are translated before lexing: lexemes hold the translated text, sizes and
     * offsets the source text. A backslash preceded by a backslash starts no escape.
     */
    @Test
    public void translatesUnicodeEscapes() {
        String src = "\\u0069nt x\\u003d\"\\\\u0041\";\\u00g";
        ITokenStream ts = new JavaLexer(javelin, src).lex();
        List<IToken> tokens = tokens(ts);

        assertEquals("5:int 105:  12:x 19:= 98:\"\\\\u0041\" 14:; 1:\\ 12:u00g", describe(tokens));
        assertEquals(8, tokens.get(0).getSize());
        assertEquals(10, tokens.get(3).getStartingOffset());
        assertEquals(6, tokens.get(3).getSize());
        assertEquals(16, tokens.get(4).getStartingOffset());
        assertEquals("java.lexer.invalid-unicode-escape@26-30", describeDiagnostics(ts));
    }

    /**
     * The parser builds an AST from the lexer's stream, splitting ">>" where generics close. A
     * labeled statement lists its label before the statement, as in the source.
     */
    @Test
    public void parserBuildsAstFromStream() {
        IAst ast = new JavaParser(javelin,
            "package p; /** Doc. */ class A<T> { java.util.List<java.util.List<T>> l;"
            + " int f(int... a) { return a[0] >>> 1; } }").parse();
        assertNotNull(ast.getRoot());
        assertFalse(ast.getDiagnosticList(true).hasSeverity(Diagnostic.Severity.ERROR));

        LabeledStatement labeled = (LabeledStatement) new JavaParser(javelin, "l: for (;;) break l;")
            .parseStatement().getRoot();
        assertEquals(Arrays.asList(labeled.getLabelNode(), labeled.getStatement()), labeled.getChildren());
    }

    /** "id" of each diagnostic of the AST, separated by blanks. */
    private static String diagnosticIds(IAst ast) {
        StringBuilder sb = new StringBuilder();
        for (Diagnostic d : ast.getDiagnosticList(true).get(false))
            sb.append(sb.length() == 0 ? "" : " ").append(d.getId());
        return sb.toString();
    }

    /**
     * A ">>" that closes a type argument also closes the list around it; a < b >> 1 is a
     * comparison. Class literals of basic and array types as statements and {,} initializers
     * parse cleanly.
     */
    @Test
    public void parserReadsGenericsAnnotationsAndInitializers() {
        IAst ast = new JavaParser(javelin, "package p;"
            + " class A<K extends Map<String, List<String>>, V> { Map<Map<String, List<String>>, V> m;"
            + " @SuppressWarnings({,}) int[] a = {,};"
            + " void f(int lo, int hi) { boolean b = (lo < hi >> 1) & (lo < hi >>> 1);"
            + " int.class.getName(); int[].class.getName(); String[].class.getName(); } }")
            .parse();
        assertEquals("", diagnosticIds(ast));
        CompilationUnit unit = (CompilationUnit) ast.getRoot();
        ClassDeclaration a = unit.getClasses().get(0);
        assertEquals(2, a.getTypeParameters().size());
        FieldDeclaration m = (FieldDeclaration) a.getBodyDeclarations().get(0);
        assertEquals(2, ((ClassOrInterfaceType) m.getType()).getName().getTypeArguments().size());
    }

    /**
     * Forms that javac refuses are reported: a wildcard as a supertype's or a created class's type
     * argument, a strictfp field, parenthesized expression statements, annotations on a statement
     * that declares nothing and a variable-arity catch parameter. A type name takes no trailing
     * tokens.
     */
    @Test
    public void parserReportsRefusedForms() {
        IAst ast = new JavaParser(javelin, "class A extends java.util.ArrayList<?> { strictfp double d;"
            + " void f(int x) { (x = 5); @Deprecated x = 5; Object o = new java.util.ArrayList<?>();"
            + " try { } catch (RuntimeException... e) { } } }").parse();
        assertEquals("java.syntax.wildcard.not-allowed java.field.modifiers.illegal java.statement.expression "
            + "java.annotations.invalid-target java.syntax.wildcard.not-allowed java.syntax",
            diagnosticIds(ast));

        ast = new JavaParser(javelin, "java.lang.String junk").parseTypeName();
        assertNull(ast.getRoot());
        assertEquals("java.syntax", diagnosticIds(ast));
    }

    /**
     * Java in a nested region whose transducer replaced "&lt;" by "<" is lexed from the
     * transformed text and mapped back: the "<" token covers the entity in the source.
     */
    @Test
    public void nestedRegionTokensMapBackToSource() {
        ITransducer lt = new ITransducer() {
            public Entity findNextEntity(ITextBuffer src, int from) {
                int at = src.getText().indexOf("&lt;", from);
                if (at < 0)
                    return null;
                Entity e = new Entity();
                e.startingOffset = at;
                e.size = 4;
                e.value = "<";
                return e;
            }
        };
        ITextBuffer outer = new StringTextBuffer("<x>a&lt;b</x>");
        TransformedBuffer tb = TransformedBuffer.createTransformedBuffer(outer, 3, 3, 9,
            new ITransducer[] { lt });
        JavaLanguage java = (JavaLanguage) javelin.getLanguage("java");
        ITokenStream ts = java.tokenize(new TokenStreamBuilder(
            new TokenStream(java, tb, 3, new LineInfo(outer), 3)));

        List<IToken> tokens = tokens(ts);
        assertEquals("12:a 70:< 12:b", describe(tokens));
        assertEquals(3, ts.getStartingOffset());
        assertEquals(4, tokens.get(1).getStartingOffset());
        assertEquals(4, tokens.get(1).getSize());
        assertEquals(8, tokens.get(2).getStartingOffset());
    }
}
