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
import com.bea.compiler.client.TypeDescriptor;
import com.bea.languages.java.IJavaLanguage;
import com.bea.wlw.filesystem.IFile;
import com.sun.mirror.declaration.ClassDeclaration;
import com.sun.mirror.declaration.PackageDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;
import com.sun.mirror.type.ArrayType;
import com.sun.mirror.type.PrimitiveType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import javelin.TestJdk;
import javelin.java.ast.Block;
import javelin.java.ast.MethodDeclaration;
import javelin.java.typesystem.IClass;
import javelin.java.typesystem.Name;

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
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private IJavelin javelin;
    private ICPL cpl;
    private ClientUtils.I client;

    @After
    public void close()
    {
        if (client != null)
            client.closeAndWait();
    }

    /** The jar's classes: a generic base class, an interface and an annotation type with defaults. */
    private static final String[] JAR_SOURCES = {
        "lib/Base.java", "package lib; public class Base<T> { public T value;"
            + " public void run(int n) throws java.io.IOException {} protected static class Inner {} }",
        "lib/Shape.java", "package lib; public interface Shape { int sides(); }",
        "lib/Tag.java", "package lib; @java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)"
            + " public @interface Tag { String value() default \"none\"; int weight() default 1; }",
    };

    /** The sources of the CPL. */
    private static final String[] SOURCES = {
        "app/Widget.java", "package app;\nimport lib.*;\n/** A widget. */\n@Tag(\"w\")\n"
            + "public class Widget extends Base<String> implements Shape {\n"
            + "  private int count;\n  public int sides() { return count; }\n"
            + "  public static class Part {}\n}\nclass Helper {}\n",
        "other/User.java", "package other;\npublic class User { app.Widget w; }\n",
    };

    /** Compiles JAR_SOURCES into lib.jar and makes a CPL over SOURCES with rt.jar and lib.jar. */
    private void project() throws Exception
    {
        File jarSrc = tmp.newFolder("jarsrc"), jarOut = tmp.newFolder("jarclasses"), src = tmp.newFolder("src");
        List<String> args = new ArrayList<String>(Arrays.asList("-d", jarOut.getPath()));
        for (File f : write(jarSrc, JAR_SOURCES))
            args.add(f.getPath());
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        assertEquals(0, javac.run(null, null, null, args.toArray(new String[args.size()])));
        File jar = new File(tmp.getRoot(), "lib.jar");
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        for (String name : new String[] { "Base", "Base$Inner", "Shape", "Tag" }) {
            out.putNextEntry(new JarEntry("lib/" + name + ".class"));
            out.write(java.nio.file.Files.readAllBytes(new File(jarOut, "lib/" + name + ".class").toPath()));
        }
        out.close();

        javelin = ClientUtils.createJavelin();
        IApplication app = javelin.createApplication("types");
        cpl = app.createCPL("types");
        cpl.initializeBinaryPaths(new ArrayList<IFile>(Arrays.asList(
            FS.getIFile(new File(TestJdk.RT_JAR)), FS.getIFile(jar))));
        cpl.setSourcePaths(new IFile[] { FS.getIFile(src) });
        Set<IFile> files = new HashSet<IFile>();
        for (File f : write(src, SOURCES))
            files.add(FS.getIFile(f));
        cpl.addSourceFiles(files);
        client = ClientUtils.get(app);
        client.compile(cpl, null);
        client.synchronize();
        assertFalse(cpl.getFilesWithDiagnostics().keySet().toString(), ClientUtils.hasErrors(cpl.getFilesWithDiagnostics()));
    }

    private static List<File> write(File dir, String[] namesAndTexts) throws Exception
    {
        List<File> files = new ArrayList<File>();
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            File f = new File(dir, namesAndTexts[i]);
            f.getParentFile().mkdirs();
            Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
            w.write(namesAndTexts[i + 1]);
            w.close();
            files.add(f);
        }
        return files;
    }

    /** J19: fragments parse to the node asked for, and text is cut into tokens. */
    @Test
    public void parsesFragmentsAndTokenizes()
    {
        IJavaLanguage java = ClientUtils.createJavelin().getJavaLanguage();

        IAst method = java.parseMethod("public int twice(int a) { return a * 2; }");
        assertFalse(method.getDiagnosticList(true).hasSeverity(true, com.bea.compiler.Diagnostic.Severity.ERROR));
        MethodDeclaration m = (MethodDeclaration) method.getRoot();
        assertEquals("twice", m.getName());
        assertEquals(1, m.getNumParameters());

        IAst type = java.parseType("class Inner { int x; void f() {} }");
        assertEquals(8, type.getRoot().getNodeType());
        assertNull(java.parseType("void f() {}").getRoot());

        IAst block = java.parseStatements("int i = 0; i++; return;");
        assertEquals(3, ((Block) block.getRoot()).getChildren().size());
        assertNotNull(java.parseStatement("if (a) b = 1; else b = 2;").getRoot());
        assertNotNull(java.parseExpression("a instanceof java.util.List && b[0] > 1").getRoot());

        ITokenStream tokens = java.tokenize("x = 10; // done");
        List<String> lexemes = new ArrayList<String>();
        for (Iterator it = tokens.getIterator(0, true); it.hasNext(); )
            lexemes.add(((IToken) it.next()).getLexeme());
        assertEquals(Arrays.asList("x", " ", "=", " ", "10", ";", " ", "// done"), lexemes);
    }

    /** J20: names resolve to classes from sources and from the jar. */
    @Test
    public void resolvesTypesFromSourcesAndJar() throws Exception
    {
        project();
        IApplication app = cpl.getApplication();
        Name name = app.toName("app.Widget");
        assertSame(name, app.toName(new String[] { "app", "Widget" }));
        assertSame(name, app.toName("Widget", app.toName("app")));

        IClass widget = client.getResolvedClass(name, cpl, true);
        assertTrue(widget.isSource());
        assertEquals("lib.Base<java.lang.String>", widget.getSuperclass().getDisplayName());
        IClass shape = client.getResolvedClass(cpl.getType(app.toName("lib.Shape")));
        assertFalse(shape.isSource());
        assertTrue(shape.isInterface());
        assertNull(cpl.getType(app.toName("lib.Missing")));
    }

    /** J21: simple names and prefixes find types of sources and jar; the locator's file filters them. */
    @Test
    public void findsTypesByPrefix() throws Exception
    {
        project();
        List<TypeDescriptor> found = client.getMatchingTypes("wid", false, true, false, cpl);
        assertEquals(1, found.size());
        TypeDescriptor widget = found.get(0);
        assertEquals("app.Widget", widget.getTypeName().toString());
        assertEquals("app", widget.getPackage().toString());
        assertTrue(widget.isSourceType());
        assertTrue(widget.getIFile().getName().startsWith("Widget"));
        assertTrue(client.getMatchingTypes("wid", false, true, true, cpl).isEmpty());

        TypeDescriptor shape = client.getMatchingTypes("Shape", false, false, true, cpl).get(0);
        assertEquals("lib.Shape", shape.getTypeName().toString());
        assertFalse(shape.isSourceType());
        assertTrue(client.getMatchingTypes("Shape", true, false, true, cpl).isEmpty());
        assertTrue(client.getMatchingTypes("Part", true, false, true, cpl).get(0).isNested());

        ILocator user = client.checkSourceFile(cpl.getSourceFile(FS.getIFile(new File(tmp.getRoot(), "src/other/User.java"))), null);
        assertEquals(1, client.getMatchingTypes("Helper", true, false, true, cpl).size());
        assertTrue(client.getAccessibleTypes("Helper", true, false, true, cpl, user).isEmpty());
        assertEquals(1, client.getAccessibleTypes("Widget", true, false, true, cpl, user).size());
    }

    /** J22: mirror views of a source type, of type texts, of a jar package and of a file's types. */
    @Test
    public void givesMirrorViews() throws Exception
    {
        project();
        ClassDeclaration widget = (ClassDeclaration) client.getTypeDeclaration("app.Widget", cpl);
        assertEquals("lib.Base<java.lang.String>", widget.getSuperclass().toString());
        assertEquals("[lib.Shape]", widget.getSuperinterfaces().toString());
        assertNull(client.getTypeDeclaration("app.Nothing", cpl));

        ArrayType array = (ArrayType) client.getMirrorType("java.util.List<? extends lib.Shape>[]", cpl);
        assertEquals("java.util.List<? extends lib.Shape>", array.getComponentType().toString());
        assertTrue(client.getMirrorType("int", cpl) instanceof PrimitiveType);
        assertEquals("? super app.Widget", client.getMirrorType("? super app.Widget", cpl).toString());
        assertEquals("app.Widget.Part", client.getMirrorType("app.Widget.Part", cpl).toString());

        PackageDeclaration lib = client.getPackageDeclaration("lib", cpl);
        assertEquals("lib", lib.getQualifiedName());
        assertEquals("[lib.Shape]", lib.getInterfaces().toString());
        assertEquals("[lib.Tag]", lib.getAnnotationTypes().toString());

        ISourceFile file = cpl.getSourceFile(FS.getIFile(new File(tmp.getRoot(), "src/app/Widget.java")));
        List<String> names = new ArrayList<String>();
        for (TypeDeclaration td : client.getNamedMirrorTypes(file))
            names.add(td.getQualifiedName());
        assertEquals(Arrays.asList("app.Widget", "app.Widget.Part", "app.Helper"), names);
    }
}
