package javelin.java.javadoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.IApplication;
import com.bea.compiler.IAst;
import com.bea.compiler.ICPL;
import com.bea.compiler.ISourceFile;
import com.bea.compiler.client.ClientUtils;
import com.bea.compiler.client.CodeHelper;
import com.bea.compiler.commandline.CmdCompiler;
import com.bea.wlw.filesystem.IFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javelin.TestJdk;
import javelin.java.javadoc.ast.JavaDocComment;
import javelin.java.javadoc.ast.JavaDocInlineTag;
import javelin.java.javadoc.ast.JavaDocTag;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import workshop.util.filesystem.FS;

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
        for (File f : a.getParentFile().listFiles())
            args.add(f.getPath());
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
        // a block tag used inline parses; a tag after text on its line is text; a lone '{' prints bare
        assertEquals("@param is a block tag and cannot be used as an inline tag.", JavaDocLanguage.parseJavaDocComment(
            "/** {@param x} */", true).getDiagnosticList(true).get(true, Diagnostic.Severity.INFO).get(0).getMessage());
        assertEquals(" * One line. @return r {}\n", JavaDocLanguage.parseJavaDocComment("/** One line. @return r {*/", true).getRoot().toString());

        String a = "package p;\npublic class A {\n  " + DOC + "\n  public <T> int inc(int x) { return x + 1; }\n}\n";
        assertEquals("", compile(a));
        String err = compile(a, "-Xlint:javadoc");
        assertTrue(err, err.contains("A.java:6:6: note: This @param tag has no matching method parameter."));
        assertTrue(err, err.contains("A.java:7:6: note: Unknown tag @foo.") && !err.contains("A.java:8"));
    }

    private static JavaDocComment root(String comment)
    {
        return (JavaDocComment) JavaDocLanguage.parseJavaDocComment(comment, true).getRoot();
    }

    private static List<String> messages(String comment)
    {
        List<String> result = new ArrayList<String>();
        for (Diagnostic d : JavaDocLanguage.parseJavaDocComment(comment, true).getDiagnosticList(true).get(true))
            result.add(d.getMessage());
        return result;
    }

    /**
     * Quotes hide no inline tag; the first sentence ends at punctuation before white space only, a
     * line break included; '@' starts a block tag only at a line start; @throws names a qualified
     * class, a link target keeps its parameters, and an inline description its balanced braces.
     */
    @Test
    public void lexesTextTagsAndTargets()
    {
        assertEquals("[Don't call , {@link Foo},  here.]", root("/** Don't call {@link Foo} here. */").getFirstSentence().toString());
        assertEquals("[Uses java.lang.String here.]", root("/** Uses java.lang.String here. More text. */").getFirstSentence().toString());
        JavaDocComment sum = root("/**\n * Returns the sum.\n * More details here.\n */");
        assertEquals("[Returns the sum.\n]", sum.getFirstSentence().toString());
        assertEquals("[More details here.\n]", sum.getBody().toString());
        String mail = "/** Mail joe@example.com when it breaks. */";
        assertEquals(null, root(mail).getTags());
        assertEquals("[]", messages(mail).toString());
        JavaDocTag thrown = (JavaDocTag) root("/** Reads.\n * @throws java.io.IOException when the file is gone\n */").getTags().get(0);
        assertEquals("java.io.IOException", thrown.getName());
        JavaDocInlineTag link = (JavaDocInlineTag) root("/** See {@link java.util.List#add(int, Object) add}. */").getFirstSentence().get(1);
        assertEquals("java.util.List#add(int, Object)", link.getTarget());
        JavaDocInlineTag code = (JavaDocInlineTag) root("/** Has {@code if (x) { y(); }} here. */").getFirstSentence().get(1);
        assertEquals("[ if (x) { y(); }]", code.getDescription().toString());
    }

    /**
     * An unknown or empty inline tag is closed by '}' and noted as such; a tag followed by a line
     * break has no description.
     */
    @Test
    public void checksTags()
    {
        assertEquals("[Unknown inline tag @foo., Empty inline tag.]", messages("/** Uses {@foo bar} here {@}. */").toString());
        assertEquals(Arrays.asList("The tag has no description.", "The tag has no description."),
                     messages("/** Adds.\n * @param x\n * @return\n */"));
    }

    /**
     * -Xlint:javadoc: a repeated tag is reported on the comment, @param tags match in any order,
     * a constructor's comment is checked, and a comment before the package statement documents it
     * in package-info.java (a file that declares no type).
     */
    @Test
    public void checksDeclarations() throws Exception
    {
        Files.write(new File(tmp.newFolder("src", "p"), "package-info.java").toPath(), "/** Tools. */\npackage p;\n".getBytes(StandardCharsets.UTF_8));
        String err = compile("/** Not the package's. */\npackage p;\npublic class A {\n  /**\n   * Adds.\n   * @param b the second\n"
                             + "   * @param a the first\n   * @return the sum\n   * @return again\n   */\n"
                             + "  public int add(int a, int b) { return a + b; }\n  /**\n   * Makes one.\n   * @param wrong no such\n"
                             + "   */\n  public A(int size) { }\n}\n", "-Xlint:javadoc");
        assertTrue(err, err.contains("A.java:5:6: warning: The comment has more than one @return tag."));
        assertTrue(err, err.contains("A.java:14:6: note: This @param tag has no matching method parameter."));
        assertTrue(err, err.contains("A.java:1:1: note: This documentation comment does not belong to any declaration."));
        assertTrue(err, err.contains("A.java:13:6: note: Not all method parameters have a @param tag."));
        assertFalse(err, err.contains("package-info.java"));
        assertEquals(err, 4, err.split("A\\.java:").length - 1);
    }

    /**
     * Completion in a doc comment: block tag names at a line start and inline ones after "{@",
     * parameters only for @param, also past an annotation, and '@' is a completion character.
     */
    @Test
    public void completesInComments() throws Exception
    {
        File dir = tmp.newFolder("editor");
        File f = new File(dir, "p/A.java");
        f.getParentFile().mkdirs();
        String text = "package p;\nclass A {\n  /** Adds {@li x}.\n   * @param sp the k\n   * @throws Il never\n   */\n"
                      + "  @Deprecated\n  void m(String spare) { }\n}\n";
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        IApplication app = ClientUtils.createJavelin().createApplication("editor");
        ICPL cpl = app.createCPL("editor");
        cpl.initializeBinaryPaths(Collections.singletonList(FS.getIFile(new File(TestJdk.RT_JAR))));
        cpl.setSourcePaths(new IFile[] { FS.getIFile(dir) });
        cpl.addSourceFiles(Collections.singleton(FS.getIFile(f)));
        ClientUtils.I client = ClientUtils.get(app);
        try
        {
            client.compile(cpl, null);
            client.synchronize();
            ISourceFile file = client.getSourceFile(FS.getIFile(f), cpl);
            file.load(new StringReader(text));
            CodeHelper h = client.getCodeHelper(client.checkSourceFile(file, null), cpl);
            List block = h.getCompletions(text.indexOf("@param") + 3, 'r');
            assertTrue(block.toString(), block.contains("param") && !block.contains("link") && !block.contains("user"));
            List inline = h.getCompletions(text.indexOf("@li") + 3, 'i');
            assertTrue(inline.toString(), inline.contains("link") && !inline.contains("param"));
            assertEquals(null, h.getCompletions(text.indexOf("Il") + 2, 'l'));
            String param = h.getCompletionsWithWrappers(text.indexOf("sp ") + 2, 'p').getCompletionList().get(0).format();
            assertTrue(param, param.contains("spare"));
            assertTrue(h.isCompletionChar(text.indexOf("@param"), '@') && !h.isCompletionChar(text.indexOf("void"), '@'));
        }
        finally
        {
            client.closeAndWait();
        }
    }
}
