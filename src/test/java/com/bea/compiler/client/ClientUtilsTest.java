package com.bea.compiler.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bea.compiler.CheckResultMap;
import com.bea.compiler.Diagnostic;
import com.bea.compiler.DiagnosticList;
import com.bea.compiler.FileChange;
import com.bea.compiler.IApplication;
import com.bea.compiler.ICPL;
import com.bea.compiler.ICPLFeature;
import com.bea.compiler.ICheckResult;
import com.bea.compiler.IJavelin;
import com.bea.compiler.IJavelinFile;
import com.bea.compiler.ILocator;
import com.bea.compiler.ISourceFile;
import com.bea.languages.java.IJavelinAnnotationProcessor;
import com.bea.languages.java.IJavelinAnnotationProcessorEnvironment;
import com.bea.languages.java.IJavelinAnnotationProcessorFactory;
import com.bea.languages.xml.IXmlProcessor;
import com.bea.languages.xml.XmlExtensionLanguage;
import com.bea.wlw.filesystem.IFile;
import com.sun.mirror.apt.AnnotationProcessor;
import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.declaration.AnnotationTypeDeclaration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javelin.Javelin;
import javelin.TestJdk;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import workshop.util.filesystem.FS;

/**
 * The embedding API as an editor or server drives it: a Javelin, an application, a CPL over a
 * source directory of the test, and ClientUtils.get(app) for checking, building and changes.
 */
public class ClientUtilsTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ClientUtils.I client;

    @After
    public void close()
    {
        if (client != null)
            client.closeAndWait();
    }

    /** Writes the file under the source root and returns it. */
    private IFile write(String name, String text) throws Exception
    {
        File f = new File(tmp.getRoot(), "src/" + name);
        f.getParentFile().mkdirs();
        Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
        w.write(text);
        w.close();
        return FS.getIFile(f);
    }

    /** A CPL over src/ with the boot jar as binary path, holding the given files. */
    private ICPL cpl(IJavelin javelin, IFile... files)
    {
        IApplication app = javelin.createApplication("app");
        ICPL cpl = app.createCPL("main");
        cpl.initializeBinaryPaths(new ArrayList(Collections.singletonList(FS.getIFile(new File(TestJdk.RT_JAR)))));
        cpl.setSourcePaths(new IFile[] { FS.getIFile(new File(tmp.getRoot(), "src")) });
        cpl.addSourceFiles(new HashSet(Arrays.asList(files)));
        client = ClientUtils.get(app);
        return cpl;
    }

    /** The messages of the files with diagnostics, keyed by file name. */
    private static Map<String, String> messages(Map<IJavelinFile, DiagnosticList> filesWithDiagnostics)
    {
        Map<String, String> result = new HashMap<String, String>();
        for (Map.Entry<IJavelinFile, DiagnosticList> e : filesWithDiagnostics.entrySet())
            for (Diagnostic d : e.getValue().get(true, Diagnostic.Severity.INFO))
                result.put(e.getKey().getIFile().getName(), d.getMessage());
        return result;
    }

    private static final String A = "package p; public class A { public int f() { return new B().g(); } }";
    private static final String B = "package p; public class B { public int g() { return 42; } }";

    @Test
    public void createsTheModelAndFindsLanguagesByExtension() throws Exception
    {
        IJavelin javelin = ClientUtils.createJavelin();
        IFile a = write("p/A.java", A);
        ICPL cpl = cpl(javelin, a);
        assertSame(cpl, cpl.getApplication().getCPL("main"));
        assertEquals(1, cpl.getSourceFiles().size());
        assertSame(javelin.getJavaLanguage(), cpl.getSourceFile(a).getLanguage());
        assertSame(javelin.getXmlLanguage(), javelin.getLanguage(write("s.xsd", "<x/>"), cpl));
        assertTrue(javelin.getJavaFileExtensions().contains("java"));
        IJavelin cmd = ClientUtils.createCommandLineJavelin(false);
        assertTrue(cmd.isCommandline());
        assertNull(cmd.getXmlLanguage());
    }

    @Test
    public void checksACplInTheBackground() throws Exception
    {
        IFile a = write("p/A.java", A);
        IFile b = write("p/B.java", B.replace("42", "x"));
        ICPL cpl = cpl(ClientUtils.createJavelin(), a, b);
        final List<Integer> progress = Collections.synchronizedList(new ArrayList<Integer>());
        client.initialCompile(cpl, new IProgressWatcher() {
            public void percentFinished(int percent) { progress.add(percent); }
        });
        client.synchronize();
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
        assertEquals(Collections.singleton("B.java"), messages(cpl.getFilesWithDiagnostics()).keySet());
        assertTrue(ClientUtils.hasErrors(cpl.getFilesWithDiagnostics()));

        write("p/B.java", B);
        client.compileAsync(cpl, new HashSet(Collections.singleton(b)));
        client.synchronize();
        assertEquals(Collections.emptyMap(), messages(cpl.getFilesWithDiagnostics()));
    }

    @Test
    public void parsesWithoutChecking() throws Exception
    {
        IFile a = write("p/A.java", A.replace("return", "return return"));
        IFile b = write("p/B.java", B.replace("42", "x"));
        ICPL cpl = cpl(ClientUtils.createJavelin(), a, b);
        Map parsed = client.parse(cpl);
        assertEquals(Collections.singleton("A.java"), messages(parsed).keySet());
    }

    @Test
    public void buildsClassFilesThatRun() throws Exception
    {
        IFile a = write("p/A.java", A);
        IFile b = write("p/B.java", B);
        ICPL cpl = cpl(ClientUtils.createJavelin(), a, b);
        File out = tmp.newFolder("out");
        assertFalse(ClientUtils.hasErrors(client.build(cpl, FS.getIFile(out), new HashMap())));
        URLClassLoader loader = new URLClassLoader(new URL[] { out.toURI().toURL() }, null);
        Class c = loader.loadClass("p.A");
        assertEquals(42, c.getMethod("f").invoke(c.newInstance()));
    }

    @Test
    public void appliesChangesAndRechecksDependants() throws Exception
    {
        IFile a = write("p/A.java", A);
        IFile b = write("p/B.java", B);
        ICPL cpl = cpl(ClientUtils.createJavelin(), a, b);
        client.initialCompile(cpl, null);
        final Set<String> heard = Collections.synchronizedSet(new HashSet<String>());
        client.addChangeListener(new IChangeListener() {
            public void fileChanged(FileChangeEvent event) { heard.add(event.getFile().getIFile().getName()); }
        });

        write("p/B.java", B.replace("g()", "h()"));
        client.applyChanges(Collections.singletonList(new FileChange(FileChange.FILE_CHANGE_MODIFICATION, b)));
        client.synchronize();
        assertEquals(Collections.singleton("A.java"), messages(cpl.getFilesWithDiagnostics()).keySet());

        IFile c = write("p/C.java", "package p; class C { int g() { return new A().f(); } }");
        client.applyChanges(Collections.singletonList(new FileChange(FileChange.FILE_CHANGE_ADDITION, c)));
        new File(tmp.getRoot(), "src/p/B.java").delete();
        client.applyChanges(Collections.singletonList(new FileChange(FileChange.FILE_CHANGE_REMOVAL, b)));
        client.synchronize();
        assertNotNull(cpl.getSourceFile(c));
        assertNull(cpl.getSourceFile(b));
        assertEquals(new HashSet(Arrays.asList("A.java", "B.java", "C.java")), heard);
        assertTrue(messages(cpl.getFilesWithDiagnostics()).containsKey("A.java"));
    }

    @Test
    public void checksOneFileAndGivesItsLocator() throws Exception
    {
        IFile b = write("p/B.java", B.replace("42", "x"));
        ICPL cpl = cpl(ClientUtils.createJavelin(), b);
        ISourceFile sf = client.getSourceFile(b, cpl);
        sf.load(new java.io.StringReader(B.replace("42", "x")));
        ILocator locator = client.checkSourceFile(sf, null);
        assertSame(locator, client.getLocator(sf));
        assertTrue(locator.getDiagnosticList(false).hasSeverity(true, Diagnostic.Severity.ERROR));
        assertNotNull(locator.getAst().getRoot());
    }

    @Test
    public void relexesAndReparsesAnEditBuffer() throws Exception
    {
        String text = "package p; public class B { public int g() { return 42 } }";
        IFile b = write("p/B.java", text);
        ISourceFile sf = cpl(ClientUtils.createJavelin(), b).getSourceFile(b);
        sf.load(new java.io.StringReader(text));
        assertTrue(sf.isLoaded());
        assertTrue(sf.getAst().getDiagnosticList(true).hasSeverity(true, Diagnostic.Severity.ERROR));
        int end = text.indexOf("42") + 2;
        sf.incLex(end, 0, ";");
        assertEquals(B, sf.getText().getText());
        assertFalse(sf.getAst().getDiagnosticList(true).hasSeverity(true, Diagnostic.Severity.INFO));
    }

    /** A plug-in language for the autoload jar. */
    public static class DemoLanguage extends XmlExtensionLanguage
    {
        public DemoLanguage(IJavelin javelin) { super(javelin, "demo"); }
        public IXmlProcessor getProcessor(IFile file, ICPL cpl) { return null; }
        public LanguageType getLanguageType() { return LanguageType.ROOT_ONLY; }
    }

    /** A Javelin factory run on every Java file; its processor's check result is stored per file. */
    public static class DemoFactory implements IJavelinAnnotationProcessorFactory
    {
        public Collection<String> supportedOptions() { return Collections.emptySet(); }
        public Collection<String> supportedAnnotationTypes() { return Collections.singleton("*"); }
        public AnnotationProcessor getProcessorFor(Set<AnnotationTypeDeclaration> atds, AnnotationProcessorEnvironment env) { return null; }
        public String[] getFileExtensions() { return null; }
        public IJavelinAnnotationProcessor getJavelinAptProcessorFor(Set<AnnotationTypeDeclaration> atds,
                final IJavelinAnnotationProcessorEnvironment env)
        {
            return new IJavelinAnnotationProcessor() {
                public ICheckResult check()
                {
                    CheckResultMap result = new CheckResultMap();
                    result.put("types", env.getTypeDeclarations().size());
                    return result;
                }
                public void generate() {}
                public void clean() {}
                public void deleteSource() {}
                public Object getExtraInfo(Object... args) { return null; }
            };
        }
    }

    @Test
    public void autoloadsLanguagesAndFactoriesFromJavelinHome() throws Exception
    {
        File jar = new File(tmp.newFolder("home", "autoload"), "demo.jar");
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        out.putNextEntry(new JarEntry("META-INF/services/com.bea.compiler.ILanguage"));
        out.write((DemoLanguage.class.getName() + " # the language\n").getBytes("UTF-8"));
        out.putNextEntry(new JarEntry("META-INF/services/com.sun.mirror.apt.AnnotationProcessorFactory"));
        out.write(DemoFactory.class.getName().getBytes("UTF-8"));
        out.close();
        System.setProperty("JAVELIN_HOME", jar.getParentFile().getParent());
        IJavelin javelin;
        try
        {
            javelin = ClientUtils.createJavelin();
        }
        finally
        {
            System.clearProperty("JAVELIN_HOME");
        }
        assertTrue(javelin.getLanguage("demo") instanceof DemoLanguage);
        assertTrue(javelin.getDefaultLanguageForExtension("demo") instanceof DemoLanguage);
        assertTrue(javelin.getXmlFileExtensions().contains("demo"));
        assertTrue(javelin.getAnnotationProcessorFactories().get(0) instanceof DemoFactory);
    }

    /** A per-CPL feature. */
    public static class DemoFeature implements ICPLFeature
    {
        ICPL cpl;
        public void setCPL(ICPL cpl) { this.cpl = cpl; }
    }

    @Test
    public void keepsFeaturesAndCheckResultsPerCpl() throws Exception
    {
        IJavelin javelin = new Javelin(false, false, true, DemoFactory.class.getName(), null);
        javelin.registerFeature(Runnable.class, DemoFeature.class);
        IFile b = write("p/B.java", B);
        ICPL cpl = cpl(javelin, b);
        DemoFeature feature = (DemoFeature) cpl.getFeature(Runnable.class);
        assertSame(cpl, feature.cpl);
        assertSame(feature, cpl.getFeature(Runnable.class));

        client.checkSourceFile(cpl.getSourceFile(b), null);
        assertEquals(Collections.singletonMap("types", 1), cpl.getLastCheckResult(b, DemoFactory.class.getName()));
    }
}
