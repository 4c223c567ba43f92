/*
 * Checks type queries of a compiler client against a small project. project compiles three library
 * sources with the system javac, packs four of their class files into lib.jar by hand, builds an
 * application and CPL over rt.jar, lib.jar and three source files, then compiles, synchronizes and
 * asserts there are no errors. Every test but the parsing one calls project first and then queries
 * client and cpl. close runs after each test, shutting the client and clearing the static fields
 * JamFactory fills. The two JAM tests hand JamFactory to the Javelin, so its processor runs during
 * project's compile and leaves its results in those statics for the test to read.
 */
package javelin.mirror;

import static org.junit.Assert.*;

import com.bea.compiler.IApplication;
import com.bea.compiler.IAst;
import com.bea.compiler.ICPL;
import com.bea.compiler.IJavelin;
import com.bea.compiler.ILocator;
import com.bea.compiler.ISourceFile;
import com.bea.compiler.IToken;
import com.bea.compiler.ITokenStream;
import com.bea.compiler.client.ClientUtils;
import com.bea.compiler.client.MirrorUtils;
import com.bea.compiler.client.TypeDescriptor;
import com.bea.languages.java.IJavaLanguage;
import com.bea.languages.java.jam.JamPrinter;
import com.bea.languages.java.jam.JavelinClassBuilder;
import com.bea.languages.java.jam.MirrorClassBuilder;
import com.bea.wlw.filesystem.IFile;
import com.sun.mirror.apt.AnnotationProcessor;
import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.apt.AnnotationProcessorFactory;
import com.sun.mirror.declaration.AnnotationMirror;
import com.sun.mirror.declaration.AnnotationTypeDeclaration;
import com.sun.mirror.declaration.AnnotationTypeElementDeclaration;
import com.sun.mirror.declaration.AnnotationValue;
import com.sun.mirror.declaration.ClassDeclaration;
import com.sun.mirror.declaration.FieldDeclaration;
import com.sun.mirror.declaration.MethodDeclaration;
import com.sun.mirror.declaration.PackageDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;
import com.sun.mirror.type.ArrayType;
import com.sun.mirror.type.PrimitiveType;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import javelin.Javelin;
import javelin.TestJdk;
import javelin.java.ast.Block;
import javelin.java.typesystem.IClass;
import javelin.java.typesystem.Name;

import org.apache.xmlbeans.impl.jam.JAnnotation;
import org.apache.xmlbeans.impl.jam.JClass;
import org.apache.xmlbeans.impl.jam.JMethod;
import org.apache.xmlbeans.impl.jam.JamServiceFactory;
import org.apache.xmlbeans.impl.jam.JamServiceParams;
import org.apache.xmlbeans.impl.jam.provider.JamClassBuilder;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import workshop.util.filesystem.FS;

/**
 * Type queries of a client: fragments parsed, names resolved and looked up, mirror views of the
 * types and JAM classes built from them, on sources and on a jar the test compiles.
 */
public class TypeQueriesTest
{
    /**
     * A new root per test keeps the fixed names project creates (jarsrc, jarclasses, src, lib.jar)
     * from meeting those of an earlier test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by project; it stays null in parsesFragmentsAndTokenizes, which never builds a project.
     */
    private ICPL cpl;
    /**
     * Opened in project; close checks it for null because the parsing test never opens one.
     */
    private ClientUtils.I client;

    @After
    public void close()
    {
        if (client != null)
            client.closeAndWait();
        // JamFactory's results are static and outlive a test, so they are cleared here; otherwise
        // a JAM test could pass on values left by an earlier run of the processor.
        JamFactory.widget = JamFactory.base = JamFactory.helper = null;
        JamFactory.printed = JamFactory.boxed = null;
    }

    /** The jar's classes: a generic base class, an interface and an annotation type with defaults. */
    private static final String[] JAR_SOURCES = {
        "lib/Base.java", "package lib; public class Base<T> { public T value;"
            + " public void run(int n) throws java.io.IOException {} protected static class Inner {} }",
        "lib/Figure.java", "package lib; public interface Figure { int sides(); }",
        "lib/Tag.java", "package lib; @java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)"
            + " public @interface Tag { String value() default \"none\"; int weight() default 1; }",
    };

    /** The sources of the CPL. */
    private static final String[] SOURCES = {
        "app/Widget.java", "package app;\nimport lib.*;\n/** A widget. */\n@Tag(\"w\")\n"
            + "public class Widget extends Base<String> implements Figure {\n"
            + "  private int count;\n  public int sides() { return count; }\n"
            + "  public static class Part {}\n}\nclass Helper { @Mark(Kind.ON) public void set(String... names) {}\n"
            + "  enum Kind { ON }\n  @interface Mark { Kind value(); }\n  java.util.Map<String, int[]> m;\n}\n",
        "other/User.java", "package other;\npublic class User { app.Widget w; }\n",
        "m/Box.java", "package m;\npublic class Box {\n  public interface Lid { void open(); }\n"
            + "  public static class Oops extends Exception {}\n  public static class Outer { public static class Deep {} }\n  public static class Gen<E> { public class In {} }\n"
            + "  String label;\n  public Outer.Deep[] get(String s) throws Oops { return null; }\n}\n"
            + "enum Mode { ON }\n@interface Note {}\n",
    };

    /** Compiles JAR_SOURCES into lib.jar and makes a CPL over SOURCES with rt.jar and lib.jar. */
    private void project(IJavelin javelin) throws Exception
    {
        File jarSrc = tmp.newFolder("jarsrc"), jarOut = tmp.newFolder("jarclasses"), src = tmp.newFolder("src");
        // The javac arguments are the output folder after -d, then the path of each written
        // library source.
        List<String> args = new ArrayList<String>(Arrays.asList("-d", jarOut.getPath()));
        for (File f : write(jarSrc, JAR_SOURCES))
            args.add(f.getPath());
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        // With null streams javac uses the standard streams; a result of 0 means all three library
        // sources compiled.
        assertEquals(0, javac.run(null, null, null, args.toArray(new String[args.size()])));
        File jar = new File(tmp.getRoot(), "lib.jar");
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        // Base$Inner is the class file javac writes for the nested Base.Inner; each entry keeps
        // the lib/ package path so the CPL finds the classes as lib.Base and so on.
        for (String name : new String[] { "Base", "Base$Inner", "Figure", "Tag" }) {
            out.putNextEntry(new JarEntry("lib/" + name + ".class"));
            out.write(Files.readAllBytes(new File(jarOut, "lib/" + name + ".class").toPath()));
        }
        // The jar is closed, and so written out in full, before the CPL reads it.
        out.close();

        IApplication app = javelin.createApplication("types");
        cpl = app.createCPL("types");
        // Binary path order: the JDK's rt.jar from TestJdk, then lib.jar, which supplies lib.Base,
        // lib.Figure and lib.Tag to the sources.
        cpl.initializeBinaryPaths(new ArrayList<IFile>(Arrays.asList(
            FS.getIFile(new File(TestJdk.RT_JAR)), FS.getIFile(jar))));
        // With src as the root, src/app/Widget.java belongs to package app, matching each source's
        // package line.
        cpl.setSourcePaths(new IFile[] { FS.getIFile(src) });
        Set<IFile> files = new HashSet<IFile>();
        for (File f : write(src, SOURCES))
            files.add(FS.getIFile(f));
        cpl.addSourceFiles(files);
        client = ClientUtils.get(app);
        // compile and then synchronize come before diagnostics are read; when the Javelin names
        // JamFactory, its processor has run by the time project returns, since the JAM tests read
        // its results right after.
        client.compile(cpl, null);
        client.synchronize();
        // Only errors fail the run; warnings are allowed. The message lists the files that have
        // diagnostics.
        assertFalse(cpl.getFilesWithDiagnostics().keySet().toString(), ClientUtils.hasErrors(cpl.getFilesWithDiagnostics()));
    }

    /**
     * Takes path and text in turn, so JAR_SOURCES with six entries gives three files. Parent
     * folders are made for the package path, the text is written as UTF-8, and the files come back
     * in array order.
     */
    private static List<File> write(File dir, String[] namesAndTexts) throws Exception
    {
        List<File> files = new ArrayList<File>();
        // i steps by two with the text at i + 1, so the array's length must be even or the last
        // read goes past its end.
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            File f = new File(dir, namesAndTexts[i]);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), namesAndTexts[i + 1].getBytes("UTF-8"));
            files.add(f);
        }
        return files;
    }

    /** Fragments parse to the node asked for, and text is cut into tokens. */
    @Test
    public void parsesFragmentsAndTokenizes()
    {
        // A fresh Javelin and no project, so cpl and client stay null in this test.
        IJavaLanguage java = ClientUtils.createJavelin().getJavaLanguage();

        IAst method = java.parseMethod("public int twice(int a) { return a * 2; }");
        // The method fragment must parse with no diagnostic of error severity.
        assertFalse(method.getDiagnosticList(true).hasSeverity(true, com.bea.compiler.Diagnostic.Severity.ERROR));
        javelin.java.ast.MethodDeclaration m = (javelin.java.ast.MethodDeclaration) method.getRoot();
        assertEquals("twice", m.getName());
        assertEquals(1, m.getNumParameters());

        IAst type = java.parseType("class Inner { int x; void f() {} }");
        assertEquals(8, type.getRoot().getNodeType());
        // A method given to parseType yields no root at all, and empty text yields an error
        // diagnostic.
        assertNull(java.parseType("void f() {}").getRoot());
        assertTrue(java.parseType("").getDiagnosticList(true).hasSeverity(true, com.bea.compiler.Diagnostic.Severity.ERROR));
        javelin.java.JavaAstPrinter printer = new javelin.java.JavaAstPrinter();
        // A labeled for-each over a wildcard type; only the start of the printed text is compared,
        // so the layout of the empty body is left open.
        printer.formatNode(java.parseStatement("a: for (Map.Entry<String, ?> e : m) {}").getRoot());
        assertTrue(printer.getOutput(), printer.getOutput().startsWith("a: for (Map.Entry<String, ?> e : m)"));

        IAst block = java.parseStatements("int i = 0; i++; return;");
        // The three statements come back as the three children of one Block root.
        assertEquals(3, ((Block) block.getRoot()).getChildren().size());
        assertNotNull(java.parseStatement("if (a) b = 1; else b = 2;").getRoot());
        assertNotNull(java.parseExpression("a instanceof java.util.List && b[0] > 1").getRoot());

        ITokenStream tokens = java.tokenize("x = 10; // done");
        List<String> lexemes = new ArrayList<String>();
        // Iterating from offset 0 with true keeps whitespace and comment tokens, as the expected
        // list shows: single spaces and "// done" are lexemes of their own.
        for (Iterator it = tokens.getIterator(0, true); it.hasNext(); )
            lexemes.add(((IToken) it.next()).getLexeme());
        assertEquals(Arrays.asList("x", " ", "=", " ", "10", ";", " ", "// done"), lexemes);
        // parseExpression also takes a token stream; the root of a * (b + 1) is a binary
        // expression.
        assertTrue(java.parseExpression(java.tokenize("a * (b + 1)")).getRoot() instanceof javelin.java.ast.BinaryExpression);
    }

    /** Names resolve to classes from sources and from the jar. */
    @Test
    public void resolvesTypesFromSourcesAndJar() throws Exception
    {
        project(ClientUtils.createJavelin());
        IApplication app = cpl.getApplication();
        Name name = app.toName("app.Widget");
        // toName hands back the same Name object for the dotted text, for the segment array and
        // for a simple name under the package's Name, which is why assertSame holds.
        assertSame(name, app.toName(new String[] { "app", "Widget" }));
        assertSame(name, app.toName("Widget", app.toName("app")));

        // The source class resolves with its superclass shown with type arguments: Base<String>
        // from the jar.
        IClass widget = client.getResolvedClass(name, cpl, true);
        assertTrue(widget.isSource());
        assertEquals("lib.Base<java.lang.String>", widget.getSuperclass().getDisplayName());
        // A Name for a jar type goes through cpl.getType before resolving; a name that no class
        // has gives null from getType.
        IClass figure = client.getResolvedClass(cpl.getType(app.toName("lib.Figure")));
        assertFalse(figure.isSource());
        assertTrue(figure.isInterface());
        assertNull(cpl.getType(app.toName("lib.Missing")));
    }

    /**
     * Simple names and prefixes find types of sources and jar; the locator's file filters them.
     * The implementation reads the three flags as sourceOnly, prefixMatch, matchCase.
     */
    @Test
    public void findsTypesByPrefix() throws Exception
    {
        project(ClientUtils.createJavelin());
        // "wid" as a case-insensitive prefix over sources finds only app.Widget, with its package,
        // source flag and file.
        List<TypeDescriptor> found = client.getMatchingTypes("wid", true, true, false, cpl);
        assertEquals(1, found.size());
        TypeDescriptor widget = found.get(0);
        assertEquals("app.Widget", widget.getTypeName().toString());
        assertEquals("app", widget.getPackage().toString());
        assertTrue(widget.isSourceType());
        assertTrue(widget.getIFile().getName().startsWith("Widget"));
        // With matchCase set, "wid" no longer matches Widget, so the list is empty.
        assertTrue(client.getMatchingTypes("wid", false, true, true, cpl).isEmpty());

        // An exact, case-sensitive name outside the sources reaches the jar's interface; with
        // sourceOnly set it is gone, and lowercase "figure" without matchCase finds it once.
        TypeDescriptor figure = client.getMatchingTypes("Figure", false, false, true, cpl).get(0);
        assertEquals("lib.Figure", figure.getTypeName().toString());
        assertFalse(figure.isSourceType());
        assertTrue(client.getMatchingTypes("Figure", true, false, true, cpl).isEmpty());
        assertEquals(1, client.getMatchingTypes("figure", false, false, false, cpl).size());
        // The member class Widget.Part is found by its simple name and marked nested.
        assertTrue(client.getMatchingTypes("Part", true, false, true, cpl).get(0).isNested());

        // Locator of other/User.java, used to judge access from package other.
        ILocator user = client.checkSourceFile(cpl.getSourceFile(FS.getIFile(new File(tmp.getRoot(), "src/other/User.java"))), null);
        assertEquals(1, client.getMatchingTypes("Helper", true, false, true, cpl).size());
        // Helper is package-private in app, so it is found but not accessible from other; the
        // public Widget is.
        assertTrue(client.getAccessibleTypes("Helper", true, false, true, cpl, user).isEmpty());
        assertEquals(1, client.getAccessibleTypes("Widget", true, false, true, cpl, user).size());
    }

    /**
     * Mirror views of a source type, of type texts, of a jar package, of a package with an enum, an
     * annotation type and member types, and of a file's types.
     */
    @Test
    public void givesMirrorViews() throws Exception
    {
        project(ClientUtils.createJavelin());
        // A source class seen as a mirror ClassDeclaration, with its parameterized superclass and
        // its one interface; an unknown name gives null.
        ClassDeclaration widget = (ClassDeclaration) client.getTypeDeclaration("app.Widget", cpl);
        assertEquals("lib.Base<java.lang.String>", widget.getSuperclass().toString());
        assertEquals("[lib.Figure]", widget.getSuperinterfaces().toString());
        assertNull(client.getTypeDeclaration("app.Nothing", cpl));

        // getMirrorType parses type text: generic arguments, array brackets, primitives, wildcards
        // and dotted member names.
        ArrayType array = (ArrayType) client.getMirrorType("java.util.List<lib.Figure>[]", cpl);
        assertEquals("java.util.List<lib.Figure>", array.getComponentType().toString());
        assertTrue(MirrorUtils.Type.isReferenceType(array));
        assertTrue(client.getMirrorType("int", cpl) instanceof PrimitiveType);
        assertEquals("int[][]", client.getMirrorType("int[][]", cpl).toString());
        assertEquals("? super app.Widget", client.getMirrorType("? super app.Widget", cpl).toString());
        assertEquals("app.Widget.Part", client.getMirrorType("app.Widget.Part", cpl).toString());
        // The type arguments of the outer Gen are dropped from the printed inner type, which reads
        // m.Box.Gen.In; String.valueOf turns a null result into a failed comparison rather than an
        // exception.
        assertEquals("m.Box.Gen.In", String.valueOf(client.getMirrorType("m.Box.Gen<java.lang.String>.In", cpl)));

        PackageDeclaration lib = client.getPackageDeclaration("lib", cpl);
        assertEquals("lib", lib.getQualifiedName());
        // The jar package's interfaces include the annotation type Tag, listed ahead of Figure;
        // getAnnotationTypes holds only Tag.
        assertEquals("[lib.Tag, lib.Figure]", lib.getInterfaces().toString());
        assertEquals("[lib.Tag]", lib.getAnnotationTypes().toString());
        // Enums are classes and annotation types interfaces; a class with member types is no package.
        PackageDeclaration m = client.getPackageDeclaration("m", cpl);
        assertEquals("[m.Box, m.Mode]", m.getClasses().toString());
        assertNull(client.getPackageDeclaration("m.Box", cpl));
        // Package m has no subpackages, so the list prints as [].
        assertEquals("[]", MirrorUtils.Package.getSubPackages(m).toString());

        ISourceFile file = cpl.getSourceFile(FS.getIFile(new File(tmp.getRoot(), "src/app/Widget.java")));
        List<String> names = new ArrayList<String>();
        // Named types of one file: the top-level types in declaration order come first, then the
        // member types, Widget.Part, then Helper.Kind and Helper.Mark.
        for (TypeDeclaration td : client.getNamedMirrorTypes(file))
            names.add(td.getQualifiedName());
        assertEquals(Arrays.asList("app.Widget", "app.Helper", "app.Widget.Part", "app.Helper.Kind", "app.Helper.Mark"), names);
    }

    /** Inherited members, signatures, subclass tests and annotation values with their defaults. */
    @Test
    public void answersMirrorQueries() throws Exception
    {
        project(ClientUtils.createJavelin());
        TypeDeclaration widget = client.getTypeDeclaration("app.Widget", cpl);
        Set<String> methods = new HashSet<String>();
        // getAllMethods reaches past Widget: run comes from lib.Base and hashCode from Object.
        for (MethodDeclaration m : MirrorUtils.Type.getAllMethods(widget))
            methods.add(m.getSimpleName());
        assertTrue(methods.toString(), methods.containsAll(Arrays.asList("sides", "run", "hashCode")));
        Set<String> fields = new HashSet<String>();
        for (FieldDeclaration f : MirrorUtils.Type.getAllFields(widget))
            fields.add(f.getSimpleName() + ":" + f.getType());
        // Exactly two fields: the private count and the inherited value, whose type T shows as
        // String through Widget's superclass Base<String>.
        assertEquals(new HashSet<String>(Arrays.asList("count:int", "value:java.lang.String")), fields);
        // Methods are looked up by name and parameter count; run(int) declares IOException.
        MethodDeclaration run = MirrorUtils.Type.getMethods(widget, "run", 1).get(0);
        assertEquals(1, MirrorUtils.Executable.getParameterCount(run));
        assertEquals("[java.io.IOException]", run.getThrownTypes().toString());

        // Signatures take the JVM form: L, slashes for dots, a closing semicolon, and type
        // arguments inside angle brackets.
        assertEquals("Lapp/Widget;", MirrorUtils.Type.getSignature(widget));
        assertEquals("Ljava/util/Map<Ljava/lang/String;Ljava/util/List<Llib/Figure;>;>;", MirrorUtils.Type.getSignature(
            client.getMirrorType("java.util.Map<java.lang.String, java.util.List<lib.Figure>>", cpl)));
        // Subclass and implementor checks take qualified names; String is no superclass of Widget.
        assertTrue(MirrorUtils.Type.isSubclassOf(widget, "lib.Base"));
        assertTrue(MirrorUtils.Type.isImplementorOf(widget, "lib.Figure"));
        assertFalse(MirrorUtils.Type.isSubclassOf(widget, "java.lang.String"));
        assertEquals("lib.Base<java.lang.String>", MirrorUtils.Type.getSuperType(widget).toString());
        assertTrue(MirrorUtils.DeclaredEntity.isPackage(client.getTypeDeclaration("app.Helper", cpl)));
        assertTrue(MirrorUtils.Type.isSource(widget));
        // The source check is true for app.Widget and false for lib.Base from the jar.
        assertFalse(MirrorUtils.Type.isSource(client.getTypeDeclaration("lib.Base", cpl)));

        // Widget's only annotation is @Tag("w").
        AnnotationMirror tag = widget.getAnnotationMirrors().iterator().next();
        Map<String, Object> values = new HashMap<String, Object>();
        // getAllElementValues adds defaults: the source sets only value, so weight = 1 is Tag's
        // default.
        for (Map.Entry<AnnotationTypeElementDeclaration, AnnotationValue> e : MirrorUtils.Annotation.getAllElementValues(tag).entrySet())
            values.put(e.getKey().getSimpleName(), e.getValue().getValue());
        assertEquals("w", values.get("value"));
        assertEquals(1, values.get("weight"));
        // The annotation entity is the declaration the mirror sits on.
        assertEquals(widget, MirrorUtils.Annotation.getAnnotationEntity(tag));
    }

    /** Type names of mirrors made without a locator, and package queries that find nothing. */
    @Test
    public void namesTypesOfClientMirrorsAndMissingPackages() throws Exception
    {
        project(ClientUtils.createJavelin());
        TypeDeclaration widget = client.getTypeDeclaration("app.Widget", cpl);
        MethodDeclaration run = MirrorUtils.Type.getMethods(widget, "run", 1).get(0);
        // Type names come out as text: void for run's return, int for its one parameter.
        assertEquals("void", MirrorUtils.Method.getReturnTypeName(run));
        assertEquals("[int]", MirrorUtils.Executable.getParameterTypeNames(run).toString());
        assertEquals("int", MirrorUtils.FormalParameter.getTypeName(run.getParameters().iterator().next()));
        FieldDeclaration m = client.getTypeDeclaration("app.Helper", cpl).getFields().iterator().next();
        // Generic field types keep their arguments, with ", " between them and int[] as written.
        assertEquals("java.util.Map<java.lang.String, int[]>", MirrorUtils.Field.getTypeName(m));

        PackageDeclaration app = client.getPackageDeclaration("app", cpl);
        // A class name the package lacks gives null.
        assertNull(MirrorUtils.Package.getClass(app, "Nope"));
        // Going up twice from the one-segment package app ends in null.
        assertNull(MirrorUtils.Package.getParentPackage(MirrorUtils.Package.getParentPackage(app)));
    }

    /**
     * Builds JAM classes of the source types and of the jar's base class while the CPL is checked,
     * and prints them there (JAM fills a class when it is first read, and the mirrors work only
     * while the processor runs); reads the types named in m.Box and whether a missing class is
     * unresolved there too.
     */
    public static class JamFactory implements AnnotationProcessorFactory
    {
        /**
         * Filled by the processor during project's compile and read by buildsJamClasses and
         * printsJamClasses; close clears them.
         */
        static JClass widget, base, helper;
        /**
         * printed holds what JamPrinter wrote; boxed joins six facts about m.Box into one
         * space-separated line.
         */
        static String printed, boxed;

        public Collection<String> supportedOptions() { return Collections.emptyList(); }

        public Collection<String> supportedAnnotationTypes() { return Collections.singleton("lib.Tag"); }

        /**
         * env is final so the anonymous processor can use it when process is called.
         */
        public AnnotationProcessor getProcessorFor(Set<AnnotationTypeDeclaration> types, final AnnotationProcessorEnvironment env)
        {
            return new AnnotationProcessor() {
                public void process()
                {
                    // Source types are built with JavelinClassBuilder and the jar's lib.Base with
                    // MirrorClassBuilder; each load makes its own JAM service.
                    widget = load(new JavelinClassBuilder(env), "app.Widget");
                    helper = load(new JavelinClassBuilder(env), "app.Helper");
                    base = load(new MirrorClassBuilder(env), "lib.Base");
                    // JamPrinter writes to System.out, so the stream is swapped for a byte buffer
                    // and put back in finally even if printing throws.
                    java.io.PrintStream out = System.out;
                    java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
                    System.setOut(new java.io.PrintStream(bytes, true));
                    try {
                        JamPrinter.printClass(widget);
                        JamPrinter.printClass(base);
                        for (JMethod m : helper.getDeclaredMethods())
                            JamPrinter.printMethod(m);
                        // The first field of Helper's first member type is Kind's constant ON; the
                        // next line prints Helper's own field m.
                        JamPrinter.printField(helper.getClasses()[0].getDeclaredFields()[0]);
                        JamPrinter.printField(helper.getDeclaredFields()[0]);
                    } finally {
                        System.setOut(out);
                    }
                    // The buffer becomes text in the platform's default charset.
                    printed = bytes.toString();
                    // boxed reads, in order: the type of label, the return and parameter types of
                    // get, its thrown type, whether Lid.open is abstract, and whether m.Missing
                    // loads as unresolved. The indices rely on Box declaring one field, one method
                    // and Lid as its first member type.
                    JClass box = load(new JavelinClassBuilder(env), "m.Box");
                    JMethod get = box.getDeclaredMethods()[0];
                    boxed = box.getDeclaredFields()[0].getType().getQualifiedName() + " "
                        + get.getReturnType().getQualifiedName() + " " + get.getParameters()[0].getType().getQualifiedName()
                        + " " + get.getExceptionTypes()[0].getQualifiedName() + " " + box.getClasses()[0].getDeclaredMethods()[0].isAbstract()
                        + " " + load(new MirrorClassBuilder(env), "m.Missing").isUnresolvedType();
                }
            };
        }

        /**
         * A new JAM service per call with just this builder and class; an IOException from
         * building it is rethrown unchecked, so process needs no throws clause.
         */
        private static JClass load(JamClassBuilder builder, String name)
        {
            try {
                JamServiceParams params = JamServiceFactory.getInstance().createServiceParams();
                params.addClassBuilder(builder);
                params.includeClass(name);
                return JamServiceFactory.getInstance().createService(params).getClassLoader().loadClass(name);
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** JAM classes built from the mirrors of a source type and of a jar type. */
    @Test
    public void buildsJamClasses() throws Exception
    {
        // The Javelin is given JamFactory's name, so its processor runs while project compiles the
        // CPL.
        project(new Javelin(false, false, false, JamFactory.class.getName(), null));
        JClass widget = JamFactory.widget;
        assertEquals("app.Widget", widget.getQualifiedName());
        assertEquals("lib.Base", widget.getSuperclass().getQualifiedName());
        Set<String> methods = new HashSet<String>();
        for (JMethod m : widget.getMethods())
            methods.add(m.getSimpleName());
        assertTrue(methods.toString(), methods.containsAll(Arrays.asList("sides", "run", "hashCode")));
        assertEquals("lib.Figure", widget.getInterfaces()[0].getQualifiedName());
        // The doc comment comes back without its delimiters and keeps the space before the closing
        // mark.
        assertEquals("A widget. ", widget.getComment().getText());
        JAnnotation tag = widget.getAnnotation("lib.Tag");
        assertEquals("w", tag.getValue("value").asString());
        assertEquals(1, tag.getValue("weight").asInt());
        assertEquals("int", widget.getDeclaredFields()[0].getType().getQualifiedName());
        // JAM writes member classes with '$', as in app.Widget$Part.
        assertEquals("app.Widget$Part", widget.getClasses()[0].getQualifiedName());
        // The import lib.* shows up as an imported package.
        assertEquals("lib", widget.getImportedPackages()[0].getQualifiedName());

        JClass base = JamFactory.base;
        // base's first declared method is run, and its first field is the public value.
        JMethod run = base.getDeclaredMethods()[0];
        assertEquals("run", run.getSimpleName());
        assertEquals("int", run.getParameters()[0].getType().getQualifiedName());
        assertEquals("java.io.IOException", run.getExceptionTypes()[0].getQualifiedName());
        assertTrue(base.getDeclaredFields()[0].isPublic());

        JClass helper = JamFactory.helper;
        // Kind's constant has the type app.Helper$Kind, and Helper's second member type is the
        // annotation Mark.
        assertEquals("app.Helper$Kind", helper.getClasses()[0].getDeclaredFields()[0].getType().getQualifiedName());
        assertTrue(helper.getClasses()[1].isAnnotationType());
        JMethod set = null;
        for (JMethod m : helper.getDeclaredMethods())
            if (m.getSimpleName().equals("set"))
                set = m;
        // The varargs String... parameter is typed String[], and the annotation value Kind.ON
        // keeps its enum type.
        assertEquals("java.lang.String[]", set.getParameters()[0].getType().getQualifiedName());
        assertEquals("app.Helper$Kind", set.getAnnotation("app.Helper$Mark").getValue("value").getType().getQualifiedName());
        // The generic field m is reported by its raw qualified name java.util.Map.
        assertEquals("java.util.Map", helper.getDeclaredFields()[0].getType().getQualifiedName());
        // Declared types, nested names with '$' at each level, abstract interface methods, a missing class unresolved.
        assertEquals("java.lang.String m.Box$Outer$Deep[] java.lang.String m.Box$Oops true true", JamFactory.boxed);
    }

    /** The printed JAM classes show the members, the superclass and the annotation values. */
    @Test
    public void printsJamClasses() throws Exception
    {
        project(new Javelin(false, false, false, JamFactory.class.getName(), null));
        // Line ends are normalized so the "\n" markers below match whatever line separator the
        // platform prints.
        String printed = JamFactory.printed.replace("\r\n", "\n");
        assertTrue(printed.contains("\nClass app.Widget\n"));
        // The label is padded with spaces as JamPrinter lays it out.
        assertTrue(printed.contains("\ngetSuperclass()           = lib.Base\n"));
        assertTrue(printed.contains("\nvalue = w, type is java.lang.String\n"));
        assertTrue(printed.contains("\nweight = 1, type is int\n"));
        assertTrue(printed.contains("\nField private int app.Widget.count\n"));
        assertTrue(printed.contains("\nMethod public void run(int) throws java.io.IOException\n"));
        assertTrue(printed.contains("\nClass lib.Base\n"));
    }
}
