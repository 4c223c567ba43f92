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

    private static final String HEAD = "package f;\n"
        + "import com.sun.mirror.apt.*;\n"
        + "import com.sun.mirror.declaration.*;\n"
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

    private File _out, _gen;

    /**
     * Writes p/Mark.java and p/A.java (text of A), compiles the factory f.F (HEAD + body) with
     * javac, runs CmdCompiler on the sources with that factory and returns what it printed on
     * System.err; the run must succeed.
     */
    private String compile(String a, String factoryBody, String... options) throws Exception
    {
        File src = tmp.newFolder("src"), fsrc = tmp.newFolder("fsrc"), fcls = tmp.newFolder("fcls");
        _out = tmp.newFolder("out");
        _gen = tmp.newFolder("gen");
        File mark = write(new File(src, "p/Mark.java"), "package p;\npublic @interface Mark {}\n");
        File fileA = write(new File(src, "p/A.java"), a);
        File f = write(new File(fsrc, "f/F.java"), HEAD + factoryBody + "  }\n}\n");
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", fcls.getPath(),
            "-cp", System.getProperty("java.class.path"), f.getPath()));

        List<String> args = new ArrayList<String>(Arrays.asList(TestJdk.bootOptions()));
        args.addAll(Arrays.asList("-classpath", _out.getPath(), "-d", _out.getPath(), "-s", _gen.getPath(),
            "-keepGenerated", "-factory", "f.F", "-factorypath", fcls.getPath()));
        args.addAll(Arrays.asList(options));
        args.add(mark.getPath());
        args.add(fileA.getPath());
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
        assertTrue(text, ok);
        assertTrue(text, new File(_out, "p/A.class").isFile() && new File(_out, "p/GenA.class").isFile());
        return text;
    }

    private static File write(File f, String text) throws Exception
    {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private String generated() throws Exception
    {
        return new String(Files.readAllBytes(new File(_gen, "p/GenA.java").toPath()), StandardCharsets.UTF_8);
    }

    /**
     * The processor sees the annotated class, warns at its name through the Messager and writes
     * p.GenA through the Filer with the -A value; A, which calls GenA, compiles with it.
     */
    @Test
    public void factoryRoute() throws Exception
    {
        String err = compile("package p;\n@Mark\npublic class A<T> {\n  String g() { return GenA.s(); }\n}\n",
            "    return new AnnotationProcessor() { public void process() {\n"
            + "      TypeDeclaration mark = env.getTypeDeclaration(\"p.Mark\");\n"
            + "      for (Declaration d : env.getDeclarationsAnnotatedWith((AnnotationTypeDeclaration) mark))\n"
            + "        env.getMessager().printWarning(d.getPosition(),\n"
            + "            \"saw \" + d + ((TypeDeclaration) d).getFormalTypeParameters());\n"
            + "      gen(env, env.getOptions().get(\"greet\"));\n"
            + "    } };\n",
            "-Agreet=hi");

        assertTrue(err, err.contains("A.java:3:14: warning: saw p.A[T]"));
        assertTrue(generated(), generated().contains("return \"hi\";"));
    }

    /** A TwoPhaseAnnotationProcessor gets check(), whose warning is printed, and then generate(). */
    @Test
    public void twoPhaseRoute() throws Exception
    {
        String err = compile("package p;\n@Mark\npublic class A {}\n",
            "    return new org.apache.beehive.controls.runtime.generator.apt.TwoPhaseAnnotationProcessor() {\n"
            + "      String log = \"\";\n"
            + "      public void check() { log += \"check;\"; env.getMessager().printWarning(\"checked\"); }\n"
            + "      public void generate() { gen(env, log + \"generate\"); }\n"
            + "    };\n");

        assertTrue(err, err.contains("A.java:1:1: warning: checked"));
        assertTrue(generated(), generated().contains("return \"check;generate\";"));
    }
}
