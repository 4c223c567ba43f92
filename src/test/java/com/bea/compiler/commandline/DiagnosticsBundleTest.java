package com.bea.compiler.commandline;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.regex.Pattern;

import javelin.TestJdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The message bundles as the command-line compiler prints them.
 */
public class DiagnosticsBundleTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    private PrintStream oldOut, oldErr;

    @Before
    public void captureOutput() {
        oldOut = System.out;
        oldErr = System.err;
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
    }

    @After
    public void restoreOutput() {
        System.setOut(oldOut);
        System.setErr(oldErr);
    }

    /** -help prints the usage text of the bundle and stops. */
    @Test
    public void helpPrintsUsage() {
        assertFalse(CmdCompiler.exec(new String[] { "-help" }, false));

        String text = out.toString();
        assertTrue(text, text.startsWith("Usage: "));
        assertTrue(text, text.contains("-classpath <path>"));
        assertTrue(text, text.contains("-X "));
        assertFalse(text, text.contains("Missing resource"));
    }

    /**
     * A type error, an unresolved name and a missing semicolon each give a message from the Java
     * bundle at its position, and the totals come from the command-line bundle.
     */
    @Test
    public void errorsAreLocalized() throws Exception {
        File src = tmp.newFile("Bad.java");
        Files.write(src.toPath(), ("public class Bad {\n"
                + "    void m() {\n"
                + "        int x = \"text\";\n"
                + "        undefinedName = 1;\n"
                + "        int y = 2\n"
                + "    }\n"
                + "}\n").getBytes("US-ASCII"));
        File classes = tmp.newFolder("classes");

        String[] boot = TestJdk.bootOptions();
        boolean ok = CmdCompiler.exec(new String[] { boot[0], boot[1], boot[2], boot[3],
                "-classpath", classes.getPath(), "-d", classes.getPath(), src.getPath() }, false);

        String text = out.toString() + err.toString();
        assertFalse(text, ok);
        // file:line:column: message, then the source line
        assertTrue(text, find(text, "Bad\\.java:3:17: Incompatible types: \\S*String and int\\."));
        assertTrue(text, find(text, "Bad\\.java:4:9: Cannot find symbol: no variable of this name\\.\\R\\s*undefinedName = 1;"));
        assertTrue(text, find(text, "Bad\\.java:[56]:\\d+: Syntax error"));
        assertTrue(text, find(text, "\\d+ errors"));
        assertFalse(text, text.contains("Missing resource"));
        assertFalse(text, text.contains("please check your configuration"));
    }

    private static boolean find(String text, String regex) {
        return Pattern.compile(regex).matcher(text).find();
    }
}
