/*
 * Drives the compiler's embedding API end to end against real files in a per-test temporary
 * folder. Each test writes sources, builds an application and CPLs over them through the cpl
 * helpers, then checks, parses, builds or applies file changes through the ClientUtils.I client
 * that those helpers store in a field. Calls such as initialCompile, compileAsync and applyChanges
 * are followed by client.synchronize() before diagnostics are read. The shared state is the client
 * field, shut down after every test, and DemoFactory's static fields, which tests setting watched
 * clear in a finally block. Diagnostics are compared through messages(), which reduces them to one
 * message per file name.
 */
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
import com.bea.compiler.IFileListener;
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
import com.sun.mirror.declaration.MethodDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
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
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import javelin.Javelin;
import javelin.TestJdk;
import javelin.client.NullClientContext;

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
    /**
     * A fresh folder for each test; every source, class folder and jar goes below it, so tests
     * never see each other's files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by each call of cpl(...) from ClientUtils.get of that CPL's application; close() shuts
     * it down after the test.
     */
    private ClientUtils.I client;

    /**
     * Tests that never create a CPL, such as the thread pool and autoload tests, leave client
     * null, hence the check.
     */
    @After
    public void close()
    {
        if (client != null)
            client.closeAndWait();
    }

    /** Writes the file (name relative to the test's folder) and returns it. */
    private IFile write(String name, String text) throws Exception
    {
        // The name may contain folders such as main/p/A.java, which mkdirs creates; an existing
        // file is overwritten, which is how the tests edit a source before reporting the change.
        File f = new File(tmp.getRoot(), name);
        f.getParentFile().mkdirs();
        // The encoding is given explicitly rather than taken from the platform default.
        Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
        w.write(text);
        w.close();
        return FS.getIFile(f);
    }

    /** A CPL "main" of a new application "app". */
    private ICPL cpl(IJavelin javelin, IFile... files)
    {
        // A new application on each call, so this overload always gives a single CPL named main
        // with no parent.
        return cpl(javelin.createApplication("app"), "main", null, files);
    }

    /**
     * A CPL over the source folder of its name, holding the given files, with the boot jar (and the
     * given parent CPL or class folder, if any) as binary paths.
     */
    private ICPL cpl(IApplication app, String name, Object binaryPath, IFile... files)
    {
        ICPL cpl = app.createCPL(name);
        // The boot jar always comes first; the optional second entry is an ICPL parent or an IFile
        // class folder or jar, which is why the parameter is an Object and the list is raw.
        List binaryPaths = new ArrayList();
        binaryPaths.add(FS.getIFile(new File(TestJdk.RT_JAR)));
        if (binaryPath != null)
            binaryPaths.add(binaryPath);
        cpl.initializeBinaryPaths(binaryPaths);
        // The only source path is the folder named after the CPL, so files written under main/
        // belong to CPL main and those under lib/ to CPL lib.
        cpl.setSourcePaths(new IFile[] { FS.getIFile(new File(tmp.getRoot(), name)) });
        // A HashSet, so a file passed twice is added once; no files gives a CPL without sources,
        // like the jar-only lib CPL below.
        cpl.addSourceFiles(new HashSet(Arrays.asList(files)));
        // Kept in the field so the test body and close() can reach the client of this application.
        client = ClientUtils.get(app);
        return cpl;
    }

    /** The last message of each file with diagnostics, keyed by file name. */
    private static Map<String, String> messages(Map<IJavelinFile, DiagnosticList> filesWithDiagnostics)
    {
        // put replaces any earlier message for the same name, so only the last diagnostic of a
        // file remains, e.g. messages m1 then m2 for B.java give B.java -> m2; a file whose list
        // yields nothing under get(true, INFO) gets no key, so an empty map means no such
        // diagnostic anywhere.
        Map<String, String> result = new HashMap<String, String>();
        for (Map.Entry<IJavelinFile, DiagnosticList> e : filesWithDiagnostics.entrySet())
            for (Diagnostic d : e.getValue().get(true, Diagnostic.Severity.INFO))
                result.put(e.getKey().getIFile().getName(), d.getMessage());
        return result;
    }

    /**
     * A calls B.g(), so A's diagnostics follow B; tests derive variants with replace, e.g.
     * replacing 42 by x gives B an undeclared name.
     */
    private static final String A = "package p; public class A { public int f() { return new B().g(); } }";
    private static final String B = "package p; public class B { public int g() { return 42; } }";

    @Test
    public void createsTheModelAndFindsLanguagesByExtension() throws Exception
    {
        // The editor-style model, in which an XML language is present.
        IJavelin javelin = ClientUtils.createJavelin();
        IFile a = write("main/p/A.java", A);
        ICPL cpl = cpl(javelin, a);
        assertSame(cpl, cpl.getApplication().getCPL("main"));
        assertEquals(1, cpl.getSourceFiles().size());
        // The language of a source file is chosen by its .java extension.
        assertSame(javelin.getJavaLanguage(), cpl.getSourceFile(a).getLanguage());
        // write creates main/s.xsd on the fly; its extension resolves to the XML language for this
        // CPL.
        assertSame(javelin.getXmlLanguage(), javelin.getLanguage(write("main/s.xsd", "<x/>"), cpl));
        assertTrue(javelin.getJavaFileExtensions().contains("java"));
        // The command-line model reports isCommandline and has no XML language at all.
        IJavelin cmd = ClientUtils.createCommandLineJavelin(false);
        assertTrue(cmd.isCommandline());
        assertNull(cmd.getXmlLanguage());
    }

    @Test
    public void checksACplInTheBackground() throws Exception
    {
        IFile a = write("main/p/A.java", A);
        IFile b = write("main/p/B.java", B.replace("42", "x"));
        ICPL cpl = cpl(ClientUtils.createJavelin(), a, b);
        // The watcher may be called from the compile thread, hence the synchronized list.
        final List<Integer> progress = Collections.synchronizedList(new ArrayList<Integer>());
        client.initialCompile(cpl, new IProgressWatcher() {
            public void percentFinished(int percent) { progress.add(percent); }
        });
        // Waits for the background compile, so the progress list and diagnostics are complete when
        // read.
        client.synchronize();
        // Only the final value, 100, is checked; earlier percentages may be any sequence.
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
        // Only B.java, with its undeclared x, has diagnostics; A still finds B.g(), so it has
        // none.
        assertEquals(Collections.singleton("B.java"), messages(cpl.getFilesWithDiagnostics()).keySet());
        assertTrue(ClientUtils.hasErrors(cpl.getFilesWithDiagnostics()));

        // default methods of the boot jar (List, Collection) neither clash with each other nor with a class method
        write("main/p/B.java", B.replace("class B", "class B extends java.util.ArrayList<String> implements java.util.List<String>"));
        // Only B is rechecked; the empty map shows its old error is gone and the new supertypes
        // add none.
        client.compileAsync(cpl, Collections.singleton(b));
        client.synchronize();
        assertEquals(Collections.emptyMap(), messages(cpl.getFilesWithDiagnostics()));
    }

    @Test
    public void parsesWithoutChecking() throws Exception
    {
        IFile a = write("main/p/A.java", A.replace("return", "return return"));
        IFile b = write("main/p/B.java", B.replace("42", "x"));
        List<IFile> files = new ArrayList<IFile>(Arrays.asList(a, b));
        // Thirty extra files E0 to E29, each with the same doubled return.
        for (int i = 0; i < 30; i++) // every file with a syntax error comes back, not the first few
            files.add(write("main/p/E" + i + ".java", "package p; class E" + i + " { int f() { return return; } }"));
        ICPL cpl = cpl(ClientUtils.createJavelin(), files.toArray(new IFile[0]));
        // parse returns a map from file to diagnostics without type checking the files.
        Map parsed = client.parse(cpl);
        // 31 is A.java with its doubled return plus the 30 E files; B.java's undeclared x is a
        // checking error that parsing does not report, so B.java has no key.
        assertEquals(31, messages(parsed).size());
        assertTrue(messages(parsed).containsKey("A.java") && !messages(parsed).containsKey("B.java"));
    }

    @Test
    public void buildsClassFilesThatRun() throws Exception
    {
        IFile a = write("main/p/A.java", A);
        IFile b = write("main/p/B.java", B);
        ICPL cpl = cpl(ClientUtils.createJavelin(), a, b);
        File out = tmp.newFolder("out");
        // build writes class files into out and returns a map of diagnostics; hasErrors false
        // means both sources compiled.
        assertFalse(ClientUtils.hasErrors(client.build(cpl, FS.getIFile(out), new HashMap())));
        // A null parent is the bootstrap loader, so p.A and p.B can only come from out and the run
        // proves the built classes are used.
        URLClassLoader loader = new URLClassLoader(new URL[] { out.toURI().toURL() }, null);
        Class c = loader.loadClass("p.A");
        // f() returns new B().g(), which is 42, boxed to an Integer for the comparison.
        assertEquals(42, c.getMethod("f").invoke(c.newInstance()));
    }

    /**
     * A build maps only the files with diagnostics; a class file stays current until a file that
     * its source's factory read changes after it.
     */
    @Test
    public void buildsAndTellsWhenAFileDependencyMakesTheBuildStale() throws Exception
    {
        // The same file as the IFile written next, kept as a java.io.File to set its timestamp.
        File config = new File(tmp.getRoot(), "config.txt");
        // DemoFactory's processors read the last check result of this file, so every other file's
        // check comes to depend on it.
        DemoFactory.watched = write("config.txt", "a");
        // Backdated a minute so the build that follows is clearly later than the file.
        config.setLastModified(System.currentTimeMillis() - 60000);
        IFile a = write("main/p/A.java", A);
        IFile b = write("main/p/B.java", B);
        IFile broken = write("main/p/Broken.java", "package p; class Broken { int x = \"s\"; }");
        // Names DemoFactory as the annotation processor factory, so its processor runs on the Java
        // files during the build.
        ICPL cpl = cpl(new Javelin(false, false, true, DemoFactory.class.getName(), null), a, b, broken);
        IFile out = FS.getIFile(tmp.newFolder("out"));
        try
        {
            // Only Broken.java, which assigns a String to an int, comes back; the clean files A
            // and B have no key in the returned map.
            assertEquals(Collections.singleton("Broken.java"), messages(client.build(cpl, out, new HashMap())).keySet());
            // Right after the build, A's class file counts as current.
            assertTrue(cpl.getSourceFile(a).isBuildCurrent(out));
            write("config.txt", "b");
            // A minute into the future puts the config change after the build's output, so A,
            // whose check read it, becomes stale.
            config.setLastModified(System.currentTimeMillis() + 60000);
            assertFalse(cpl.getSourceFile(a).isBuildCurrent(out));
        }
        finally
        {
            // Cleared even when an assertion fails, so later tests do not inherit the static
            // dependency.
            DemoFactory.watched = null;
        }
    }

    @Test
    public void appliesChangesAndRechecksDependants() throws Exception
    {
        // A also reads K.V into a byte, creates a K<String> and calls K.m with a String, so K's
        // constant, type parameter bounds and modifiers each affect A.
        IFile a = write("main/p/A.java", A.replace("return", "byte k = K.V; Object s = new K<String>(); K.m(\"\"); return"));
        IFile b = write("main/p/B.java", B);
        String kText = "package p; class K<T> { static final int V = 1; static <E> void m(E e) { } }";
        IFile k = write("main/p/K.java", kText);
        ICPL cpl = cpl(ClientUtils.createJavelin(), a, b, k);
        client.initialCompile(cpl, null);

        // Renaming g to h leaves A's call to g() without a match.
        write("main/p/B.java", B.replace("g()", "h()"));
        // Only B is named in the change; A is rechecked as its dependant.
        client.applyChanges(Collections.singletonList(new FileChange(FileChange.FILE_CHANGE_MODIFICATION, b)));
        client.synchronize();
        assertEquals(Collections.singletonMap("A.java", "No method of p.B matches g()."), messages(cpl.getFilesWithDiagnostics()));

        IFile c = write("main/p/C.java", "package p; class C { int g() { return new A().f(); } }");
        client.applyChanges(Collections.singletonList(new FileChange(FileChange.FILE_CHANGE_ADDITION, c)));
        // Deleted on disk before the removal is reported.
        new File(tmp.getRoot(), "main/p/B.java").delete();
        client.applyChanges(Collections.singletonList(new FileChange(FileChange.FILE_CHANGE_REMOVAL, b)));
        client.synchronize();
        assertNotNull(cpl.getSourceFile(c));
        assertNull(cpl.getSourceFile(b));
        // With C added and B gone, A's last message is now the unknown type rather than the
        // unmatched method.
        assertEquals(Collections.singletonMap("A.java", "Cannot find symbol: no type of this name."), messages(cpl.getFilesWithDiagnostics()));

        // a changed constant value, type parameter bound or class modifier rechecks the dependants too
        for (String changed : new String[] { kText.replace("1", "300"), kText, kText.replace("<T>", "<T extends Number>"), kText,
                                             kText.replace("<E>", "<E extends Number>"), kText, kText.replace("class", "abstract class"), kText })
        {
            // replace finds its target in each changed text, so it returns a new String and
            // changed == kText is true only for the restoring steps that alternate with the
            // changes.
            write("main/p/K.java", changed);
            client.applyChanges(Collections.singletonList(new FileChange(FileChange.FILE_CHANGE_MODIFICATION, k)));
            client.synchronize();
            // The unchanged K leaves A with 2 errors from the earlier steps and each change adds
            // one, e.g. V = 300 no longer fits in A's byte, giving 3; restoring kText brings it
            // back to 2.
            assertEquals(changed == kText ? 2 : 3, cpl.getFilesWithDiagnostics().get(cpl.getSourceFile(a)).get(true, Diagnostic.Severity.ERROR).size());
        }
    }

    @Test
    public void changesAndRemovesCpls() throws Exception
    {
        IFile b = write("lib/q/B.java", "package q; public class B { public int g() { return 42; } }");
        // A uses q.B, which only CPL lib declares, so main resolves it through its binary path
        // alone.
        IFile a = write("main/p/A.java", "package p; class A { int f() { return new q.B().g(); } }");
        IApplication app = ClientUtils.createJavelin().createApplication("app");
        ICPL lib = cpl(app, "lib", null, b);
        // lib is passed as main's parent entry on the binary path.
        ICPL main = cpl(app, "main", lib, a);
        client.initialCompile(main, null);
        client.synchronize();
        // The client finds B's source file from main through the parent, the same object lib
        // holds.
        assertSame(lib.getSourceFile(b), client.getSourceFile(b, main));
        assertEquals(Collections.emptyMap(), messages(main.getFilesWithDiagnostics()));

        // A raw list holding only the boot jar; giving main these binary paths cuts it off from
        // lib.
        List rtOnly = new ArrayList(Collections.singletonList(FS.getIFile(new File(TestJdk.RT_JAR))));
        // Source paths and sources stay the same; the fifth argument carries class files of the
        // new paths, empty here and bClass further down.
        client.changeCPL(main, main.getSourcePaths(), rtOnly, Collections.singleton(a), Collections.emptySet(), null);
        client.synchronize();
        // Without lib, A.java reports q.B as missing.
        assertEquals(Collections.singleton("A.java"), messages(main.getFilesWithDiagnostics()).keySet());

        List withLib = new ArrayList(rtOnly);
        // Adding lib back makes A.java clean again.
        withLib.add(lib);
        client.changeCPL(main, main.getSourcePaths(), withLib, Collections.singleton(a), Collections.emptySet(), null);
        client.synchronize();
        assertEquals(Collections.emptyMap(), messages(main.getFilesWithDiagnostics()));

        // Removing lib leaves main alone in the application and A without q.B once more.
        client.removeCPL(lib);
        client.synchronize();
        assertEquals(Collections.singletonList(main), app.getCPLs());
        assertEquals(Collections.singleton("A.java"), messages(main.getFilesWithDiagnostics()).keySet());

        // the class files of a new class folder reach the type system
        File classes = tmp.newFolder("classes");
        // javac always returns the IFile of q/B.class, which here is the class just compiled.
        IFile bClass = javac(classes, "lib/q/B.java", "package q; public class B { public int g() { return 42; } }");
        List withClasses = new ArrayList(rtOnly);
        withClasses.add(FS.getIFile(classes));
        // The class folder joins the binary path and bClass is passed as its class file, so q.B
        // resolves from compiled code.
        client.changeCPL(main, main.getSourcePaths(), withClasses, Collections.singleton(a), Collections.singleton(bClass), null);
        client.synchronize();
        assertEquals(Collections.emptyMap(), messages(main.getFilesWithDiagnostics()));
    }

    @Test
    public void removesAJarAndAClassFolderFromTheBinaryPath() throws Exception
    {
        // ext is packed into a jar while more stays a class folder, so both kinds of binary path
        // entry are covered.
        File ext = tmp.newFolder("ext"), more = tmp.newFolder("more"), jar = new File(tmp.getRoot(), "ext.jar");
        javac(ext, "lib/ext/Ext.java", "package ext; public class Ext { }");
        javac(more, "lib/more/More.java", "package more; public class More { }");
        jar(jar, ext, "ext/Ext.class");
        IFile a = write("main/p/A.java", "package p; class A { ext.Ext e; more.More m; }");
        IApplication app = ClientUtils.createJavelin().createApplication("app");
        ICPL main = cpl(app, "main", null, a);
        client.initialCompile(main, null);
        client.synchronize();
        List rtOnly = new ArrayList(Collections.singletonList(FS.getIFile(new File(TestJdk.RT_JAR))));
        List withBoth = new ArrayList(rtOnly);
        withBoth.add(FS.getIFile(jar));
        withBoth.add(FS.getIFile(more));
        // Only the class folder's file is listed as added; the jar is given as a whole.
        client.changeCPL(main, main.getSourcePaths(), withBoth, Collections.singleton(a),
                         Collections.singleton(FS.getIFile(new File(more, "more/More.class"))), null);
        client.synchronize();
        assertEquals(Collections.emptyMap(), messages(main.getFilesWithDiagnostics()));

        // Dropping both entries must remove their types, not just hide them from A.
        client.changeCPL(main, main.getSourcePaths(), rtOnly, Collections.singleton(a), Collections.emptySet(), null);
        client.synchronize();
        assertNull(main.getType(app.toName("ext.Ext")));
        assertNull(main.getType(app.toName("more.More")));
        // 2 is one error for each of A's fields whose type is gone.
        assertEquals(2, main.getFilesWithDiagnostics().get(main.getSourceFile(a)).get(true, Diagnostic.Severity.ERROR).size());
    }

    /** Writes the jar holding the one class file of the folder (name relative to the folder). */
    private static void jar(File jar, File classes, String name) throws Exception
    {
        // One entry named by its path below the folder, e.g. q/B.class, so the jar's layout
        // matches the package folders.
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        out.putNextEntry(new JarEntry(name));
        out.write(java.nio.file.Files.readAllBytes(new File(classes, name).toPath()));
        out.close();
    }

    /** Compiles the source (name relative to the test's folder) into the folder with the JDK's javac. */
    private IFile javac(File classes, String name, String text) throws Exception
    {
        // The source goes below the test folder first; javac reads it from there.
        IFile source = write(name, text);
        // Null streams mean standard input, output and error; --release 8 limits the output to the
        // Java 8 class format and API.
        ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-d", classes.getPath(),
                                                 source.getFile().getPath());
        // Always q/B.class in the folder, whatever was compiled; callers compiling other classes
        // ignore the result.
        return FS.getIFile(new File(classes, "q/B.class"));
    }

    /** Dropping a parent CPL whose jar supplies q.B from the binary path rechecks the file that uses it. */
    @Test
    public void droppingAParentCplRechecksUsersOfItsJar() throws Exception
    {
        // Compiled and packed the same way as in removesAJarAndAClassFolderFromTheBinaryPath.
        File classes = tmp.newFolder("classes"), jar = new File(tmp.getRoot(), "lib.jar");
        javac(classes, "libsrc/q/B.java", "package q; public class B { }");
        jar(jar, classes, "q/B.class");
        IFile a = write("main/p/A.java", "package p; class A { q.B b; }");
        IApplication app = ClientUtils.createJavelin().createApplication("app");
        // lib has no sources of its own, only the jar as its extra binary path.
        ICPL lib = cpl(app, "lib", FS.getIFile(jar));
        ICPL main = cpl(app, "main", lib, a);
        client.initialCompile(main, null);
        client.synchronize();
        List rtOnly = new ArrayList(Collections.singletonList(FS.getIFile(new File(TestJdk.RT_JAR))));
        // main's new binary path no longer holds lib, so the jar behind q.B is gone too.
        client.changeCPL(main, main.getSourcePaths(), rtOnly, Collections.singleton(a), Collections.emptySet(), null);
        client.synchronize();
        assertEquals(Collections.singletonMap("A.java", "No type of this name exists in package q."), messages(main.getFilesWithDiagnostics()));
    }

    /**
     * A job whose error report throws still counts as done, its worker runs the next job, and the
     * pool's shutdown completes.
     */
    @Test(timeout = 20000)
    public void aJobWhoseErrorReportThrowsDoesNotHangThePool() throws Exception
    {
        // One worker, so the good job can only run after the bad one has left the same thread.
        javelin.client.ThreadPool pool = new javelin.client.ThreadPool(1, Thread.NORM_PRIORITY);
        pool.addJob(new javelin.client.Job() {
            // run throws, and logException throws again, as a client context that rethrows would.
            protected void run() { throw new IllegalStateException("job failed"); }
            protected void logException(Throwable t) { throw new RuntimeException("client context rethrows", t); }
            protected String getName() { return "bad"; }
        });
        final List<String> done = new ArrayList<String>();
        pool.addJob(new javelin.client.Job() {
            protected void run() { done.add("good"); }
            protected void logException(Throwable t) { }
            protected String getName() { return "good"; }
        });
        // The 20-second timeout fails the test if this never returns.
        pool.blockUntilEmpty();
        assertEquals(Arrays.asList("good"), done);
        // shutdown takes an application, so a bare Javelin supplies one; the call below waits for
        // it to finish.
        pool.shutdown(new javelin.Javelin(false, false, false).createApplication("t"));
        pool.blockDuringShutdown();
    }

    @Test
    public void appliesChangesToClassFiles() throws Exception
    {
        File classes = tmp.newFolder("classes");
        String lib = "package q; public class B { public int g() { return 42; } }";
        IFile b = javac(classes, "lib/q/B.java", lib);
        IFile a = write("main/p/A.java", "package p; class A { int f() { return new q.B().g(); } }");
        // The class folder is main's extra binary path, and B.class is registered as its class
        // file before compiling.
        ICPL cpl = cpl(ClientUtils.createJavelin().createApplication("app"), "main", FS.getIFile(classes), a);
        cpl.addClassFiles(FS.getIFile(classes), Collections.singleton(b));
        // No synchronize follows, so the diagnostics are read right after compile returns.
        client.compile(cpl, null);
        assertEquals(Collections.emptyMap(), messages(cpl.getFilesWithDiagnostics()));

        // Recompiling replaces B.class at the same path, so the change is reported with the same
        // IFile b.
        javac(classes, "lib/q/B.java", lib.replace("g()", "h()"));
        client.applyChanges(Collections.singletonList(new FileChange(FileChange.FILE_CHANGE_MODIFICATION, b)));
        client.synchronize();
        assertEquals("No method of q.B matches g().", messages(cpl.getFilesWithDiagnostics()).get("A.java"));

        // Deleted on disk, reported removed, then recompiled and reported added; after the
        // addition A is clean again.
        new File(classes, "q/B.class").delete();
        client.applyChanges(Collections.singletonList(new FileChange(FileChange.FILE_CHANGE_REMOVAL, b)));
        client.synchronize();
        javac(classes, "lib/q/B.java", lib);
        client.applyChanges(Collections.singletonList(new FileChange(FileChange.FILE_CHANGE_ADDITION, b)));
        client.synchronize();
        assertEquals(Collections.emptyMap(), messages(cpl.getFilesWithDiagnostics()));
    }

    @Test
    public void tellsFileListenersAndTheClientOfChangedFiles() throws Exception
    {
        final IFile a = write("main/p/A.java", "package p; class A { }");
        final IFile config = write("main/p/a.cfg", "x");
        final List<String> log = Collections.synchronizedList(new ArrayList<String>());
        // The client context logs each file the application asks it to watch.
        IApplication app = ClientUtils.createJavelin().createApplication("app", new NullClientContext() {
            public void addFileListener(IFile file) { log.add("listen " + file.getName()); }
        });
        final ICPL cpl = cpl(app, "main", null, a);
        cpl.addChangeListener(new IFileListener() {
            // init returns the files the listener depends on; the log expects the config to reach
            // addFileListener.
            public Set init(ICPL c) { return new HashSet(Collections.singleton(config)); }
            public Set notify(FileChange change, Set deps)
            {
                // notify returns the source files to recheck, here A, so changing the config leads
                // to a check of A.
                log.add("notify " + change.getFile().getName());
                return new HashSet(Collections.singleton(cpl.getSourceFile(a)));
            }
        }, getClass());
        client.addChangeListener(new IChangeListener() {
            public void fileChanged(FileChangeEvent event) { log.add("checked " + event.getFile().getIFile().getName()); }
        });
        List<FileChange> changes = Collections.singletonList(new FileChange(FileChange.FILE_CHANGE_MODIFICATION, config));
        client.applyChanges(changes);
        client.synchronize();
        // Polls at most 100 times 50 ms, five seconds in all.
        for (int i = 0; i < 100 && !log.contains("checked A.java"); i++)
            Thread.sleep(50); // the change notifier runs on its own thread
        // Removed before the second change, so notify must not run again and the log keeps exactly
        // three entries.
        cpl.removeChangeListener(getClass());
        client.applyChanges(changes);
        assertEquals(Arrays.asList("listen a.cfg", "notify a.cfg", "checked A.java"), log);
    }

    @Test
    public void checksOneFileAndGivesItsLocator() throws Exception
    {
        IFile b = write("main/p/B.java", B.replace("42", "x"));
        ICPL cpl = cpl(ClientUtils.createJavelin(), b);
        // The ISourceFile whose in-memory buffer is loaded next.
        ISourceFile sf = client.getSourceFile(b, cpl);
        sf.load(new StringReader(B.replace("42", "x")));
        // Checks just this file and returns its locator, which getLocator then hands out again.
        ILocator locator = client.checkSourceFile(sf, null);
        assertSame(locator, client.getLocator(sf));
        assertTrue(locator.getDiagnosticList(false).hasSeverity(true, Diagnostic.Severity.ERROR));
        DiagnosticList list = locator.getDiagnosticList(true); // line info is kept
        Diagnostic d = list.get(true, Diagnostic.Severity.ERROR).get(0);
        assertEquals(0, list.getEndingLine(d));
        // x sits where 42 did, so B.indexOf("42") + 1 is the column just after the one-character
        // x.
        assertEquals(B.indexOf("42") + 1, list.getEndingColumn(d));
        assertEquals(B.replace("42", "x"), list.getStartingLineText(d));
        assertTrue(list.toString(), list.toString().contains(d.getMessage()));
        assertNotNull(locator.getAst().getRoot());
    }

    @Test
    public void relexesAndReparsesAnEditBuffer() throws Exception
    {
        IFile b = write("main/p/B.java", B);
        ISourceFile sf = cpl(ClientUtils.createJavelin(), b).getSourceFile(b);
        // Replacing "42;" by "4" leaves return 4 without its semicolon.
        String text = B.replace("42;", "4");
        sf.load(new StringReader(text));
        assertTrue(sf.getAst().getDiagnosticList(true).hasSeverity(true, Diagnostic.Severity.ERROR));
        // Replaces the one character 4 at its offset with "43;", which gives B with 43.
        sf.incLex(text.indexOf('4'), 1, "43;");
        assertEquals(B.replace("42", "43"), sf.getText().getText());
        // The edit leaves no diagnostic at INFO or any level the filter admits.
        assertFalse(sf.getAst().getDiagnosticList(true).hasSeverity(true, Diagnostic.Severity.INFO));
        // After unload the text comes from disk again, which still holds B.
        sf.unload();
        assertFalse(sf.isLoaded());
        assertEquals(B, sf.getText().getText());
        sf.load(new StringReader(text)); // a second load parses the new text
        sf.getAst();
        // Loading B over the parsed broken text must give a clean AST, and loading the broken text
        // again must bring the error back.
        sf.load(new StringReader(B));
        assertFalse(sf.getAst().getDiagnosticList(true).hasSeverity(true, Diagnostic.Severity.INFO));
        sf.load(new StringReader(text));
        assertTrue(sf.getAst().getDiagnosticList(true).hasSeverity(true, Diagnostic.Severity.ERROR));
    }

    /** A plug-in language for the autoload jar. */
    public static class DemoLanguage extends XmlExtensionLanguage
    {
        /**
         * Registers under the extension demo and supplies no processor.
         */
        public DemoLanguage(IJavelin javelin) { super(javelin, "demo"); }
        public IXmlProcessor getProcessor(IFile file, ICPL cpl) { return null; }
        public LanguageType getLanguageType() { return LanguageType.ROOT_ONLY; }
    }

    /**
     * A Javelin factory run on every Java file (and claiming the extension "jx"): its check result is the names of the methods of the
     * file's types; the processors of other files read the stored result of the file "watched" and
     * so depend on it.
     */
    public static class DemoFactory implements IJavelinAnnotationProcessorFactory
    {
        /**
         * Set by tests so every other file's check reads this file's result; null turns the
         * dependency off.
         */
        static IFile watched;
        /**
         * Filled by processors and cleared and read by tests between compiles.
         */
        static final List<String> checked = Collections.synchronizedList(new ArrayList<String>());

        public Collection<String> supportedOptions() { return Collections.emptySet(); }
        /**
         * "*" claims every annotation type, so the factory runs for files without annotations.
         */
        public Collection<String> supportedAnnotationTypes() { return Collections.singleton("*"); }
        /**
         * Null on the plain apt route; only the Javelin route below supplies a processor.
         */
        public AnnotationProcessor getProcessorFor(Set<AnnotationTypeDeclaration> atds, AnnotationProcessorEnvironment env) { return null; }
        public String[] getFileExtensions() { return new String[] { "jx" }; }
        public IJavelinAnnotationProcessor getJavelinAptProcessorFor(Set<AnnotationTypeDeclaration> atds,
                final IJavelinAnnotationProcessorEnvironment env)
        {
            return new IJavelinAnnotationProcessor() {
                public ICheckResult check()
                {
                    // Only the first type is used; an environment with no types would throw
                    // NoSuchElementException.
                    TypeDeclaration type = env.getTypeDeclarations().iterator().next();
                    // A TreeSet sorts names, so B with g and h records "B[g, h]" whatever the
                    // declaration order.
                    Set<String> methods = new TreeSet<String>();
                    for (MethodDeclaration method : type.getMethods())
                        methods.add(method.getSimpleName());
                    checked.add(type.getSimpleName() + methods);
                    // The watched file is skipped by name prefix: for watched B.java, type B does
                    // not read its own result while A does.
                    if (watched != null && !watched.getName().startsWith(type.getSimpleName()))
                        env.getJavelinEnvironment().getLastCheckResult(watched, DemoFactory.class.getName());
                    // Stored as the file's last check result under DemoFactory's class name.
                    return new CheckResultMap(Collections.singletonMap("methods", methods));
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
        // The trailing "# the language" is a comment in service-file syntax, which the loader must
        // drop.
        out.putNextEntry(new JarEntry("META-INF/services/com.bea.compiler.ILanguage"));
        out.write((DemoLanguage.class.getName() + " # the language\n").getBytes("UTF-8"));
        out.putNextEntry(new JarEntry("META-INF/services/com.sun.mirror.apt.AnnotationProcessorFactory"));
        out.write(DemoFactory.class.getName().getBytes("UTF-8"));
        out.close();
        // The parent of the autoload folder, i.e. home.
        System.setProperty("JAVELIN_HOME", jar.getParentFile().getParent());
        IJavelin javelin;
        try
        {
            javelin = ClientUtils.createJavelin();
        }
        finally
        {
            // Cleared at once so other tests use the default home.
            System.clearProperty("JAVELIN_HOME");
        }
        assertTrue(javelin.getLanguage("demo") instanceof DemoLanguage);
        assertTrue(javelin.getDefaultLanguageForExtension("demo") instanceof DemoLanguage);
        assertTrue(javelin.getXmlFileExtensions().contains("demo"));
        assertTrue(javelin.getAnnotationProcessorFactories().get(0) instanceof DemoFactory);
        // The factory's jx extension maps to the Java language.
        assertSame(javelin.getJavaLanguage(), javelin.getDefaultLanguageForExtension("jx"));
    }

    /**
     * Without JAVELIN_HOME the install folder is four levels above Javelin.class, here
     * "home dir/lib/classes", whose path holds a space.
     */
    @Test
    public void autoloadsFromADiscoveredHomeWithASpace() throws Exception
    {
        File home = tmp.newFolder("home dir");
        File jar = new File(tmp.newFolder("home dir", "autoload"), "demo.jar");
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        out.putNextEntry(new JarEntry("META-INF/services/com.sun.mirror.apt.AnnotationProcessorFactory"));
        out.write(DemoFactory.class.getName().getBytes("UTF-8"));
        out.close();
        // A symbolic link to where Javelin.class was loaded from; four levels above
        // javelin/Javelin.class is then "home dir".
        File classes = new File(home, "lib/classes");
        classes.getParentFile().mkdir();
        File own = new File(Javelin.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        java.nio.file.Files.createSymbolicLink(classes.toPath(), own.toPath());
        List<URL> urls = new ArrayList<URL>();
        // Every class path entry is kept except Javelin's, which is swapped for the link, so the
        // new loader sees the same classes under the spaced path.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
            urls.add((new File(entry).equals(own) ? classes : new File(entry)).toURI().toURL());
        // The platform loader as parent keeps the test's own loader out, so ClientUtils and
        // Javelin load afresh through the link.
        ClassLoader loader = new URLClassLoader(urls.toArray(new URL[urls.size()]), ClassLoader.getPlatformClassLoader());
        // Reflection, because these classes come from another loader and a cast to IJavelin would
        // fail.
        Object javelin = loader.loadClass(ClientUtils.class.getName()).getMethod("createJavelin").invoke(null);
        List factories = (List) javelin.getClass().getMethod("getAnnotationProcessorFactories").invoke(javelin);
        // Compared by name, since class objects from different loaders differ.
        assertEquals(DemoFactory.class.getName(), factories.get(0).getClass().getName());
    }

    /** A per-CPL feature. */
    public static class DemoFeature implements ICPLFeature
    {
        ICPL cpl;
        /**
         * Called by the CPL that creates the feature; the test checks it received that CPL.
         */
        public void setCPL(ICPL cpl) { this.cpl = cpl; }
    }

    @Test
    public void keepsFeaturesAndCheckResultsPerCpl() throws Exception
    {
        IJavelin javelin = new Javelin(false, false, true, DemoFactory.class.getName(), null);
        // Runnable is only the lookup key; each CPL gets a DemoFeature for it.
        javelin.registerFeature(Runnable.class, DemoFeature.class);
        IFile a = write("main/p/A.java", "package p; class A { }");
        // B is watched, so A's processor reads B's result and A depends on B.
        IFile b = DemoFactory.watched = write("main/p/B.java", B);
        ICPL cpl = cpl(javelin, a, b);
        DemoFeature feature = (DemoFeature) cpl.getFeature(Runnable.class);
        assertSame(cpl, feature.cpl);
        // A second lookup returns the same instance.
        assertSame(feature, cpl.getFeature(Runnable.class));
        try
        {
            client.compile(cpl, null);
            client.synchronize();
            // B's stored result maps methods to just g.
            assertEquals(Collections.singletonMap("methods", Collections.singleton("g")),
                         cpl.getLastCheckResult(b, DemoFactory.class.getName()));
            DemoFactory.checked.clear();
            // B gains a method h, so its result changes.
            write("main/p/B.java", B.replace("}", "} void h() { }"));
            client.compileAsync(cpl, Collections.singleton(b));
            client.synchronize();
            // B is checked first, then A because its check read B's changed result.
            assertEquals(Arrays.asList("B[g, h]", "A[]"), DemoFactory.checked);

            DemoFactory.checked.clear();
            // The edit changes g's body as well, but B's method names stay g and h.
            write("main/p/B.java", B.replace("42", "43").replace("}", "} void h() { }"));
            client.compileAsync(cpl, Collections.singleton(b));
            client.synchronize();
            // B's result equals the stored one, so A is not checked again.
            assertEquals(Arrays.asList("B[g, h]"), DemoFactory.checked);
        }
        finally
        {
            // Cleared even on failure, as in the build test above.
            DemoFactory.watched = null;
        }
    }
}
