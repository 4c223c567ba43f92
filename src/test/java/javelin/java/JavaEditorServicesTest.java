/*
 * Tests drive a compiler's editor services on one Java file, covering token classes, completion,
 * identifier lookup, uses and implementors, call contexts, breakable lines, outline building and
 * outline-driven edits. Each test first calls check or code, which writes the text to p/A.java,
 * compiles it against rt.jar, loads it as the open editor buffer and checks it. That call sets
 * _client, _cpl, _file and _text, which at, apply and the helpers read, so they work only after
 * it. Node plays the editor's outline tree: StructureHelper fills it through the builder callbacks
 * and takes nodes back to compute edits, which apply splices into _text.
 */
package javelin.java;

import static org.junit.Assert.*;

import com.bea.compiler.IApplication;
import com.bea.compiler.IAst;
import com.bea.compiler.IAstNode;
import com.bea.compiler.ICPL;
import com.bea.compiler.IJavelin;
import com.bea.compiler.ILanguage;
import com.bea.compiler.ILocator;
import com.bea.compiler.ISourceFile;
import com.bea.compiler.IToken;
import com.bea.compiler.ITokenStream;
import com.bea.compiler.client.ClientUtils;
import com.bea.compiler.client.CodeHelper;
import com.bea.compiler.client.IAuthorNode;
import com.bea.compiler.client.IStructureBuilder;
import com.bea.compiler.client.IStructureNode;
import com.bea.compiler.client.StructureHelper;
import com.bea.languages.DebuggerLineInfo;
import com.bea.languages.java.IJavaLanguage;
import com.bea.wlw.filesystem.IFile;
import com.bea.wlw.lang.JavaConstants;
import com.bea.wlw.lang.JavaDocConstants;
import com.bea.wlw.lang.StructureCode;
import com.sun.mirror.declaration.ConstructorDeclaration;
import com.sun.mirror.declaration.FieldDeclaration;
import com.sun.mirror.declaration.MethodDeclaration;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javelin.TestJdk;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import workshop.util.filesystem.FS;

/**
 * Editor services on a checked Java file, reached as an editor reaches them: ClientUtils,
 * getCodeHelper and getStructureHelper.
 */
public class JavaEditorServicesTest
{
    /**
     * JUnit gives each test a fresh folder, and check creates "src" inside it, so check can run
     * only once per test because newFolder throws when the folder already exists.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set only by check; close tests it for null so a test that fails before check does not also
     * fail in teardown.
     */
    private ClientUtils.I _client;
    private ICPL _cpl;
    private ISourceFile _file;
    /**
     * Holds the exact buffer text, so offsets found by at() and offsets the helpers return count
     * the same characters.
     */
    private String _text;

    /** Compiles the one file p/A.java holding text in a CPL over rt.jar, opens it and checks it. */
    private ILocator check(String text) throws Exception
    {
        File dir = tmp.newFolder("src");
        File f = new File(dir, "p/A.java");
        f.getParentFile().mkdirs();
        // The file on disk and the buffer loaded below carry the same text, so the compiled and
        // the checked views agree.
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        _text = text;
        IJavelin javelin = ClientUtils.createJavelin();
        IApplication app = javelin.createApplication("editor");
        _cpl = app.createCPL("editor");
        // The only binary path is the JDK's java.base jar, so completions and lookups on JDK types
        // come from there.
        _cpl.initializeBinaryPaths(Collections.singletonList(FS.getIFile(new File(TestJdk.RT_JAR))));
        _cpl.setSourcePaths(new IFile[] { FS.getIFile(dir) });
        _cpl.addSourceFiles(Collections.singleton(FS.getIFile(f)));
        _client = ClientUtils.get(app);
        // Compile the CPL and synchronize with the client before asking it for the source file
        // object.
        _client.compile(_cpl, null);
        _client.synchronize();
        _file = _client.getSourceFile(FS.getIFile(f), _cpl);
        // Loading from the text makes the file behave as an open editor buffer rather than being
        // read from disk.
        _file.load(new StringReader(text)); // opened in the editor
        // The returned locator is what code() hands to getCodeHelper, tying the helper to this
        // check.
        return _client.checkSourceFile(_file, null);
    }

    private CodeHelper code(String text) throws Exception
    {
        ILocator loc = check(text);
        return _client.getCodeHelper(loc, _cpl);
    }

    /**
     * Returns the first index of s in the buffer; the assert fails with s as its message when s is
     * missing, so a mistyped probe fails at once instead of passing -1 on. For "package p;\n",
     * at("p;") is 8.
     */
    private int at(String s)
    {
        int i = _text.indexOf(s);
        assertTrue(s, i >= 0);
        return i;
    }

    @After
    public void close()
    {
        // Frees the client after each test, whether or not the test got past check.
        if (_client != null)
            _client.closeAndWait();
    }

    @Test
    public void tokenClassesNestedJavaDocAndTriggers() throws Exception
    {
        check("package p;\n/** @author x {@link java.util.List} */\nclass A { int f = 1; // c\n String s = \"a\"; }\n");
        ILanguage java = _cpl.getApplication().getJavelin().getLanguage(_file.getIFile(), _cpl);
        assertTrue(Arrays.asList(java.getTokenClasses()).contains("java.whitespace"));
        assertEquals(ILanguage.LanguageType.BOTH, java.getLanguageType());
        ITokenStream ts = _file.getTokenStream();
        // Pairs of probe text and expected token class: the loop steps by two, finds the token at
        // the probe's first character, and reports the class name as the assert message.
        String[] expected = { "class", "java.keyword", "A {", "java.identifier", "=", "java.operator", "1;", "java.number",
                              "// c", "java.comment", "\"a\"", "java.string-literal" };
        for (int i = 0; i < expected.length; i += 2)
            assertEquals(expected[i], expected[i + 1], java.getTokenClass(ts.getTokenAtOffset(at(expected[i]), false)));
        // The doc comment is one java token whose nested token stream carries javadoc classes,
        // looked up with the same buffer offsets.
        IToken doc = ts.getTokenAtOffset(at("/**"), false);
        ILanguage javadoc = java.getNestedLanguage(doc);
        IToken author = ts.getNestedLanguageTokens(doc).getTokenAtOffset(at("@author"), false);
        assertEquals("javadoc.predefinedTag", javadoc.getTokenClass(author));
        assertEquals("javadoc.linkTarget", javadoc.getTokenClass(ts.getNestedLanguageTokens(doc).getTokenAtOffset(at("util.List"), false)));
        assertEquals(ILanguage.LanguageType.NESTED_ONLY, javadoc.getLanguageType());
        // '.' starts java completion but '@' does not; only the nested javadoc language takes '@'.
        assertTrue(java.isPossibleCompletionChar('.') && !java.isPossibleCompletionChar('@'));
        assertTrue(javadoc.isPossibleCompletionChar('@'));
    }

    private static String formats(CodeHelper.ICompletionList list)
    {
        // Each item's format() string, joined by List.toString, serves both as the text searched
        // and as the failure message.
        List<String> names = new ArrayList<String>();
        for (CodeHelper.CompletionInfo c : list.getCompletionList())
            names.add(c.format());
        return names.toString();
    }

    @Test
    public void completion() throws Exception
    {
        CodeHelper h = code("package p;\nclass A {\n  int field;\n  /** @au\n   * @param lo */\n  void m(String local) {\n"
                            + "    local.;\n    int x = lo;\n  }\n}\n");
        // The offset is just past the dot of "local.", so String members are expected.
        CodeHelper.ICompletionList members = h.getCompletionsWithWrappers(at("local.") + 6, '.');
        assertTrue(formats(members), formats(members).contains("int length ()"));
        // Offset just past the typed "lo"; the returned range must run from the 'l' to here, the
        // span a chosen item replaces.
        int typed = at("lo;") + 2;
        CodeHelper.ICompletionList scope = h.getCompletionsWithWrappers(typed, 'o');
        String all = formats(scope);
        assertTrue(all, all.contains("local") && all.contains("field") && all.contains("m (") && all.contains("String"));
        assertEquals(at("lo;"), scope.getCompletionRange().start);
        assertEquals(typed, scope.getCompletionRange().end);
        // Just past "@au" in the doc comment; the range starts after the '@', so only the tag name
        // is replaced.
        int tag = at("@au") + 3;
        assertTrue(h.getCompletions(tag, 'u').toString(), h.getCompletions(tag, 'u').contains("author"));
        CodeHelper.CompletionInfo author = h.getCompletionsWithWrappers(tag, 'u').getCompletionList().get(0);
        assertEquals("author", author.format());
        assertEquals(CodeHelper.InfoType.OTHER, author.getInfoType());
        assertEquals(at("@au") + 1, h.getCompletionRange(tag).start);
        // After "@param " nothing is typed yet, so the range is empty (start equals end) and the
        // first item is the method's parameter.
        int param = at("@param ") + 7;
        CodeHelper.ICompletionList params = h.getCompletionsWithWrappers(param, ' ');
        CodeHelper.VariableInfo local = (CodeHelper.VariableInfo) params.getCompletionList().get(0);
        assertTrue(local.format(), local.format().contains("local") && local.isParameterOrVariable());
        assertEquals(CodeHelper.InfoType.VARIABLE, local.getInfoType());
        assertEquals(param, params.getCompletionRange().start);
        assertEquals(param, params.getCompletionRange().end);
    }

    /** Completions as the compiler sees the code: scope, access and one id per item. */
    @Test
    public void completionOffersWhatCompiles() throws Exception
    {
        CodeHelper h = code("package p;\nclass A extends ClassLoader {\n  void m(boolean b) {\n"
                            + "    if (b) { int second = 2; System.out.println(sec); int secret = 3; }\n    Object c = Cha;\n"
                            + "    Object s = \"abc\".;\n    Object o = super.;\n    Object l = ClassLoader.;\n  }\n}\n");
        // Just past "sec": second is declared before the use and secret after it, so only second
        // is in scope.
        String sec = formats(h.getCompletionsWithWrappers(at("sec)") + 3, 'c'));
        assertTrue(sec, sec.contains("int second") && !sec.contains("secret"));
        String cha = formats(h.getCompletionsWithWrappers(at("Cha;") + 3, 'a'));
        // The public Character is offered but the non-public java.lang.CharacterData is not.
        assertTrue(cha, cha.contains("java.lang.Character,") && !cha.contains("CharacterData"));
        CodeHelper.ICompletionList literal = h.getCompletionsWithWrappers(at("\"abc\".") + 6, '.');
        assertTrue(formats(literal), formats(literal).contains("int length ()") && formats(literal).contains("valueOf (int"));
        Set<String> ids = new HashSet<String>();
        // HashSet.add returns false on a repeat, so any two items sharing an ID fail here with
        // that ID as the message.
        for (CodeHelper.CompletionInfo c : literal.getCompletionList())
            assertTrue(c.getID(), ids.add(c.getID()));
        String sup = formats(h.getCompletionsWithWrappers(at("super.") + 6, '.'));
        // Because A extends ClassLoader, "super." must offer Object's protected clone and
        // finalize.
        assertTrue(sup, sup.contains("clone ()") && sup.contains("finalize ()"));
        // Twelve characters reach past "ClassLoader.", where a type name offers static members
        // such as registerAsParallelCapable but not instance methods such as getParent.
        String type = formats(h.getCompletionsWithWrappers(at("ClassLoader.;") + 12, '.'));
        assertTrue(type, type.contains("registerAsParallelCapable ()") && !type.contains("getParent"));
    }

    @Test
    public void symbolAtOffsetAndItsDeclaration() throws Exception
    {
        CodeHelper h = code("package p;\nclass A {\n  int count;\n  void m(int k) { count = k; }\n  Object s = new String(\"a\");\n  Object c = new int[0].clone();\n  <E> void g(E e) {}\n}\n");
        // One character into the use in "count = k", which must resolve to the field's declaration
        // at "count;".
        CodeHelper.IdentifierInfo info = h.getIdentifierInfo(at("count =") + 1);
        assertEquals(CodeHelper.InfoType.FIELD, info.getInfoType());
        assertEquals("count", info.getReferenceName());
        assertEquals("field", info.getReferenceCategory());
        assertEquals(at("count;"), info.getOffset());
        assertTrue(info.isDefinite() && info.isInCurrentFile() && info.hasExactlyOneMatch());
        assertEquals(at("count;"), h.getMirrorStartingOffset((FieldDeclaration) info.getIDObject()));
        // The first "k;" is the use in "count = k;", and its declaration is the parameter at "k)".
        CodeHelper.IdentifierInfo param = h.getIdentifierInfo(at("k;"));
        assertEquals(CodeHelper.InfoType.VARIABLE, param.getInfoType());
        assertEquals(at("k)"), param.getOffset());
        // Inside the String of new String("a"), which resolves to the JDK's String(String)
        // constructor, checked through its first parameter's type below.
        CodeHelper.IdentifierInfo jdk = h.getIdentifierInfo(at("String(") + 1);
        assertEquals("constructor", jdk.getReferenceCategory());
        assertEquals("String", jdk.getReferenceName());
        assertEquals(CodeHelper.InfoType.METHOD, h.getIdentifierInfo(at("clone")).getInfoType());
        // A type parameter's declaration resolves to itself.
        assertEquals(at("E>"), h.getIdentifierInfo(at("E>")).getOffset());
        ConstructorDeclaration ctor = (ConstructorDeclaration) jdk.getIDObject();
        assertEquals("java.lang.String", ctor.getParameters().iterator().next().getType().toString());
    }

    @Test
    public void usesAndImplementors() throws Exception
    {
        CodeHelper h = code("package p;\nclass Z implements Comparable<Z> { public int compareTo(Z z) { return 0; } }\n"
                            + "interface I { void run(); }\nclass A implements I {\n  int n;\n  public void run() { n = n + 1; }\n}\n"
                            + "class B<T extends I> implements I { public void run() {} static <U extends Comparable<? super U>> void s() {} }\n"
                            + "class C extends A { }\nclass D extends A { public void run() {} int twice(int k) { int j = k; return j + k; } }\n");
        CodeHelper.UseInfo uses = h.getUses(h.getIdentifierInfo(at("n;")));
        // In "n = n" the second n sits four characters past the first.
        int use = at("n = n");
        assertEquals(new HashSet<Integer>(Arrays.asList(at("n;"), use, use + 4)), starts(uses));
        assertEquals(at("n;"), ((StructureHelper.Range) uses.getRanges().get(uses.getDeclarationIndex())).start);
        // asked at a use, the uses of a parameter hold its declaration
        uses = h.getUses(h.getIdentifierInfo(at("k;")));
        // In twice, at("k)") is the parameter, "k;" the use in j = k and "k; }" the use in j + k.
        assertEquals(new HashSet<Integer>(Arrays.asList(at("k)"), at("k;"), at("k; }"))), starts(uses));
        assertEquals(at("k)"), ((StructureHelper.Range) uses.getRanges().get(uses.getDeclarationIndex())).start);
        CodeHelper.UseInfo impls = h.getImplementors(h.getIdentifierInfo(at("I {")));
        assertEquals(new HashSet<Integer>(Arrays.asList(at("I {"), at("A implements"), at("B<"), at("C "), at("D "))), starts(impls));
        assertEquals(at("I {"), ((StructureHelper.Range) impls.getRanges().get(impls.getDeclarationIndex())).start);
        // Comparable<? is the bound in B; its only implementor here is Z.
        assertEquals(Collections.singleton(at("Z ")), starts(h.getImplementors(h.getIdentifierInfo(at("Comparable<?")))));
        // each implementation once (C inherits A's), the declaration marked
        int run = at("run();");
        impls = h.getImplementors(h.getIdentifierInfo(run));
        assertEquals(new HashSet<Integer>(Arrays.asList(run, at("run() { n"), at("run() {}"), at("run() {} int"))), starts(impls));
        assertEquals(4, impls.getRanges().size());
        assertEquals(run, ((StructureHelper.Range) impls.getRanges().get(impls.getDeclarationIndex())).start);
    }

    private static Set<Integer> starts(CodeHelper.UseInfo uses)
    {
        // Gathered into a set so ranges compare by start offset whatever order the helper returns
        // them in.
        Set<Integer> starts = new HashSet<Integer>();
        for (Object r : uses.getRanges())
            starts.add(((StructureHelper.Range) r).start);
        return starts;
    }

    @Test
    public void parameterHintsInsideACall() throws Exception
    {
        CodeHelper h = code("package p;\nclass A {\n  void m(int a, String b) {}\n  void m(int a) {}\n"
                            + "  void t() { m(1, \"x\"); new java.util.ArrayList<String>(9); }\n"
                            + "  void many(String s, Object... o) {}\n  void take(byte b) {}\n"
                            + "  void u() { many(\"x\", 1, 2); String.format(\"%d %d\", 3, 4); take(5); }\n}\n");
        // The first "x" is the second argument of m(1, "x"), so the index is 1; both overloads
        // match by name and only the two-argument one matches by arguments.
        List contexts = h.getEnclosingContext(at("\"x\""));
        CodeHelper.InvocationContext c = (CodeHelper.InvocationContext) contexts.get(0);
        assertTrue(c.isMethod() && !c.isConstructor());
        assertEquals("m", c.getName());
        assertEquals(1, c.getArgIndex());
        assertEquals("A", c.getDefiningType().getSimpleName());
        assertEquals(2, c.getTargetsByName().size());
        assertEquals(1, c.getTargetsByNameAndArgs().size());
        assertEquals("ArrayList", ((CodeHelper.InvocationContext) h.getEnclosingContext(at("9)")).get(0)).getName());
        // varargs take any number of trailing arguments; an argument gets no constant narrowing
        String[] calls = { "2)", "4)", "5)" };
        int[] targets = { 1, 1, 0 };
        for (int i = 0; i < calls.length; i++)
            assertEquals(calls[i], targets[i], ((CodeHelper.InvocationContext) h.getEnclosingContext(at(calls[i])).get(0))
                         .getTargetsByNameAndArgPrefix().size());
    }

    @Test
    public void breakableLines() throws Exception
    {
        CodeHelper h = code("package p;\nclass A { class B {\n  int m(int k) {\n    int j = k + 1;\n\n    return j;\n  }\n}}\n");
        DebuggerLineInfo lines = (DebuggerLineInfo) h.getExtraInfo(2, new Object[] { at("return") });
        assertEquals("[4, 6]", Arrays.toString(lines.getLineNumbers()));
        DebuggerLineInfo approx = (DebuggerLineInfo) _client.getStructureHelper(_file).getExtraInfo(1, new Object[] { 3 });
        assertEquals("[4, 6]", Arrays.toString(approx.getLineNumbers()));
    }

    /** An outline node as an editor keeps it: built by the helper, and handed back to it for edits. */
    static class Node implements IStructureNode, IAuthorNode, IStructureBuilder
    {
        final StructureCode code;
        final IAstNode cookie;
        final Map<StructureCode, Object> props = new HashMap<StructureCode, Object>();
        final List<Node> kids = new ArrayList<Node>();

        /**
         * codesAndValues alternate StructureCode keys and their values, so the array must have an
         * even length.
         */
        Node(StructureCode code, IAstNode cookie, Object... codesAndValues)
        {
            this.code = code;
            this.cookie = cookie;
            for (int i = 0; i < codesAndValues.length; i += 2)
                props.put((StructureCode) codesAndValues[i], codesAndValues[i + 1]);
        }

        /**
         * The helper builds the outline by calling these three methods on the root node it is
         * given.
         */
        public IStructureNode createNode(StructureCode typeCode, IAstNode cookie) { return new Node(typeCode, cookie); }
        public void setProperty(IStructureNode node, StructureCode code, Object value) { ((Node) node).props.put(code, value); }
        public void addChild(IStructureNode parent, IStructureNode child) { ((Node) parent).kids.add((Node) child); }
        public StructureCode getTypeCode() { return code; }
        public IAstNode getCookie() { return cookie; }
        public Map getPropertySourceValues() { return props; }
        /**
         * Nodes carry only source values; compiler values are always null.
         */
        public Map getPropertyCompilerValues() { return null; }
        public Object getPropertySourceValue(StructureCode code) { return props.get(code); }
        public Object getPropertyCompilerValue(StructureCode code) { return null; }
        public List getChildren() { return kids; }

        /** code NAME:TYPE [children] */
        public String toString()
        {
            String c = code.toString();
            // Keeps the text after the last dot of the code's string, so nodes print as UNIT,
            // CLASS, METHOD and so on.
            StringBuilder b = new StringBuilder(c.substring(c.lastIndexOf('.') + 1));
            // Javadoc tag nodes have no NAME, so their TAG_NAME, such as @param, is printed
            // instead.
            Object name = props.containsKey(JavaConstants.NAME) ? props.get(JavaConstants.NAME) : props.get(JavaDocConstants.TAG_NAME);
            if (name != null)
                b.append(' ').append(name);
            if (props.get(JavaConstants.TYPE) != null)
                b.append(':').append(props.get(JavaConstants.TYPE));
            if (!kids.isEmpty())
                b.append(' ').append(kids);
            return b.toString();
        }
    }

    @Test
    public void outline() throws Exception
    {
        CodeHelper h = code("package p;\nimport java.util.List;\nclass A {\n  /** Adds.\n   * @param k the k\n   */\n"
                            + "  int add(int k) { return k; }\n  List<String> names;\n}\nenum Color { RED, GREEN; int x; }\n");
        StructureHelper sh = _client.getStructureHelper(_file);
        // The empty root only serves as the builder; the returned node is the UNIT.
        Node unit = (Node) sh.createStructure(new Node(null, null));
        assertEquals("UNIT [PACKAGE p, IMPORT java.util.List, CLASS A [METHOD add:int [JAVA_DOC_COMMENT "
                     + "[JAVA_DOC_TEXT, JAVA_DOC_TAG @param [JAVA_DOC_TEXT]], PARAM k:int], FIELD names:List<String>], "
                     + "ENUM_CLASS Color [ENUM_MEMBER RED, ENUM_MEMBER GREEN, FIELD x:int]]",
                     unit.toString());
        // Kids of UNIT are PACKAGE, IMPORT, CLASS A, ENUM_CLASS Color, so index 2 is A and its
        // first kid is add.
        Node add = unit.kids.get(2).kids.get(0);
        // add's range starts at its return type, leaving the doc comment out, and ends just before
        // the newline preceding the field.
        assertEquals(at("int add"), sh.getRangeInSource(add)[0].start);
        assertEquals(at("\n  List"), sh.getRangeInSource(add)[0].end);
        assertEquals(at("add("), sh.getRangeInSource(add, JavaConstants.NAME)[0].start);
        assertEquals("List<String>", sh.getSourceValue(unit.kids.get(2).kids.get(1), JavaConstants.TYPE));
        assertEquals(Boolean.TRUE, sh.getExtraInfo(0, new Object[] { "java.util.List" }));
        assertEquals("add", ((MethodDeclaration) h.getMirrorEntity(add)).getSimpleName());
        Node doc = add.kids.get(0);
        // The text node keeps its trailing newline.
        assertEquals("Adds.\n", doc.kids.get(0).props.get(JavaDocConstants.VALUE));
        assertEquals("k", doc.kids.get(1).props.get(JavaDocConstants.NAME));
        assertEquals(at("@param"), sh.getRangeInSource(doc.kids.get(1))[0].start);

        // on the command line without doc checks a comment has no tree, and the outline passes it over
        IAst cmd = ((IJavaLanguage) ClientUtils.createCommandLineJavelin(true).getJavaLanguage())
            .parse("package p;\n/** Class doc. */\npublic class A { /** f doc */ int f; }\n");
        assertEquals("UNIT [PACKAGE p, CLASS A [FIELD f:int]]", new JavaStructureHelper(cmd).createStructure(new Node(null, null)).toString());
    }

    private String apply(StructureHelper.EditInfo e)
    {
        // Replaces _deleteSize characters at _offset with _insertText. Every edit applies to the
        // unchanged _text, so each assertion sees one edit alone; offset 10, size 3 and "xy" keep
        // characters 0 to 9, add "xy" and resume at 13.
        return _text.substring(0, e._offset) + e._insertText + _text.substring(e._offset + e._deleteSize);
    }

    @Test
    public void structuralEdits() throws Exception
    {
        check("package p;\nclass A {\n  /** Adds.\n   * @param k the k\n   * @return k\n   */\n"
              + "  int add(int k) { return k; }\n  int old;\n}\n");
        StructureHelper sh = _client.getStructureHelper(_file);
        Node unit = (Node) sh.createStructure(new Node(null, null));
        // With no imports, UNIT's second kid is class A, whose kids are add and old.
        Node a = unit.kids.get(1), add = a.kids.get(0), old = a.kids.get(1);
        Node field = new Node(JavaConstants.FIELD, null, JavaConstants.NAME, "count", JavaConstants.TYPE, "long",
                              JavaConstants.ACCESS, "private");
        // The expected text has the new field on its own line right after the class's opening
        // brace, ahead of add's doc comment, with the given indent.
        assertEquals(_text.replace("{\n  /**", "{\n  private long count;\n  /**"), apply(sh.addChild(a, field, 1, "  ")));
        assertEquals(_text.replace("  int old;\n", ""), apply(sh.removeChild(old)));
        assertEquals(_text.replace("int old;", "int renamed;"), apply(sh.replaceProperty(old, JavaConstants.NAME, "renamed")));
        Node method = new Node(JavaConstants.METHOD, null, JavaConstants.NAME, "sum", JavaConstants.TYPE, "long",
                               JavaConstants.ACCESS, "public");
        method.kids.add(new Node(JavaConstants.PARAM, null, JavaConstants.NAME, "k", JavaConstants.TYPE, "long"));
        // Only the header is rewritten from the new node's access, type, name and parameter; the
        // doc comment and body stay.
        assertEquals(_text.replace("int add(int k)", "public long sum(long k)"), apply(sh.replaceNode(add, method)));
        // The @param tag is the doc node's second kid, and removing it removes its whole line.
        assertEquals(_text.replace("   * @param k the k\n", ""), apply(sh.removeChild(add.kids.get(0).kids.get(1))));
    }

    /** A constructor's header is replaced and its access changed in place, as a method's is. */
    @Test
    public void constructorEdits() throws Exception
    {
        check("package p;\nclass A {\n  public A(int k) { }\n}\n");
        StructureHelper sh = _client.getStructureHelper(_file);
        Node unit = (Node) sh.createStructure(new Node(null, null));
        Node ctor = unit.kids.get(1).kids.get(0);
        Node repl = new Node(JavaConstants.CONSTRUCTOR, null, JavaConstants.NAME, "A", JavaConstants.ACCESS, "protected");
        repl.kids.add(new Node(JavaConstants.PARAM, null, JavaConstants.NAME, "s", JavaConstants.TYPE, "String"));
        assertEquals(_text.replace("public A(int k)", "protected A(String s)"), apply(sh.replaceNode(ctor, repl)));
        // Changing ACCESS replaces the existing modifier rather than adding another.
        assertFalse(apply(sh.replaceProperty(ctor, JavaConstants.ACCESS, "private")).contains("public"));
    }

    /** Each anonymous class appears once in the outline, under the member whose code creates it. */
    @Test
    public void nestedAnonymousClasses() throws Exception
    {
        check("package p;\nclass A {\n  void m() {\n    new Object() { void n() { new Runnable() { public void run() {} }; } };\n"
              + "    new Thread(new Runnable() { public void run() {} }) { };\n  }\n}\n");
        // Anonymous classes have no NAME and print as bare CLASS; the Runnable passed to new
        // Thread appears as a sibling of the Thread subclass, not inside it.
        Node unit = (Node) _client.getStructureHelper(_file).createStructure(new Node(null, null));
        assertEquals("CLASS A [METHOD m:void [CLASS [METHOD n:void [CLASS [METHOD run:void]]], CLASS, CLASS [METHOD run:void]]]",
                     unit.kids.get(1).toString());
    }
}
