package javelin.java.javadoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.IAst;
import com.bea.compiler.commandline.CmdCompiler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javelin.TestJdk;
import javelin.java.javadoc.ast.JavaDocComment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** JavaDoc comments parsed on their own and checked by the command-line compiler with -Xlint:javadoc. */
public class JavaDocCheckTest
{
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static final String DOC = "/**\n   * Adds one.\n   * @param x the value\n   * @param y nothing\n   * @foo bar\n   * @param <T> the type\n   */";

    /** What CmdCompiler prints on System.err for p/A.java holding text, with the given options. */
    private String compile(String text, String... options) throws Exception
    {
        File a = new File(tmp.getRoot(), "src/p/A.java");
        a.getParentFile().mkdirs();
        Files.write(a.toPath(), text.getBytes(StandardCharsets.UTF_8));
        List<String> args = new ArrayList<String>(Arrays.asList(TestJdk.bootOptions()));
        args.addAll(Arrays.asList("-d", tmp.newFolder().getPath()));
        args.addAll(Arrays.asList(options));
        args.add(a.getPath());
        PrintStream oldErr = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setErr(new PrintStream(err, true));
        try
        {
            assertTrue(CmdCompiler.exec(args.toArray(new String[args.size()]), false));
        }
        finally
        {
            System.setErr(oldErr);
        }
        return err.toString();
    }

    /**
     * The comment parses into its tags, the unknown one noted; on the command line
     * -Xlint:javadoc reports it and the @param that names no parameter, and without it nothing.
     */
    @Test
    public void parsesAndChecksJavaDoc() throws Exception
    {
        IAst ast = JavaDocLanguage.parseJavaDocComment(DOC, true);
        JavaDocComment root = (JavaDocComment) ast.getRoot();
        assertEquals(4, root.getTags().size());
        List<Diagnostic> notes = ast.getDiagnosticList(true).get(true, Diagnostic.Severity.INFO);
        assertEquals(1, notes.size());
        assertEquals("Unknown tag @foo.", notes.get(0).getMessage());
        assertEquals(DOC.indexOf("@foo") - 3, notes.get(0).getStartingOffset());
        // a block tag used inline parses; a tag after one-line text starts a line; a lone '{' prints bare
        assertEquals("@param is a block tag and cannot be used as an inline tag.", JavaDocLanguage.parseJavaDocComment(
            "/** {@param x} */", true).getDiagnosticList(true).get(true, Diagnostic.Severity.INFO).get(0).getMessage());
        assertEquals(" * One line.\n * @return r {}\n", JavaDocLanguage.parseJavaDocComment("/** One line. @return r {*/", true).getRoot().toString());

        String a = "package p;\npublic class A {\n  " + DOC + "\n  public <T> int inc(int x) { return x + 1; }\n}\n";
        assertEquals("", compile(a));
        String err = compile(a, "-Xlint:javadoc");
        assertTrue(err, err.contains("A.java:6:6: note: This @param tag has no matching method parameter."));
        assertTrue(err, err.contains("A.java:7:6: note: Unknown tag @foo.") && !err.contains("A.java:8"));
    }
}
