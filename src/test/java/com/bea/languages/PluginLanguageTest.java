/*
 * Runs three kinds of compiler plug-in against real files written under a temporary folder: a
 * Javelin annotation-processor factory, a language whose .tpl files carry a Java region, and an
 * XML extension language. Each test writes its source with write, builds a one-CPL application
 * with cpl, which also stores the client in _client, then checks or builds through that client.
 * The plug-ins leave traces in fields (TplAnalyzer.generated and buildProperties,
 * TplLanguage.inits, DemoXmlLanguage._checked) that the tests read afterwards, alongside
 * diagnostics, check results and output files. close shuts the client after each test.
 */
package com.bea.languages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bea.compiler.CheckResultMap;
import com.bea.compiler.Diagnostic;
import com.bea.compiler.DiagnosticList;
import com.bea.compiler.IApplication;
import com.bea.compiler.IAst;
import com.bea.compiler.ICPL;
import com.bea.compiler.ICheckResult;
import com.bea.compiler.IJavelin;
import com.bea.compiler.ILocator;
import com.bea.compiler.ISourceFile;
import com.bea.compiler.ITextBuffer;
import com.bea.compiler.ITokenStream;
import com.bea.compiler.client.ClientUtils;
import com.bea.compiler.client.CodeHelper;
import com.bea.compiler.client.StructureHelper;
import com.bea.languages.java.ICPLBuilder;
import com.bea.languages.java.IJavelinAnnotationProcessor;
import com.bea.languages.java.IJavelinAnnotationProcessorEnvironment;
import com.bea.languages.java.IJavelinAnnotationProcessorFactory;
import com.bea.languages.xml.IXmlProcessor;
import com.bea.languages.xml.XmlExtensionLanguage;
import com.bea.languages.xml.ast.IElementNode;
import com.bea.wlw.filesystem.IFile;
import com.sun.mirror.apt.AnnotationProcessor;
import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.apt.Filer;
import com.sun.mirror.declaration.AnnotationTypeDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.Map;
import java.util.Set;

import javelin.Javelin;
import javelin.TestJdk;

import org.apache.xmlbeans.XmlError;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import workshop.util.filesystem.FS;

/**
 * Plug-ins a product adds to the compiler: an annotation-processor factory that uses the
 * compiler's extensions, a language whose files generate Java, and an XML extension language.
 */
public class PluginLanguageTest
{
    /**
     * Each test gets a fresh root; src/ under it is the source path and the out folders are
     * created beside it.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Assigned only by cpl, so it stays null in a test that fails before reaching cpl; close
     * relies on that.
     */
    private ClientUtils.I _client;

    @After
    public void close()
    {
        if (_client != null)
            _client.closeAndWait();
    }

    /** Writes src/name and returns it. */
    private IFile write(String name, String text) throws Exception
    {
        // Names are relative to src/, so "p/A.java" lands in the folder matching its package p.
        File f = new File(tmp.getRoot(), "src/" + name);
        // Files.write does not create missing parent folders, so p/ must exist first.
        f.getParentFile().mkdirs();
        // Creates or truncates the file; the .tpl test calls write with "" only to get an IFile,
        // then rewrites the bytes as UTF-16.
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return FS.getIFile(f);
    }

    /** A CPL over src/ and rt.jar holding the file. */
    private ICPL cpl(IJavelin javelin, IFile file)
    {
        // A new application on the given Javelin, so languages added to that Javelin beforehand
        // apply to this CPL.
        IApplication app = javelin.createApplication("app");
        ICPL cpl = app.createCPL("main");
        // The only binary path is the test JDK's rt.jar, so sources resolve against JDK classes
        // alone.
        cpl.initializeBinaryPaths(Collections.singletonList(FS.getIFile(new File(TestJdk.RT_JAR))));
        // The src root is the source path, so packages resolve from the folder layout that write
        // creates.
        cpl.setSourcePaths(new IFile[] { FS.getIFile(new File(tmp.getRoot(), "src")) });
        // The CPL's source files are exactly the one given file.
        cpl.addSourceFiles(new HashSet(Collections.singleton(file)));
        // Each test calls cpl once, so close shuts the single client it created.
        _client = ClientUtils.get(app);
        return cpl;
    }

    /** After a build, writes the names it was given and the method count of p.A into types.txt of the class tree. */
    public static class TypeListBuilder implements ICPLBuilder
    {
        /**
         * Captured when generate runs, before the build that later calls process.
         */
        final String _names;
        TypeListBuilder(String names) { _names = names; }
        public void process(IJavelinAnnotationProcessorEnvironment env)
        {
            try
            {
                // An empty package with the file name types.txt puts the file at the top of the
                // class tree, where the test reads out/types.txt.
                PrintWriter w = env.getFiler().createTextFile(Filer.Location.CLASS_TREE, "", new File("types.txt"), null);
                // For p.A, whose one method is f, this writes "p.A 1".
                w.print(_names + " " + env.getTypeDeclaration("p.A").getMethods().size());
                // Closing flushes the writer; without it the file may still be empty when the test
                // reads it.
                w.close();
            }
            catch (java.io.IOException e)
            {
                // process declares no checked exceptions, so the IOException is wrapped.
                throw new RuntimeException(e);
            }
        }
    }

    /** A Javelin factory for every Java file: names its types, registers a builder on generate, answers extra info. */
    public static class ExtFactory implements IJavelinAnnotationProcessorFactory
    {
        public Collection<String> supportedOptions() { return Collections.emptySet(); }
        /**
         * "*" claims every type, so the unannotated class A still gets a processor.
         */
        public Collection<String> supportedAnnotationTypes() { return Collections.singleton("*"); }
        public AnnotationProcessor getProcessorFor(Set<AnnotationTypeDeclaration> atds, AnnotationProcessorEnvironment env) { return null; }
        public String[] getFileExtensions() { return null; }
        public IJavelinAnnotationProcessor getJavelinAptProcessorFor(Set<AnnotationTypeDeclaration> atds,
                final IJavelinAnnotationProcessorEnvironment env)
        {
            return new IJavelinAnnotationProcessor() {
                // Qualified names are joined with no separator; with only p.A in the locator the
                // result is "p.A".
                String names()
                {
                    String s = "";
                    for (TypeDeclaration t : env.getJavelinEnvironment().getLocator().getNamedTypes())
                        s += t.getQualifiedName();
                    return s;
                }
                // The result map under "names" is what getLastCheckResult returns for the file and
                // this factory's name, and the warning text becomes "checked p.A".
                public ICheckResult check()
                {
                    CheckResultMap result = new CheckResultMap();
                    result.put("names", names());
                    env.getMessager().printWarning("checked " + names());
                    return result;
                }
                // Registers a builder holding the current names; it runs after the CPL build and
                // writes types.txt.
                public void generate() { env.getJavelinEnvironment().registerForCPLBuild(new TypeListBuilder(names())); }
                public void clean() {}
                public void deleteSource() {}
                // Needs at least one argument; the test passes {"x"} and gets "extra x".
                public Object getExtraInfo(Object... args) { return "extra " + args[0]; }
            };
        }
    }

    /**
     * The factory's processor checks A (its warning lands on A, its result is kept per file),
     * generates on build, and its ICPLBuilder runs after the build; getExtraInfo reaches it too.
     */
    @Test
    public void javelinFactoryChecksGeneratesAndBuildsAfter() throws Exception
    {
        // A has one method, which is where the 1 in types.txt comes from.
        IFile a = write("p/A.java", "package p; public class A { void f() {} }");
        ICPL cpl = cpl(new Javelin(false, false, false, ExtFactory.class.getName(), null), a);
        File out = tmp.newFolder("out");
        // The returned map gives each source file its DiagnosticList from the build.
        Map<?, DiagnosticList> built = _client.build(cpl, FS.getIFile(out), new HashMap());

        assertEquals(Collections.singletonMap("names", "p.A"), cpl.getLastCheckResult(a, ExtFactory.class.getName()));
        // The processor's warning is expected first in A's list.
        List<Diagnostic> diags = built.get(cpl.getSourceFile(a)).get(true, Diagnostic.Severity.INFO);
        assertEquals("checked p.A", diags.get(0).getMessage());
        assertEquals("p.A 1", new String(Files.readAllBytes(new File(out, "types.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals("extra x", _client.getExtraInfo(cpl.getSourceFile(a), cpl.getApplication().getJavelin().getJavaLanguage(),
            ExtFactory.class.getName(), new Object[] { "x" }));
    }

    /**
     * A plug-in language: a .tpl file is text with one Java region between "<%" and "%>", where
     * "&quot;" stands for a double quote; the region is the body of the generated p.Gen.f().
     */
    public static class TplLanguage extends Language
    {
        /**
         * The test expects 1 after adding the language and checking a file.
         */
        int inits;
        public TplLanguage(IJavelin javelin) { super("tpl", javelin); }
        public void init() { super.init(); inits++; }
        public LanguageType getLanguageType() { return LanguageType.BOTH; }
        public String[] getTokenClasses() { return new String[] { "text" }; }
        public IAnalyzer createAnalyzer(ICPL cpl, IFile file) { return new TplAnalyzer(); }
    }

    static final ITransducer QUOT = new ITransducer() {
        // Searches the buffer text from from onward and returns null once no "&quot;" remains.
        public Entity findNextEntity(ITextBuffer buffer, int from)
        {
            int at = buffer.getText().indexOf("&quot;", from);
            if (at < 0)
                return null;
            Entity e = new Entity();
            e.startingOffset = at;
            // 6 is the length of "&quot;", so the whole entity is replaced by the single quote
            // character.
            e.size = 6;
            e.value = "\"";
            return e;
        }
    };

    /** Lexes the whole file as one token, or a nested region as Java; generates Gen.java on check. */
    static class TplAnalyzer implements IAnalyzer, IAnalyzer.IOuterLangParseArgument
    {
        public AnalyzerType getAnalyzerType() { return AnalyzerType.LEX_ONLY; }
        /**
         * Static, so the value is shared by all analyzers and read by the test after check.
         */
        static String generated;
        static Map buildProperties;
        /**
         * Decodes UTF-16 to match the bytes the test writes; another charset would garble the text
         * and the "<%" search.
         */
        public Reader getReader(InputStream is) { return new InputStreamReader(is, StandardCharsets.UTF_16); }
        public ITokenStream lex(ITokenStreamBuilder builder, IOuterLangParseArgument outer)
        {
            ITokenStream ts = builder.getTokenStream();
            // A non-null outer means this is the nested region, whose tokens come from the Java
            // tokenizer.
            if (outer != null)
                return ts.getLanguage().getJavelin().getJavaLanguage().tokenize(builder);
            // The whole buffer becomes one token from 0 to the size, of the language's only token
            // class "text".
            builder.addNextToken(0, ts.getTextBuffer().getSize());
            return ts;
        }
        public ITokenStream incLex(ITokenStream old, ITokenStreamBuilder builder, int start, int size, int oldSize) { return null; }
        public IAst parse(IAst ast, ILanguageParseEnvironment env, IOuterLangParseArgument outer)
        {
            // Recorded on every parse; the test expects an empty map from a check made without a
            // build.
            buildProperties = env.getBuildProperties();
            if (outer == null)
            {
                ITokenStream ts = ast.getTokenStream();
                String text = ts.getTextBuffer().getText();
                // For "Hello\n<% ...", "<%" is at 6, so the region starts at 8 and its length runs
                // up to "%>".
                int start = text.indexOf("<%") + 2;
                // The region hangs on the token at offset 0, uses this same language, and passes
                // this as the outer argument, so its lex goes to the Java branch; QUOT applies
                // inside it.
                env.setNestedRegion(ts.getLanguage(), ts.getTokenAtOffset(0, false), ts, start, text.indexOf("%>") - start,
                    new ITransducer[] { QUOT }, this);
            }
            return ast;
        }
        public IAst getAst() { return null; }
        public ILocator check(final IAst ast, ILanguageEnvironment env, IOuterLangCheckArgument outer)
        {
            ITokenStream ts = ast.getTokenStream();
            ICompositeFileBuilder java = env.getSourceFileBuilder(env.getCPL().getApplication().getJavelin().getJavaLanguage(), "p/Gen.java");
            // The region becomes the body of int f(), so it must end by returning an int, as the
            // test's return "s".length() does.
            java.appendString("package p; class Gen { int f() {", -1, -1, null);
            // The region's tokens carry their .tpl offsets, which is how the test finds Gen's
            // error at "1;" in the .tpl text.
            java.appendRegion(ts.getNestedLanguageTokens(ts.getTokenAtOffset(0, false)), null);
            java.appendString("} }", -1, -1, null);
            // Built on the .tpl line info so the reported lines are those of the .tpl file.
            final DiagnosticList diags = new DiagnosticList(ast.getLanguage(), ts.getAbsoluteLineInfo());
            ICompositeFileBuilder.IMappedSourceFile gen = java.close();
            // The test expects "Gen.java".
            generated = gen.getName();
            // Moves Gen's diagnostics into the .tpl list; for the test text there is exactly one.
            diags.add(gen.harvestDiagnostics(true, null));
            diags.setReadOnly();
            return new LocatorBase() {
                public IAst getAst() { return ast; }
                public CodeHelper createCodeHelper(IHelperEnvironment env) { return null; }
                public ICheckResult getCheckResult() { return null; }
                public DiagnosticList getDiagnosticList(boolean codegenPass) { return diags; }
            };
        }
        /**
         * All the work, Gen.java included, happens in check, so code generation just hands back
         * that locator.
         */
        public ILocator codeGen(IAst ast, ILocator checked, ILanguageEnvironment env) { return checked; }
        public Object getExtraInfo(IExtraInfoLanguageEnvironment env, Object offset, Object[] args) { return null; }
        public StructureHelper createStructureHelper(IAst ast) { return null; }
        public void fileToBeDeleted() {}
    }

    /**
     * The Java region of a .tpl file, past its transducer, is checked as p.Gen and its error
     * is reported at the .tpl offsets; with the error corrected, a build compiles Gen. The file
     * is read through the analyzer's reader (UTF-16), and the language is initialised once. Its
     * analyzer reads the build properties, none before a build.
     */
    @Test
    public void pluginLanguageChecksAndBuildsItsJava() throws Exception
    {
        IJavelin javelin = ClientUtils.createJavelin();
        TplLanguage tpl = new TplLanguage(javelin);
        javelin.addLanguage(tpl);
        // Past QUOT the region reads boolean b = 1; return "s".length(); and assigning 1 to a
        // boolean is its only error.
        String text = "Hello\n<% boolean b = 1; return &quot;s&quot;.length(); %>\n";
        IFile t = write("page.tpl", "");
        Files.write(t.getFile().toPath(), text.getBytes(StandardCharsets.UTF_16));
        ICPL cpl = cpl(javelin, t);
        ISourceFile sf = cpl.getSourceFile(t);
        List<Diagnostic> diags = _client.checkSourceFile(sf, null).getDiagnosticList(true).get(true, Diagnostic.Severity.INFO);
        assertEquals(1, diags.size());
        // The error spans "1", from its .tpl offset up to the following ";".
        assertEquals(text.indexOf("1;"), diags.get(0).getStartingOffset());
        assertEquals(text.indexOf(";"), diags.get(0).getEndingOffset());
        assertEquals("Gen.java", TplAnalyzer.generated);
        assertEquals(Collections.emptyMap(), TplAnalyzer.buildProperties);
        assertSame(tpl, javelin.getLanguage("tpl"));
        assertEquals(1, tpl.inits);

        // The text has a single "1", so this yields boolean b = true; loaded from a reader rather
        // than the disk file.
        sf.load(new StringReader(text.replace("1", "true")));
        File out = tmp.newFolder("out");
        assertFalse(ClientUtils.hasErrors(_client.build(cpl, FS.getIFile(out), new HashMap())));
        assertTrue(new File(out, "p/Gen.class").isFile());
    }

    /** The demo language's messages. */
    public static class DemoMessages extends ListResourceBundle
    {
        /**
         * getDiagnosticResourceBaseName points here, so the key "demo.root" resolves to "A demo
         * root.".
         */
        protected Object[][] getContents() { return new Object[][] { { "demo.root", "A demo root." } }; }
    }

    /**
     * An XML extension language whose processor notes the CPL of each file it checks, warns on
     * its root element and returns the root's name.
     */
    public static class DemoXmlLanguage extends XmlExtensionLanguage
    {
        /**
         * One entry per check, in order; the test expects only its own CPL.
         */
        final List<ICPL> _checked = new ArrayList<ICPL>();
        public DemoXmlLanguage(IJavelin javelin) { super(javelin, "demo"); }
        public LanguageType getLanguageType() { return LanguageType.ROOT_ONLY; }
        protected String getDiagnosticResourceBaseName() { return DemoMessages.class.getName(); }
        public IXmlProcessor getProcessor(IFile file, ICPL cpl)
        {
            return new IXmlProcessor() {
                public ICheckResult check(IXmlEnvironment env)
                {
                    _checked.add(env.getCPL());
                    // The first child of the document root is the outermost element, <a> for
                    // "<a><b></a>".
                    IElementNode root = (IElementNode)env.getLocator().getAst().getRoot().getChildren().get(0);
                    // On <a>, which is why the test expects starting offset 0.
                    env.addDiagnostic(root, "demo.root", XmlError.SEVERITY_WARNING);
                    CheckResultMap result = new CheckResultMap();
                    // The local name is "a", the value stored under "root".
                    result.put("root", root.getQName().getLocalPart());
                    return result;
                }
                public Object getExtraInfo(IXmlEnvironment env, Object request, Object[] args) { return null; }
                public void deleteSource() {}
            };
        }
    }

    /**
     * A .demo file is parsed as XML in the extension's language and checked by its processor;
     * the processor's warning (on its root) joins the parser's error, and its result is kept for the file.
     */
    @Test
    public void xmlExtensionProcessorChecksItsFiles() throws Exception
    {
        IJavelin javelin = ClientUtils.createJavelin();
        DemoXmlLanguage demo = new DemoXmlLanguage(javelin);
        javelin.addLanguage(demo);
        // <b> is never closed, giving the parser error that joins the processor's warning.
        IFile d = write("a.demo", "<a><b></a>");
        ICPL cpl = cpl(javelin, d);
        ILocator loc = _client.checkSourceFile(cpl.getSourceFile(d), null);

        assertSame(demo, loc.getLanguage());
        List<Diagnostic> diags = loc.getDiagnosticList(true).get(true, Diagnostic.Severity.INFO);
        // The processor's warning comes first, then the parser's error.
        assertEquals(2, diags.size());
        assertEquals("A demo root.", diags.get(0).getMessage());
        assertEquals(Diagnostic.Severity.WARNING, diags.get(0).getSeverity());
        assertEquals(0, diags.get(0).getStartingOffset());
        assertEquals("The element <b> is not closed.", diags.get(1).getMessage());
        assertEquals(Collections.singletonList(cpl), demo._checked);
        // Looked up with a null processor name, unlike the factory's result in the first test.
        assertEquals(Collections.singletonMap("root", "a"), cpl.getLastCheckResult(d, null));
    }
}
