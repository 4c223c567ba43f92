/*
 * Runs the compiler through Ant in two ways: via the targets of examples/ant/build.xml, and by
 * building JavelinTask and the Javac task with the JavelinX adapter directly in code. runTarget
 * writes p/A.java, loads the build file with src.dir, out.dir and rt.jar as user properties, and
 * returns the class file each target should write. The JavelinTask paths swap sun.boot.class.path
 * and java.ext.dirs for the run and put back the old values in finally blocks, because other tests
 * in the same JVM see these properties. The tests check that class files are written, that errors
 * fail the build, and which message the failure carries.
 */
package com.bea.compiler.commandline;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;

import com.bea.compiler.IApplication;
import com.bea.compiler.ICPL;
import com.bea.compiler.client.ClientUtils;
import com.bea.wlw.filesystem.IFile;

import javelin.TestJdk;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.taskdefs.Javac;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Path;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import workshop.util.filesystem.FS;

/**
 * The targets of examples/ant/build.xml run in Ant: "task" (JavelinTask) and "javac" (JavelinX).
 */
public class AntTest
{
    /**
     * JUnit makes a new folder for each test and deletes it afterwards, so file names such as
     * "src" and "out" can be reused from test to test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Runs the target on p/A.java holding the given text; returns where its class file belongs. */
    private File runTarget(String target, String source) throws IOException
    {
        // TemporaryFolder.newFolder throws if the folder already exists, so runTarget can be
        // called only once per test.
        File src = tmp.newFolder("src");
        File out = tmp.newFolder("out");
        new File(src, "p").mkdir();
        Files.write(new File(src, "p/A.java").toPath(), source.getBytes("UTF-8"));

        Project project = new Project();
        // The properties are set before configureProject parses the build file, so the targets can
        // refer to them; as user properties they also win over any property task of the same name
        // in the build file.
        project.setUserProperty("src.dir", src.getPath());
        project.setUserProperty("out.dir", out.getPath());
        project.setUserProperty("rt.jar", TestJdk.RT_JAR);
        // init loads Ant's default task and type definitions; it must run before the build file is
        // configured, or the file's tasks would not resolve.
        project.init();
        ProjectHelper.configureProject(project, new File("examples/ant/build.xml"));
        // The javac target passes the boot class path as compiler arguments, so the system
        // properties need no change on this path.
        if (target.equals("javac")) {
            project.executeTarget(target);   // the build file passes -bootclasspath and -extdirs
            return new File(out, "javac/p/A.class");
        }
        // JavelinTask has no boot class path attribute: the compiler reads these, as the README's -D options set them.
        String boot = System.setProperty("sun.boot.class.path", TestJdk.RT_JAR);
        // An empty java.ext.dirs keeps the running JVM's extension jars off the compile, so only
        // TestJdk.RT_JAR supplies the platform classes.
        String ext = System.setProperty("java.ext.dirs", "");
        try {
            project.executeTarget(target);
        }
        finally {
            restore("sun.boot.class.path", boot);
            restore("java.ext.dirs", ext);
        }
        return new File(out, "task/p/A.class");
    }

    private static void restore(String key, String value)
    {
        // System.setProperty rejects a null value with NullPointerException, so a property that
        // was absent before is cleared instead.
        if (value == null)
            System.clearProperty(key);
        else
            System.setProperty(key, value);
    }

    /**
     * GOOD has no errors; BAD assigns a String to an int, which is exactly one type error.
     */
    private static final String GOOD = "package p; public class A { String s = \"a\" + 1; }";
    private static final String BAD = "package p; public class A { int i = \"a\"; }";

    @Test
    public void taskWritesClassFiles() throws IOException
    {
        File a = runTarget("task", GOOD);
        assertTrue(a.isFile());
    }

    @Test
    public void javacAdapterWritesClassFiles() throws IOException
    {
        File a = runTarget("javac", GOOD);
        assertTrue(a.isFile());
    }

    @Test
    public void javacAdapterPassesTheSourcepath() throws IOException
    {
        // S.java lives only under sp and never under the source directory, so S.class can appear
        // only if the adapter passes the sourcepath on to the compiler.
        File sp = tmp.newFolder("sp");
        new File(sp, "s").mkdir();
        Files.write(new File(sp, "s/S.java").toPath(), "package s; public class S { }".getBytes("UTF-8"));
        File src = tmp.newFolder("src");
        new File(src, "p").mkdir();
        Files.write(new File(src, "p/A.java").toPath(), "package p; public class A { s.S s; }".getBytes("UTF-8"));
        Project project = new Project();
        project.init();
        project.setBaseDir(tmp.getRoot());
        Javac javac = new Javac();
        javac.setProject(project);
        javac.setCompiler("JavelinX");
        javac.setSrcdir(new Path(project, src.getPath()));
        javac.setSourcepath(new Path(project, sp.getPath()));
        javac.setDestdir(tmp.getRoot());
        // With includeantruntime off, Ant's own jars stay off the compile class path.
        javac.setIncludeantruntime(false);
        // Each boot option goes in as a separate compiler argument, so options that take a value
        // keep their order.
        for (String arg : TestJdk.bootOptions())
            javac.createCompilerArg().setValue(arg);
        javac.execute();
        assertTrue(new File(tmp.getRoot(), "s/S.class").isFile());
    }

    @Test
    public void taskBuildsInTheCplOfAnOpenClient() throws IOException
    {
        File src = tmp.newFolder("src");
        new File(src, "p").mkdir();
        File a = new File(src, "p/A.java");
        Files.write(a.toPath(), BAD.getBytes("UTF-8"));
        // The open application holds BAD in its CPL, so the IDE build fails on it; the test then
        // checks that the task reports that failure.
        IApplication app = ClientUtils.createJavelin().createApplication("app");
        ICPL cpl = app.createCPL("main");
        cpl.initializeBinaryPaths(Collections.singletonList(FS.getIFile(new File(TestJdk.RT_JAR))));
        cpl.setSourcePaths(new IFile[] { FS.getIFile(src) });
        cpl.addSourceFiles(Collections.singleton(FS.getIFile(a)));
        Project project = new Project();
        project.init();
        JavelinTask task = new JavelinTask();
        task.setProject(project);
        task.setDestdir(tmp.getRoot());
        FileSet files = new FileSet();
        files.setDir(src);
        task.addFileset(files);
        try {
            task.execute();
            fail("build succeeded");
        }
        catch (BuildException e) {
            // "Errors during compilation" is the message of the IDE build. The command-line builds
            // in the other tests report "Compile failed", so this message shows which path the
            // task took.
            assertTrue(e.getMessage(), e.getMessage().contains("Errors during compilation"));
        }
        finally {
            // The application is closed even when an assertion fails, so no open client is left
            // behind for the tests that expect none.
            ClientUtils.get(app).closeAndWait();
        }
    }

    /**
     * With useIDE at its default and no open application, srcdir alone, or a fileset without
     * destdir (a file with an error, so nothing is written beside the tests), compile on the command line.
     */
    @Test
    public void taskWithoutAnOpenClientCompilesOnTheCommandLine() throws IOException
    {
        File src = tmp.newFolder("src");
        new File(src, "p").mkdir();
        Files.write(new File(src, "p/A.java").toPath(), GOOD.getBytes("UTF-8"));
        File bad = tmp.newFolder("bad");
        Files.write(new File(bad, "A.java").toPath(), BAD.getBytes("UTF-8"));
        Project project = new Project();
        project.init();
        JavelinTask plain = new JavelinTask();
        plain.setProject(project);
        plain.setSrcDir(new Path(project, src.getPath()));
        plain.setDestdir(tmp.getRoot());
        JavelinTask noDest = new JavelinTask();
        noDest.setProject(project);
        FileSet files = new FileSet();
        files.setDir(bad);
        noDest.addFileset(files);
        // Both tasks run the command-line compiler, which reads these properties, so they are set
        // around both execute calls.
        String boot = System.setProperty("sun.boot.class.path", TestJdk.RT_JAR);
        String ext = System.setProperty("java.ext.dirs", "");
        try {
            // plain must succeed for noDest to run. Only noDest's BAD source can throw, so
            // reaching fail() means neither build failed.
            plain.execute();
            noDest.execute();
            fail("build succeeded");
        }
        catch (BuildException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Compile failed"));
        }
        finally {
            restore("sun.boot.class.path", boot);
            restore("java.ext.dirs", ext);
        }
        // Checked after the catch: plain wrote p/A.class into its destdir before noDest failed.
        assertTrue(new File(tmp.getRoot(), "p/A.class").isFile());
    }

    @Test
    public void taskFailsOnError() throws IOException
    {
        try {
            runTarget("task", BAD);
            fail("build succeeded");
        }
        catch (BuildException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Compile failed"));
        }
    }

    @Test
    public void javacAdapterFailsOnError() throws IOException
    {
        try {
            runTarget("javac", BAD);
            fail("build succeeded");
        }
        catch (BuildException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Compile failed"));
        }
    }
}
