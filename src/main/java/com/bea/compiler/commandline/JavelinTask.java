/*
 * Ant task that compiles source files either through the CPL of an open workbench application that
 * already holds them or through the command-line compiler. Ant first calls the setters and the
 * create/add methods for attributes and nested elements, then calls execute(), which takes the IDE
 * path when useIDE is true (the default) and the command-line path otherwise. The IDE path falls
 * back to the command-line path when there are no filesets or when no open application has a CPL
 * containing the first file. Both paths compile only files whose outputs look out of date against
 * their sources, and both report failure by throwing a BuildException.
 */
package com.bea.compiler.commandline;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.DiagnosticList;
import com.bea.compiler.IApplication;
import com.bea.compiler.ICPL;
import com.bea.compiler.IJavelin;
import com.bea.compiler.IJavelinFile;
import com.bea.compiler.ILanguage;
import com.bea.compiler.client.ClientUtils;
import com.bea.wlw.filesystem.IFile;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javelin.Application;
import javelin.CPL;
import javelin.Javelin;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.FileScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.LogOutputStream;
import org.apache.tools.ant.taskdefs.MatchingTask;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Reference;
import org.apache.tools.ant.util.FileNameMapper;
import org.apache.tools.ant.util.SourceFileScanner;

import workshop.util.filesystem.FS;

/**
 * the Javelin 'javac' Ant task.  This task compiles either through the command line
 * compiler or through the CPL of an open application that contains the sources.  It supports a number of
 * Javac-compatible attributes, and a number of Javelin-specific attributes.
 * <br/>
 */

public class JavelinTask extends MatchingTask
{
    private boolean _debug;
    /**
     * Defaults to true, so execute tries an open workbench first unless the build sets useIDE to
     * false.
     */
    private boolean _useIDE = true;
    private boolean _nowarn = false;

    private File _dest;
    private File _file;
    private Path _srcdir;
    private Path _classpath;
    private List<FileSet> _filesets = new ArrayList<FileSet>();
    /**
     * Starts empty and grows through scanDir, which concatenates arrays; the file attribute
     * replaces the whole list with one entry.
     */
    private File[] _compileList = new File[0];
    /**
     * Maps each build property name to its value; a second property with the same name replaces
     * the first. Each entry becomes one -Aname=value compiler argument.
     */
    private final HashMap _props = new HashMap();

    private boolean _verbose = true;
    private Path _srcpath;

    // Javac-compatible attributes ----------------------------------------------------------------

    /**
     * If true, include debugging information in the compiled CPL.
     */
    public void setDebug (boolean b)
    {
        _debug = b;
    }

    /**
     * If true, specify that no warnings should be generated.
     */
    public void setNowarn (boolean b)
    {
        _nowarn = b;
    }

    // Javelin-specific attributes ----------------------------------------------------------------

    /**
     * If true, compile via a workbench.
     */
    public void setUseIDE (boolean b)
    {
        _useIDE = b;
    }

    /**
     * Set whether or not output should be verbose.
     */
    public void setVerbose (boolean b)
    {
        _verbose = b;
    }

    // Support task specification via filesets ----------------------------------------------------

    public void addFileset(FileSet fileset)
    {
        _filesets.add(fileset);
    }

    // Javac attributes ---------------------------------------------------------------------------

    /**
    * This method is for the attribute "file". This attribute allows one to
    * compile a single CPL file.  If both a directory and a file attribute are
    * specified, the directory attribute is ignored.
    */
   public void setFile(File f)
   {
       // On the command-line path a non-null file takes precedence over both filesets and srcdir;
       // compileInIDE still scans the filesets.
       _file = f;
   }

    /**
     * Defines the directory to put the generated class files.
     */
    public void setDestdir(File dest)
    {
      _dest = dest;
    }

    /**
     * Defines the source directories.
     */
    public void setSrcDir(Path srcdir)
    {
      _srcdir = srcdir;
    }

    public void setSourcepath(Path srcpath) {
      // The first call stores the given path, and later calls append to it, so repeated sourcepath
      // settings accumulate.
      if (_srcpath == null) {
          _srcpath = srcpath;
      } else {
          _srcpath.append(srcpath);
      }

    }

    /**
     * Creates the sourcepath lazily, bound to the project, and returns a new nested element inside
     * it for Ant to fill from a nested sourcepath element.
     */
    public Path createSourcepath() {
        if (_srcpath == null) {
            _srcpath = new Path(getProject());
        }
        return _srcpath.createPath();
    }

    public void setSourcepathRef(Reference r) {
        // Points a nested element of the sourcepath at a path that is defined elsewhere under a
        // reference id.
        createSourcepath().setRefid(r);
    }

    /**
     * Defines the classpath used for compilation.
     */
    public void setClasspath(Path classpath)
    {
      _classpath = classpath;
    }

    public Path createClasspath()
    {
        // Same lazy pattern as createSourcepath, but for the classpath.
        if (_classpath == null) {
            _classpath = new Path(getProject());
        }
        return _classpath.createPath();
    }

    public void setClasspathRef(Reference r)
    {
        createClasspath().setRefid(r);
    }

    // Javelin properties -------------------------------------------------------------------------

    public static final class BuildProp
    {
        private String name;
        private String value;

        public String getName()
        {
            return name;
        }

        public void setName(String name)
        {
            this.name = name;
        }

        public String getValue()
        {
            return value;
        }

        public void setValue(String value)
        {
            this.value = value;
        }
    }

    /**
     * Ant calls this for each nested buildprop element, fills in the name and value through the
     * setters, and then hands the object to addConfiguredBuildProp.
     */
    public BuildProp createBuildProp()
    {
        return new BuildProp();
    }

    public void addConfiguredBuildProp(BuildProp prop)
    {
        _props.put(prop.getName(), prop.getValue());
    }

    /**
     * Adds a build property from a name and a value.
     */
    public void addConfiguredBuildProp(String name, String value)
    {
        _props.put(name, value);
    }

    // Implementation -----------------------------------------------------------------------------

    /**
     * execute the task.
     */
    public void execute() throws BuildException
    {
        try
        {
            // Chooses the compile path; the IDE path may still end up on the command-line path.
            if (_useIDE)
                compileInIDE();
            else
                compileCommandLine();
        }
        catch (RuntimeException e)
        {
            // The stack trace goes to standard error, and the same exception is then rethrown to
            // Ant.
            e.printStackTrace ();
            throw e;
        }
    }

    /**
     * internal use only.
     */
    public void compileCommandLine()
    {
        // Fresh compiler instance, used here by scanDir to map extensions to languages and by
        // CmdCompiler to run the compile.
        IJavelin javelin = new Javelin(true, false, true);

        if (_file != null)
            _compileList = new File [] {_file};

        else if (_filesets.size() == 0) {

            // Each srcdir entry is resolved against the project base directory and must exist,
            // otherwise the build fails at the task's location.
            String[] list = _srcdir.list();

            for (int i = 0; i < list.length; i++)
            {
                File srcDir = getProject().resolveFile(list[i]);

                if (!srcDir.exists())
                    throw new BuildException("srcdir \"" +
                                srcDir.getPath() +
                                "\" does not exist!", getLocation());

                // The scanner applies the include and exclude patterns that the task inherits from
                // MatchingTask.
                DirectoryScanner ds = getDirectoryScanner(srcDir);
                String[] files = ds.getIncludedFiles();

                // Without a destdir, outputs are looked for next to the sources, so staleness is
                // judged inside the source directory.
                scanDir(javelin,
                        srcDir,
                        _dest != null ? _dest : srcDir,
                        files);
            }
        } else {
            for (FileSet fileset: _filesets) {
                FileScanner fs = fileset.getDirectoryScanner(getProject());
                File basedirFile = fs.getBasedir();
                String [] paths = fs.getIncludedFiles();
                // Each fileset uses its own base directory for scanning and, when there is no
                // destdir, as the output directory.
                scanDir(javelin, basedirFile, _dest != null ? _dest : basedirFile, paths);
            }

        }

        log("Javelin compiling " + _compileList.length + " files" +
            (_dest == null ? "." : " to " + _dest + "."));

        if (_verbose)
        {
            for (int i = 0; i < _compileList.length; i++)
            {
                log(_compileList[i].getAbsolutePath());
            }
        }

        // When nothing is out of date, no compile runs and the task succeeds.
        if (_compileList.length > 0)
        {
            // Arguments are built in a fixed order: options, then -A properties, then files. For
            // example, destdir "out", one property a=1 and file F give -failOnExtensionError -d
            // out -classpath out -Aa=1 F.
            List args = new ArrayList();
            args.add("-failOnExtensionError");
            if (_dest != null)
            {
                args.add("-d");
                args.add(_dest.toString());
            }
            if (_classpath != null ||
                _dest != null)
            {
                args.add("-classpath");

                // The classpath lists destdir first and then the classpath entries; addExisting
                // leaves out entries that do not exist on disk.
                Path cp = new Path(getProject());

                if (_dest != null)
                    cp.setLocation(_dest);
                if (_classpath != null)
                    cp.addExisting(_classpath);

                args.add(cp.toString());
            }
            // The sourcepath attribute takes precedence over srcdir; with neither set, no
            // -sourcepath is passed.
            if (_srcpath != null) {
                args.add("-sourcepath");
                args.add(_srcpath.toString());
            } else if (_srcdir != null) {
                args.add("-sourcepath");
                args.add(this._srcdir.toString());
            }
            if (_nowarn) {
              args.add("-nowarn");
            }
            if (_debug)
              args.add("-g");
            if (_props != null)
            {
                // The -A arguments follow HashMap iteration order, which is not defined.
                Iterator iter = _props.entrySet().iterator();
                while (iter.hasNext())
                {
                    Map.Entry entry = (Map.Entry) iter.next();
                    args.add("-A" + entry.getKey() + "=" + entry.getValue());
                }
            }

            for (int i = 0; i < _compileList.length; i++)
                args.add(_compileList[i].toString());

            String[] arg = (String[])(String[]) args.toArray(new String[args.size()]);

            // A false result from the compiler fails the build.
            if (!CmdCompiler.exec(arg, true, javelin))
            {
                throw new BuildException("Compile failed", getLocation());
            }
        }
    }

    protected void scanDir(IJavelin jav, File srcDir, File destDir, String files[])
    {
        FileNameMapper m = new JavelinFileNameMapper(jav);

        SourceFileScanner sfs = new SourceFileScanner(this);

        // restrictAsFiles keeps only the files whose mapped outputs under destDir are missing or
        // older than the source; a file for which the mapper returns null is dropped.
        File [] newFiles = sfs.restrictAsFiles(files, srcDir, destDir, m);

        if (newFiles.length > 0)
        {
            // Appends the new files after the existing ones: 3 existing and 2 new give an array of
            // 5, with the new files at indices 3 and 4.
            File[] newCompileList =
                             new File[_compileList.length + newFiles.length];
            System.arraycopy(_compileList, 0,
                             newCompileList, 0,
                             _compileList.length);
            System.arraycopy(newFiles, 0,
                             newCompileList, _compileList.length,
                             newFiles.length);
            _compileList = newCompileList;
        }
    }

    // Implementation -----------------------------------------------------------------------------

    private static class JavelinFileNameMapper implements FileNameMapper
    {
        IJavelin _javelin;

        public JavelinFileNameMapper(IJavelin javelin)
        {
            _javelin = javelin;
        }

        /**
         * Both setters ignore their argument, because the mapping comes from the language's output
         * names and not from patterns.
         */
        public void setFrom(String from)
        {
        }

        public void setTo(String to)
        {
        }

        public String[] mapFileName(String sourceFileName) {
            // For "pkg/Foo.java" the last dot gives the extension "java"; a name with no dot, or
            // one ending in "class", maps to nothing.
            int idx = sourceFileName.lastIndexOf('.');
            if (idx == -1) {
                return null;
            }
            String extension = sourceFileName.substring(idx + 1);
            if( extension.equals("class")) {
              return null;
            }
            ILanguage lang = _javelin.getDefaultLanguageForExtension(extension);

            if (lang == null)
                return null;

            // A language may name several output files for one source file, and each is checked
            // for staleness.
            return lang.getOutputFile(sourceFileName);
        }
    }

    /**
     * Collects stale files from the filesets, builds them through the owning application, logs the
     * diagnostics, and fails on errors.
     */
    private void compileInIDE()
    {
        Set<IFile> files = new HashSet<IFile>();

        Javelin javelin = null;
        Application app = null;
        CPL cpl = null;

        IFile destDir = null;

        // filesets are required for an IDE build; without them the command line compiles
        if (_filesets.size() == 0)
        {
            compileCommandLine();
            return;
        }
        else
        {
            for (FileSet fileset: _filesets)
            {
                FileScanner fs = fileset.getDirectoryScanner(getProject());
                File basedirFile = fs.getBasedir();
                IFile basedir = FS.getIFile(basedirFile);
                String [] paths = fs.getIncludedFiles();
                for (int i = 0; i < paths.length; i++)
                {
                    IFile file = FS.getIFile(basedir, paths[i]);
                    // The CPL is looked up only for the first file; every later file is then
                    // checked and built against that same CPL.
                    if (cpl == null)
                    {
                        cpl = (CPL) getCPL(file);

                        //bail out if we couldn't find a workbench containing this cpl
                        if (cpl == null) {
                            // No open workbench owns the file, so the command-line compile takes
                            // over; nothing has been collected yet at this point.
                            compileCommandLine();

                            return;
                        }

                        app = (Application) cpl.getApplication();
                        javelin = (Javelin) app.getJavelin();
                        destDir = FS.getIFile(_dest);

                        log("Performing build using IDE CPL.");

                        // wait for all pending file changes to be processed before beginning
                        // this build

                        log("Waiting for file changes");

                        // Pending file changes are processed before any timestamps are compared,
                        // so the comparison sees the current state.
                        app.getContext().synchronizeFileListeners();

                        ClientUtils.get(app).synchronize();

                        log("Done with file changes");
                    }

                    //out of dateness check, for now we will only check and make sure that the
                    //output is at least as new as the input
                    ILanguage lang = javelin.getLanguage(file, cpl);

                    // A file that no language recognizes stops the build instead of being skipped.
                    if (lang == null)
                    {
                        throw new BuildException(file + " is not a recognized source file");                    	
                    }
                    
                    // Output paths come from the path relative to the fileset base and are
                    // resolved under destDir.
                    String[] outputFiles = lang.getOutputFile(paths[i]);

                    long modTime = file.lastModified();

                    boolean needsCompile = false;

                    // One older output is enough: with a source time of 2000 and outputs at 2500
                    // and 1500, the second output sets needsCompile and ends the loop.
                    for (String outputFile : outputFiles)
                    {
                        IFile out = FS.getIFile(destDir, outputFile);

                        if (modTime > out.lastModified())
                        {
                            needsCompile = true;

                            break;
                        }
                    }

                    if (needsCompile)
                    {
                        // The set keeps a file only once, even when overlapping filesets include
                        // it more than once.
                        files.add(file);
    
                        log(file.getDisplayPath());
                    }
                }
            }
        }
        
        // Returns with no build and no summary when nothing is stale.
        if (files.isEmpty()) 
        	return;
        
        try
        {
            // The result maps each compiled file to its diagnostic list.
            Map filesWithDiags = ClientUtils.get(app).build(cpl, files, destDir, _props);

            int numErrors = 0;
            int numWarnings = 0;

            Iterator javFileIter = filesWithDiags.keySet().iterator();
            while (javFileIter.hasNext())
            {
                IJavelinFile javFile = (IJavelinFile) javFileIter.next();
                if(!javFile.isSource()) continue;  // only source file diagnostics are reported
                IFile currentFile = javFile.getIFile();

                // Skips diagnostics for source files that were not in this build's stale set.
                if (!files.contains(currentFile))
                    continue;

                DiagnosticList diags = (DiagnosticList) filesWithDiags.get(
                    javFile);

                // Prints diagnostics at warning severity and above to the Ant log at info level,
                // labelled with the file's display path.
                if(diags != null)                    
                	diags.print(true,
                                 currentFile.getDisplayPath(),
                                 new PrintWriter(new LogOutputStream(this, Project.MSG_INFO)),
                                 false, Diagnostic.Severity.WARNING);
                else
                	continue;
                
                List errors = diags.get(true, Diagnostic.Severity.IDE_ERROR);

                int errorNumber = errors.size();
                if (errorNumber > 0)
                    numErrors += errorNumber;

                List warnings = diags.get(true, Diagnostic.Severity.WARNING);

                // The warning query also returns errors, so the error count is subtracted: 5
                // diagnostics with 2 errors give 3 warnings.
                int warningNumber = warnings.size() - errorNumber;
                numWarnings += warningNumber;

                StringBuilder sb = new StringBuilder();
                // The counts are running totals, so the summary after each file covers every file
                // so far, for example "1 error, 2 warnings".
                if (numErrors > 0)
                {
                    sb.append(numErrors + " error");
                    if (numErrors > 1)
                        sb.append("s");
                    if (numWarnings > 0)
                        sb.append(", ");
                }
                if (numWarnings > 0)
                {
                    sb.append(numWarnings + " warning");
                    if (numWarnings > 1)
                        sb.append("s");
                }

                if (sb.length() > 0)
                    log(sb.toString());

                // Throws after the first file whose diagnostics bring the total error count above
                // zero, so later files are not reported.
                if (numErrors > 0)
                    throw new BuildException("Errors during compilation");
            }
        }
        catch (InterruptedException ine)
        {
            // An interrupted build is reported as a generic build failure.
            throw new BuildException("Unable to build.");
        }
    }

    /**
     * A rather expensive way to determine which workbench
     * if any contains the given source file
     *
     * @param sourceFile
     * @return ICPL if found, null otherwise.
     */
    private ICPL getCPL(IFile sourceFile)
    {
        // Searches every Javelin instance, every open application of each, and every CPL of each
        // application, and returns the first CPL that knows the file.
        List javelins = Javelin.getJavelinInstances();
        for (Iterator javelinIter = javelins.iterator(); javelinIter.hasNext();)
        {
            IJavelin jav = (IJavelin) javelinIter.next();
            List applications = jav.getApplications();
            for (Iterator appIter = applications.iterator(); appIter.hasNext();)
            {
                IApplication app = (IApplication) appIter.next();
                // Closed applications are skipped, so only open workbenches can own the file.
                if (app.isClosed())
                    continue;

                List cpls = app.getCPLs();
                for (Iterator cplIter = cpls.iterator(); cplIter.hasNext();)
                {
                    ICPL cpl = (ICPL) cplIter.next();

                    if (cpl.getSourceFile(sourceFile) != null)
                        return cpl;
                }
            }
        }

        return null;
    }
}
