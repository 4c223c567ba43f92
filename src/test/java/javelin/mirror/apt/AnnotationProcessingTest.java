/*
 * Runs annotation processor factories of the com.sun.mirror API through the command-line compiler.
 * compile writes p/Mark.java and p/A.java, builds the factory f.F from HEAD plus a per-test body,
 * compiles F and Mark with the system javac, then runs CmdCompiler over Mark and A with that
 * factory, capturing System.err and asserting success and the class files of A and GenA. Because
 * of that last check every processor body calls gen, which writes p.GenA through the Filer. Each
 * test then searches the captured text for its processor's warnings and may read GenA's kept
 * source through generated.
 */
package javelin.mirror.apt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bea.compiler.commandline.CmdCompiler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.tools.ToolProvider;

import javelin.TestJdk;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Annotation processor factories of the com.sun.mirror API run by the command-line compiler as a
 * user runs it: -factory/-factorypath, -A options, -s with -keepGenerated.
 */
public class AnnotationProcessingTest
{
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Source of f.F up to the open getProcessorFor: the factory claims only p.Mark, and gen writes
     * p.GenA whose s() returns body inside a string literal. A test's body must return a
     * processor; compile adds the braces that close the method and the class.
     */
    private static final String HEAD = "package f;\n"
        + "import com.sun.mirror.apt.*;\n"
        + "import com.sun.mirror.declaration.*;\n"
        + "import com.sun.mirror.type.*;\n"
        + "import com.sun.mirror.util.*;\n"
        + "import java.util.*;\n"
        + "public class F implements AnnotationProcessorFactory {\n"
        + "  public Collection<String> supportedOptions() { return Collections.emptyList(); }\n"
        + "  public Collection<String> supportedAnnotationTypes() { return Collections.singleton(\"p.Mark\"); }\n"
        + "  static void gen(AnnotationProcessorEnvironment env, String body) {\n"
        + "    try {\n"
        + "      java.io.PrintWriter w = env.getFiler().createSourceFile(\"p.GenA\");\n"
        + "      w.println(\"package p; public class GenA { public static String s() { return \\\"\" + body + \"\\\"; } }\");\n"
        + "      w.close();\n"
        + "    } catch (java.io.IOException e) { throw new RuntimeException(e); }\n"
        + "  }\n"
        + "  public AnnotationProcessor getProcessorFor(Set<AnnotationTypeDeclaration> atds,\n"
        + "                                             final AnnotationProcessorEnvironment env) {\n";

    /**
     * Set anew by each compile call: _out is both -classpath and -d of CmdCompiler, _gen the -s
     * folder; tests and generated read them afterwards.
     */
    private File _out, _gen;

    /** The text of p/Mark.java. */
    private String _mark = "package p;\npublic @interface Mark {}\n";

    /**
     * Writes p/Mark.java and p/A.java (text of A), compiles the factory f.F (HEAD + body) and
     * p.Mark with javac, runs CmdCompiler on the sources with that factory and returns what it
     * printed on System.err; the run must succeed.
     */
    private String compile(String a, String factoryBody, String... options) throws Exception
    {
        // Each call makes these folders under the test's own temporary root.
        File src = tmp.newFolder("src"), fsrc = tmp.newFolder("fsrc"), fcls = tmp.newFolder("fcls");
        _out = tmp.newFolder("out");
        _gen = tmp.newFolder("gen");
        // Mark's text comes from the _mark field, which a test may replace before calling compile.
        File mark = write(new File(src, "p/Mark.java"), _mark);
        File fileA = write(new File(src, "p/A.java"), a);
        File f = write(new File(fsrc, "f/F.java"), HEAD + factoryBody + "  }\n}\n");
        // F is compiled with p.Mark because bodies may name p.Mark.class; the test class path
        // supplies the com.sun.mirror types and the other classes the bodies use.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", fcls.getPath(),
            "-cp", System.getProperty("java.class.path"), f.getPath(), mark.getPath()));

        // Boot options from TestJdk come first, then the output folders and the factory, which
        // CmdCompiler loads from fcls.
        List<String> args = new ArrayList<String>(Arrays.asList(TestJdk.bootOptions()));
        // -keepGenerated leaves the generated GenA.java below -s, where generated reads it.
        args.addAll(Arrays.asList("-classpath", _out.getPath(), "-d", _out.getPath(), "-s", _gen.getPath(),
            "-keepGenerated", "-factory", "f.F", "-factorypath", fcls.getPath()));
        // A test's extra options, such as -Agreet=hi, go before the source files.
        args.addAll(Arrays.asList(options));
        args.add(mark.getPath());
        args.add(fileA.getPath());
        // Processor warnings are read from System.err, so it is redirected for the run and
        // restored in finally even if exec throws.
        PrintStream oldErr = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setErr(new PrintStream(err, true));
        boolean ok;
        try
        {
            ok = CmdCompiler.exec(args.toArray(new String[args.size()]), false);
        }
        finally
        {
            System.setErr(oldErr);
        }
        String text = err.toString();
        // The captured text is the failure message, so a failed run shows what the compiler
        // printed.
        assertTrue(text, ok);
        // A.class and GenA.class must both exist, so each processor has to call gen.
        assertTrue(text, new File(_out, "p/A.class").isFile() && new File(_out, "p/GenA.class").isFile());
        return text;
    }

    private static File write(File f, String text) throws Exception
    {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * Reads the source gen produced, kept below -s by -keepGenerated.
     */
    private String generated() throws Exception
    {
        return new String(Files.readAllBytes(new File(_gen, "p/GenA.java").toPath()), StandardCharsets.UTF_8);
    }

    /**
     * The processor sees the annotated declarations, warns at them through the Messager with what a
     * visitor reads (bounds and type arguments naming type variables, raw types, thrown type
     * variables, constructor name and text, parameter annotations), and with the modifiers of a
     * varargs JDK method, and writes p.GenA through the Filer with the -A value; A, which calls GenA,
     * compiles with it.
     */
    @Test
    public void factoryRoute() throws Exception
    {
        // A is generic with a bounded type variable, a method with a thrown type variable and a
        // raw Class parameter, an annotated constructor and a call to GenA.s(), a class that
        // exists only once the processor has run.
        String err = compile("package p;\nimport java.util.List;\n@Mark\npublic class A<T, V extends T> implements Comparable<A<T, V>> {\n"
            + "  <X extends Exception> void m(@Mark List<? extends V> l, Class c) throws X {}\n"
            + "  String g() { return GenA.s(); }\n"
            + "  @Mark @SuppressWarnings(\"x\") public A() {}\n"
            + "  public int compareTo(A<T, V> o) { return 0; }\n}\n",
            "    return new AnnotationProcessor() { public void process() {\n"
            + "      TypeDeclaration mark = env.getTypeDeclaration(\"p.Mark\");\n"
            + "      for (Declaration d : env.getDeclarationsAnnotatedWith((AnnotationTypeDeclaration) mark)) {\n"
            + "        final StringBuilder s = new StringBuilder(\"saw \" + d.getSimpleName());\n"
            + "        d.accept(new SimpleDeclarationVisitor() {\n"
            + "          public void visitClassDeclaration(ClassDeclaration c) {\n"
            + "            for (TypeParameterDeclaration tp : c.getFormalTypeParameters()) s.append(\" \" + tp + tp.getBounds());\n"
            + "            s.append(\" \" + c.getSuperinterfaces().iterator().next().getActualTypeArguments()); }\n"
            + "          public void visitConstructorDeclaration(ConstructorDeclaration k) { s.append(\" \" + k); }\n"
            + "          public void visitParameterDeclaration(ParameterDeclaration p) {\n"
            + "            MethodDeclaration m = env.getTypeDeclaration(\"p.A\").getMethods().iterator().next();\n"
            + "            DeclaredType raw = (DeclaredType) new ArrayList<ParameterDeclaration>(m.getParameters()).get(1).getType();\n"
            + "            s.append(\" \" + m.getThrownTypes() + \" \" + raw + raw.getActualTypeArguments());\n"
            + "            s.append(\" \" + p.getAnnotationMirrors().iterator().next().getPosition() + \" \" + ((WildcardType)\n"
            + "                ((DeclaredType) p.getType()).getActualTypeArguments().iterator().next()).getUpperBounds()); }\n"
            + "        });\n"
            + "        env.getMessager().printWarning(d.getPosition(), s.toString());\n"
            + "      }\n"
            + "      for (MethodDeclaration m : env.getTypeDeclaration(\"java.util.Arrays\").getMethods())\n"
            + "        if (m.getSimpleName().equals(\"asList\")) env.getMessager().printWarning(\"asList \" + m.getModifiers());\n"
            + "      gen(env, env.getOptions().get(\"greet\"));\n"
            + "    } };\n",
            "-Agreet=hi");

        assertTrue(err, err.contains("A.java:4:14: warning: saw A T[] V[T] [p.A<T, V>]"));
        assertTrue(err, err.contains("A.java:5:38: warning: saw l [X] java.lang.Class[] null [V]"));
        assertTrue(err, err.contains("A.java:7:39: warning: saw A @p.Mark() @java.lang.SuppressWarnings(value = {\"x\"})\npublic p.A();"));
        // A warning without a position is reported at 1:1 of A.java; asList's modifiers read
        // public and static.
        assertTrue(err, err.contains("A.java:1:1: warning: asList [public, static]"));
        // The key greet is read without its -A prefix, and its value hi ends up in GenA's source.
        assertTrue(generated(), generated().contains("return \"hi\";"));
    }

    /**
     * The Messager takes lines and columns counted from 1, as a declaration's SourcePosition gives
     * them; the Filer writes a class file below -d and a SOURCE_TREE file below -s.
     */
    @Test
    public void messagerAndFiler() throws Exception
    {
        // The Messager is cast to IJavelinMessager, whose printWarning takes a line and a column;
        // A's declaration reports 3:14, the position of its name.
        String err = compile("package p;\n@Mark\npublic class A {}\n",
            "    return new AnnotationProcessor() { public void process() {\n"
            + "      SourcePosition pos = env.getTypeDeclaration(\"p.A\").getPosition();\n"
            + "      com.bea.languages.java.IJavelinMessager m = (com.bea.languages.java.IJavelinMessager) env.getMessager();\n"
            + "      m.printWarning(pos.line(), pos.column(), \"at \" + pos.line() + \":\" + pos.column());\n"
            + "      m.printWarning(2, 1, \"line two\");\n"
            + "      try {\n"
            + "        env.getFiler().createClassFile(\"com.example.Gen\").close();\n"
            + "        env.getFiler().createTextFile(Filer.Location.SOURCE_TREE, \"p\", new java.io.File(\"note.txt\"), null).close();\n"
            + "      } catch (java.io.IOException e) { throw new RuntimeException(e); }\n"
            + "      gen(env, \"x\");\n"
            + "    } };\n");

        assertTrue(err, err.contains("A.java:3:14: warning: at 3:14"));
        assertTrue(err, err.contains("A.java:2:1: warning: line two"));
        // createClassFile writes below -d by package path, and a SOURCE_TREE text file lands below
        // -s in its package folder.
        assertTrue(new File(_out, "com/example/Gen.class").isFile());
        assertTrue(new File(_gen, "p/note.txt").isFile());
    }

    /**
     * The processor reads constant expressions, doc comments of a class and a constructor (on the
     * command line without -Xlint:javadoc), a short element left at its default, and whether
     * primitive and array mirrors made by the Types utility are assignable or subtypes.
     */
    @Test
    public void readsDeclarations() throws Exception
    {
        // Set before compile, which writes _mark as p/Mark.java; small's default is 7.
        _mark = "package p;\npublic @interface Mark { short small() default 7; }\n";
        String err = compile("package p;\n/** Marked. */\n@Mark\npublic class A {\n"
            + "  public static final String S = \"a\\\"b\";\n  public static final char C = 'x';\n"
            + "  public static final long L = 3L;\n  public static final float F = 1.5f;\n"
            + "  /**\n   * Makes one.\n   */\n  public A() {}\n}\n",
            "    return new AnnotationProcessor() { public void process() {\n"
            + "      ClassDeclaration a = (ClassDeclaration) env.getTypeDeclaration(\"p.A\");\n"
            + "      StringBuilder s = new StringBuilder();\n"
            + "      for (FieldDeclaration f : a.getFields()) s.append(f.getConstantExpression()).append(' ');\n"
            + "      Types t = env.getTypeUtils();\n"
            + "      s.append(t.isAssignable(t.getPrimitiveType(PrimitiveType.Kind.INT), t.getPrimitiveType(PrimitiveType.Kind.LONG)));\n"
            + "      s.append(t.isSubtype(t.getArrayType(t.getDeclaredType(env.getTypeDeclaration(\"java.lang.String\"))),\n"
            + "          t.getArrayType(t.getDeclaredType(env.getTypeDeclaration(\"java.lang.Object\")))));\n"
            + "      s.append(t.isAssignable(t.getArrayType(t.getDeclaredType(env.getTypeDeclaration(\"java.lang.String\"))),\n"
            + "          t.getDeclaredType(env.getTypeDeclaration(\"java.lang.Object\"))));\n"
            + "      s.append(\" \" + a.getAnnotation(p.Mark.class).small() + \" [\" + a.getDocComment() + \"][\"\n"
            + "          + a.getConstructors().iterator().next().getDocComment() + \"]\");\n"
            + "      env.getMessager().printWarning(s.toString());\n"
            + "      gen(env, \"x\");\n"
            + "    } };\n");

        // Constants come back as Java literals with escapes and suffixes; int is assignable to
        // long, String[] is a subtype of Object[] and assignable to Object; small reads its
        // default 7; the class doc keeps a trailing space, and the constructor's keeps its leading
        // space and newline with the stars dropped.
        assertTrue(err, err.contains("warning: \"a\\\"b\" 'x' 3L 1.5f truetruetrue 7 [Marked. ][ Makes one.\n]"));
    }

    /** A TwoPhaseAnnotationProcessor gets check(), whose warning is printed, and then generate(). */
    @Test
    public void twoPhaseRoute() throws Exception
    {
        // log is a field of the one processor, so check's text reaching generate shows both ran on
        // it, check first.
        String err = compile("package p;\n@Mark\npublic class A {}\n",
            "    return new org.apache.beehive.controls.runtime.generator.apt.TwoPhaseAnnotationProcessor() {\n"
            + "      String log = \"\";\n"
            + "      public void check() { log += \"check;\"; env.getMessager().printWarning(\"checked\"); }\n"
            + "      public void generate() { gen(env, log + \"generate\"); }\n"
            + "    };\n");

        // The warning from check has no position and shows as 1:1 of A.java.
        assertTrue(err, err.contains("A.java:1:1: warning: checked"));
        assertTrue(generated(), generated().contains("return \"check;generate\";"));
    }

    /**
     * A user annotation read through getAnnotation answers enum, enum-array and nested-annotation
     * elements (their classes are seen only by the factory's loader) and equals itself; a parameter
     * with two annotations gives both as mirrors.
     */
    @Test
    public void readsUserAnnotationsAndParameterAnnotations() throws Exception
    {
        // Color, In and the defaults live in Mark; A sets only c, so cs and in keep their
        // defaults.
        _mark = "package p;\npublic @interface Mark {\n  enum Color { RED, BLUE }\n  @interface In { int v(); }\n"
            + "  Color c() default Color.RED; Color[] cs() default { Color.BLUE }; In in() default @In(v = 3);\n}\n";
        // The parameter s carries two annotations, @Mark and @Deprecated.
        String err = compile("package p;\n@Mark(c = Mark.Color.BLUE)\npublic class A { void m(@Mark @Deprecated String s) {} }\n",
            "    return new AnnotationProcessor() { public void process() {\n"
            + "      TypeDeclaration a = env.getTypeDeclaration(\"p.A\");\n"
            + "      p.Mark m = a.getAnnotation(p.Mark.class);\n"
            + "      env.getMessager().printWarning(\"read \" + m.c() + Arrays.toString(m.cs()) + m.in().v() + m.equals(m));\n"
            + "      env.getMessager().printWarning(\"annos \" + a.getMethods().iterator().next().getParameters().iterator().next().getAnnotationMirrors());\n"
            + "      gen(env, \"x\");\n"
            + "    } };\n");

        // getAnnotation gives c = BLUE as set, cs = [BLUE] and in().v() = 3 from the defaults, and
        // the returned annotation equals itself.
        assertTrue(err, err.contains("warning: read BLUE[BLUE]3true"));
        // Annotation mirrors without element values print with no parentheses.
        assertTrue(err, err.contains("warning: annos [@p.Mark, @java.lang.Deprecated]"));
    }
}
