/*
 * Runs a javac-style command-line compile. Arguments are expanded from @files and parsed into
 * per-run fields plus an immutable ParsedArgs. A Javelin application and CPL are created, and
 * applyArgs sets their binary and source roots, picks the source files and configures the Java
 * language. exec then parses those files and builds repeatedly until a pass leaves no unbuilt
 * source file. After that it prints the filtered and limited diagnostics, the optional performance
 * and annotation-processing reports, and returns error and warning counts. error() and warn()
 * write through _out, so exec must set both writers before parseArgs runs.
 */
package com.bea.compiler.commandline;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.DiagnosticList;
import com.bea.compiler.DiagnosticResourceCache;
import com.bea.compiler.IApplication;
import com.bea.compiler.ICPL;
import com.bea.compiler.IClientContext;
import com.bea.compiler.IJavelin;
import com.bea.compiler.IJavelinFile;
import com.bea.compiler.ISourceFile;
import com.bea.compiler.client.ClientUtils;
import com.bea.wlw.filesystem.IFile;
import com.bea.wlw.filesystem.JarUtil;
import com.sun.mirror.apt.AnnotationProcessorFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;

import javelin.Application;
import javelin.BaseLanguageFile;
import javelin.Javelin;
import javelin.java.JavaLanguage;

import workshop.util.filesystem.FS;

import static java.util.Collections.unmodifiableList;
import static java.util.Collections.unmodifiableMap;
import static java.util.Collections.unmodifiableSet;

/**
 * One instance serves one run: parseArgs fills the option fields that exec reads later, and
 * _argErrors is only ever incremented, never reset.
 */
public class CmdCompiler {

    public static final int FATAL = -1;

    /**
     * Localized message templates shared by every instance, loaded once by the static initializer
     * and read by output, error and warn.
     */
    private static DiagnosticResourceCache _resources;

    /**
     * Set by CmdCompilerContext.exceptionEncountered and read together with _jck in the finally
     * block of the static exec.
     */
    private volatile boolean _exceptionEncountered = false;
    private PrintWriter _out, _err;
    private final CmdCompilerContext _context;
    /**
     * Set by -failOnExtensionError; makes IDE_ERROR rather than ERROR the severity at and above
     * which a diagnostic counts as an error.
     */
    private boolean _failOnExtensionError = false;
    private boolean _jck = false;
    /**
     * Lint categories that are switched on. DiagnosticFilter hides any warning whose id starts
     * with java.warn. when its category is not in this set.
     */
    private Set<String> _lintWarnings = new HashSet<String>();
    /**
     * Warning limit from -Xmaxwarns; -1 means no limit.
     */
    private int _maxWarns = -1;
    /**
     * Error limit from -Xmaxerrs; -1 means no limit.
     */
    private int _maxErrs = -1;
    /**
     * Set by -nocompile or -print; exec then calls compile without an output directory instead of
     * build.
     */
    private boolean _noCompile;
    private boolean _perfStats = false;
    /**
     * Set by -verbose; enables warnings for missing path entries and is passed to the Javelin
     * constructor.
     */
    private boolean _verboseCmdLineWarnings = false;
    /**
     * Cleared by -nowarn. When false, only diagnostics at the error severity print, warnings are
     * not counted, and the annotation-processing warnings are off.
     */
    private boolean _warn = true;
    /**
     * Number of error() calls made while reading options and files; added to the final error
     * count.
     */
    private int _argErrors;

    static {
        ResourceBundle resources = ResourceBundle.getBundle("javelin.commandline.diagnostics", Locale.getDefault(), CmdCompiler.class.getClassLoader());
        _resources = new DiagnosticResourceCache(resources, null);
    }

    public CmdCompiler() {
        _context = new CmdCompilerContext();
    }

    public static void main(String[] args) {
        // Exit status 0 when the run had no errors, 1 otherwise.
        System.exit(exec(args, false) ? 0 : 1);
    }

    /**
     * Same result as main, but the status is returned and the JVM keeps running.
     */
    public static int compile(String[] args) {
        return exec(args, false, null) ? 0 : 1;
    }

    public static boolean exec(String[] args, boolean autoLoad) {
        return exec(args, autoLoad, null);
    }

    /**
     * Returns true when the run had no errors. Totals go to the error writer, and out-of-memory
     * and stack-overflow errors are reported as failures instead of propagating.
     */
    public static boolean exec(String[] args, boolean autoLoad, IJavelin javelin) {
        // Runs before any FS.getIFile lookup that applyArgs and the build make later in the run.
        FS.initialize();

        CmdCompiler cmd = new CmdCompiler();
        try {
            CompileResults res = cmd.exec(args, new PrintWriter(System.out), new PrintWriter(System.err), autoLoad, javelin);
            // A null result means parseArgs printed usage, extended usage or a parse error. Even a
            // plain -help run therefore counts as failure.
            if (res == null) {
                return false;
            }

            int errors = res._numErrors;
            int warnings = res._numWarnings;

            // One total uses the singular message, and more than one uses the counted form: 3
            // errors give command.nerrors with argument 3.
            if (errors == 1) {
                output(cmd._err, "command.1error");
            }
            else if (errors > 1) {
                output(cmd._err, "command.nerrors", errors);
            }

            if (warnings == 1) {
                output(cmd._err, "command.1warning");
            }
            else if (warnings > 1) {
                output(cmd._err, "command.nwarnings", warnings);
            }

            return !res.hasErrors();
        }
        catch (OutOfMemoryError oome) {
            output(cmd._err, "command.out-of-memory");
            return false;
        }
        catch (StackOverflowError soe) {
            output(cmd._err, "command.stack-overflow");
            return false;
        }
        finally {
            // A return inside finally replaces the try's result and any thrown error. So in -JCK
            // mode, a run whose client context saw an exception reports success.
            if (cmd._jck && cmd._exceptionEncountered) {
                System.err.println("Exception encountered in JCK mode. Exiting normally.");
                return true;
            }
        }
    }

    public CompileResults exec(String[] args, PrintWriter out, PrintWriter err, boolean autoLoad) {
        return exec(args, out, err, autoLoad, null);
    }

    public CompileResults exec(String[] args, PrintWriter out, PrintWriter err, boolean autoLoad, IJavelin javelin) {
        // Must come first, because parseArgs reports problems through error, warn and output,
        // which write to _out.
        _out = out;
        _err = err;

        Arrays.asList(args);

        ParsedArgs parsedArgs = parseArgs(args);

        if (parsedArgs == null) {
            return null;
        }

        // Automatic loading is on when either the caller or the -autoLoad option asks for it.
        autoLoad = autoLoad || parsedArgs._autoLoad;

        // A Javelin supplied by the caller is used as is, so -factory, -factorypath and -verbose
        // do not reach its construction.
        if (javelin == null) {
            javelin = new Javelin(true, _verboseCmdLineWarnings, autoLoad, parsedArgs._factory, parsedArgs._factoryPaths);
        }

        // _context receives exceptions raised during compilation; its _failed flag adds one error
        // at the end of exec.
        IApplication app = javelin.createApplication("Commandline", _context);
        ICPL cpl = app.createCPL("CPL");

        Set<IFile> srcFiles = new HashSet<IFile>();
        // Fills srcFiles with only the files whose language the application recognizes; the others
        // are reported or skipped inside applyArgs.
        applyArgs(parsedArgs, cpl, srcFiles);

        // When none of the named files belongs to a known language, nothing is parsed; the errors
        // printed while reading the options and files still make the run fail.
        if (srcFiles.size() == 0) {
            return new CompileResults(_argErrors, 0);
        }

        long startMem = 0, startTime = 0;

        // Statistics are on for any option starting with -perf or when the system property
        // javelin.performance is true.
        _perfStats = _perfStats || "true".equals(System.getProperty("javelin.performance"));
        if (_perfStats) {
            // getMemoryUsage sleeps for about two seconds, so the start time is taken after it and
            // that delay is excluded from the measured time.
            startMem = getMemoryUsage();
            startTime = System.currentTimeMillis();
        }

        cpl.addSourceFiles(srcFiles);

        try {
            ClientUtils.get(app).parse(cpl);
        }
        catch (InterruptedException ie) {
            // An interrupted parse is reported as one error with no warnings, and nothing else is
            // printed.
            return new CompileResults(1, 0); // failed to complete
        }

        // set up file list for APT
        JavaLanguage javaLang = (JavaLanguage) javelin.getLanguage("java");
        if (parsedArgs._aptPrintRounds || parsedArgs._aptListDeclarations || parsedArgs._aptPrintTypes) {
            // We only need the original source file list if one or more of these options is
            // turned on
            javaLang.setInitSourceFiles(cpl.getSourceFiles());
        }

        Set<ISourceFile> filesToBuild = cpl.getSourceFiles();
        Set<ISourceFile> builtFiles = new HashSet<ISourceFile>();
        Map<IJavelinFile, DiagnosticList> filesWithDiags = new HashMap<IJavelinFile, DiagnosticList>();
        // Building may add source files to the CPL, so the loop repeats. builtFiles accumulates
        // every file already handed over, and each pass builds only files not seen before, so the
        // loop ends once a pass leaves no unbuilt file.
        while (filesToBuild.size() > 0) {
            try {
                builtFiles.addAll(filesToBuild);

                if (_noCompile) {
                    ClientUtils.get(app).compile(cpl, filesToBuild, null);
                    // With -nocompile the diagnostics are read back from the CPL, while build
                    // returns them directly. In both cases a later pass's list for the same file
                    // replaces the earlier one.
                    filesWithDiags.putAll(cpl.getFilesWithDiagnostics());
                }
                else {
                    // _genClassDir is never null here because parseArgs defaults it to the current
                    // directory.
                    filesWithDiags.putAll(ClientUtils.get(app).build(cpl, filesToBuild, FS.getIFile(parsedArgs._genClassDir), parsedArgs._annotationProps));
                }

                filesToBuild.addAll(cpl.getSourceFiles());
                filesToBuild.removeAll(builtFiles);
            }
            catch (InterruptedException e) {
                return new CompileResults(1, 0); // failed to complete
            }
        }

        Diagnostic.Severity errorSeverity = _failOnExtensionError ? Diagnostic.Severity.IDE_ERROR : Diagnostic.Severity.ERROR;
        // With warnings on, everything from INFO up is printed; with -nowarn, only diagnostics at
        // the error severity or above are printed.
        Diagnostic.Severity severityToPrint = _warn ? Diagnostic.Severity.INFO : errorSeverity;

        // One filter serves all files, so _filteredWarnings gathers every hidden lint category
        // across the whole run.
        DiagnosticFilter filter = new DiagnosticFilter(severityToPrint, _lintWarnings);
        int numErrors = 0;
        int numWarnings = 0;

        // HashMap order is unspecified, so files print in no fixed order, and the error and
        // warning budgets are used up in that order.
        Iterator iter = filesWithDiags.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            BaseLanguageFile file = (BaseLanguageFile) entry.getKey();
            // Diagnostics attached to files that are not sources are neither printed nor counted.
            if (file.isSource()) {
                DiagnosticList diagnostics = (DiagnosticList) entry.getValue();
                if (diagnostics != null) {
                    filter.setDiagnosticList(diagnostics);
                    // Passes the budget still left: the limit minus what earlier files already
                    // counted, never below 0. With no limit (-1) the filter gets -1, which it
                    // treats as unlimited.
                    filter.setLimitCounters(errorSeverity, _maxErrs < 0 ? -1 : Math.max(0, _maxErrs - numErrors), _maxWarns < 0 ? -1 : Math.max(0, _maxWarns - numWarnings));
                    // The filter decrements the budget for each diagnostic it accepts while
                    // printing. For example, with -Xmaxerrs 5 and 3 errors already counted, a file
                    // with 4 errors prints only 2.
                    diagnostics.print(true, file.getIFile().getDisplayPath(), _err, true, filter);
                    // Resets the budget to unlimited so the accept calls used for counting
                    // warnings below neither use it up nor get blocked by it.
                    filter.setLimitCounters(errorSeverity, -1, -1);

                    int errorNumber = 0;

                    // Errors are counted from the list, not from what was printed. In the example
                    // above numErrors still grows by 4, so the totals cover errors that the limit
                    // kept from printing.
                    List errors = diagnostics.get(true, errorSeverity);
                    errorNumber = errors.size();
                    if (errorNumber > 0) {
                        numErrors += errorNumber;
                    }

                    if (_warn) {
                        List<Diagnostic> warnings = diagnostics.get(true, Diagnostic.Severity.WARNING);
                        // The warning-level list includes the errors counted above, so they are
                        // subtracted to leave only warnings. A lint warning the filter hides is
                        // not counted.
                        int warningNumber = -errorNumber;
                        // Example: a file has 2 errors and 3 warnings, so the warning-level list
                        // holds 5 entries. If one of the warnings is a hidden lint warning, 4 are
                        // accepted and -2 + 4 gives 2 warnings.
                        for (Diagnostic warning : warnings) {
                            if (filter.accept(warning)) {
                                warningNumber++;
                            }
                        }
                        numWarnings += warningNumber;
                    }

                }
            }
        }

        if (_perfStats) {
            long endTime = System.currentTimeMillis();
            long endMem = getMemoryUsage();

            // The arguments are the file count, the elapsed seconds and the memory change in
            // millions of bytes, each to two decimals. For example, 1500 ms becomes "1.50".
            Object[] args1 = new Object[] { String.valueOf(srcFiles.size()), format((endTime - startTime) / 1000D), format((endMem - startMem) / 1E06) };
            output("command.perf", args1);
        }

        // For each lint category hidden at least once, prints that language's
        // <category>.suppressed-warning message when it has one. The stored list serves only to
        // find the language.
        Map<String, DiagnosticList> filteredLintWarnings = filter._filteredWarnings;
        for (Map.Entry<String, DiagnosticList> warn : filteredLintWarnings.entrySet()) {
            DiagnosticResourceCache diagResources = warn.getValue().getLanguage().getDiagnosticResources();
            String code = warn.getKey() + ".suppressed-warning";
            String msg = diagResources.get(code);
            if (msg != null) {
                _err.println(msg);
            }
        }

        // These flags were set on the Java language in applyArgs from the -XListDeclarations,
        // -XPrintFactoryInfo, -XListAnnotationTypes and -XPrintAptRounds options.
        if (javaLang.getListDeclarations()) {
            _err.println("Set of Specified Declarations: " + javaLang.getSpecifiedDeclarations());
            _err.println("Set of Included Declarations: " + javaLang.getIncludedDeclarations());
        }

        if (javaLang.getPrintFactoryInfo()) {
            Map<AnnotationProcessorFactory, Object> factoryInfo = javaLang.getFactoryInfo();
            if (!factoryInfo.isEmpty()) {
                Iterator<Entry<AnnotationProcessorFactory, Object>> entries = factoryInfo.entrySet().iterator();
                while (entries.hasNext()) {
                    Entry<AnnotationProcessorFactory, Object> entry = entries.next();
                    AnnotationProcessorFactory factory = entry.getKey();
                    Object value = entry.getValue();
                    _err.println("Factory " + factory.getClass().getName() + " matches [" + value + "]");
                }
            }
            else {
                _err.println("No annotation processor factory information available.");
            }
        }

        if (javaLang.getListAnnotationTypes()) {
            Set<String> annoTypes = javaLang.getAnnotationTypes();
            _err.println("Set of annotations found: " + annoTypes);
        }

        if (javaLang.getPrintAptRounds()) {
            int rounds = javaLang.getNumAptRounds();
            // Rounds are numbered from 1, and each prints the display paths of the files processed
            // in that round, separated by commas.
            for (int i = 1; i <= rounds; i++) {
                _err.println("Apt round: " + i);
                _err.print("Processed files: [");
                boolean addComma = false;
                for (ISourceFile srcFile : javaLang.getSourceFileProcessedAt(i)) {
                    if (addComma) {
                        _err.print(", ");
                    }
                    _err.print(srcFile.getIFile().getDisplayPath());
                    addComma = true;
                }
                _err.println("]");
            }
        }

        // Each of the two annotation-processing warnings is counted only while warnings are on and
        // the count is still under the warning limit.
        if (shouldRegisterWarning(numWarnings)) {
            Set<String> types = javaLang.getAnnoTypeWithNoProcessor();
            if (!types.isEmpty()) {
                _err.println("warning: Annotation types without processors: " + types);
                numWarnings++;
            }
        }

        if (shouldRegisterWarning(numWarnings) && javaLang.noFactoryMatchFound()) {
            _err.println("warning: No annotation processors found but annotations are present.");
            numWarnings++;
        }

        _err.flush();
        ClientUtils.get(app).close();

        // An exception reported by the client context counts as one extra error, however many
        // exceptions occurred.
        if (_context._failed) {
            numErrors++;
        }

        // Argument errors such as an unsupported encoding or a file of unknown language are added
        // here, so they fail the run even when the build itself was clean.
        return new CompileResults(numErrors + _argErrors, numWarnings);
    }

    /**
     * True while warnings are on and below the limit. For example, with a limit of 10 and 10
     * warnings counted it returns false, and with no limit (-1) it returns true.
     */
    private boolean shouldRegisterWarning(int currentNumWarn) {
        return _warn && (currentNumWarn < _maxWarns || _maxWarns == -1);
    }

    /**
     * Two fixed decimals: 0.5 becomes "0.50".
     */
    private static String format(double val) {
        return new DecimalFormat("0.00").format(val);
    }

    /**
     * Calls System.gc ten times with 200 ms pauses, about two seconds in all, then returns the
     * heap bytes in use, total minus free. An interrupted sleep is ignored and the loop continues.
     */
    private static long getMemoryUsage() {
        // Encourage GC a few times before measuring
        for (int i = 0; i < 10; i++) {
            System.gc();
            try {
                Thread.sleep(200);
            }
            catch (InterruptedException e) {
            }
        }

        Runtime rt = Runtime.getRuntime();
        return rt.totalMemory() - rt.freeMemory();
    }

    /**
     * Carries a message resource code and its format arguments; parseArgs prints them as an error
     * followed by the usage text.
     */
    public static class ParseException extends Exception {

        public String code;
        public Object[] args;

        public ParseException(String code) {
            this(code, null);
        }

        public ParseException(String code, Object[] args) {
            this.code = code;
            this.args = args;
        }
    }

    /**
     * Thrown when an option that needs a value is the last argument.
     */
    public static class MissingArgument extends ParseException {

        public MissingArgument(String option) {
            super("command.option.arg-missing", new Object[] { option });
        }
    }

    /**
     * Thrown by parseIntArg; the argument is the text that failed to parse, not the option name.
     */
    public static class MissingIntegerArg extends ParseException {

        public MissingIntegerArg(String option) {
            super("command.option.expected-integer", new Object[] { option });
        }
    }

    /**
     * Also thrown for an unknown -g: token or a malformed -Xlint option.
     */
    public static class UnknownOption extends ParseException {

        public UnknownOption(String option) {
            super("command.option.unknown", new Object[] { option });
        }
    }

    public static class FileNotFound extends ParseException {

        public FileNotFound(String path) {
            super("command.file.not-found", new Object[] { path });
        }
    }

    /**
     * Signals that only the usage text should print; parseArgs then returns null.
     */
    public static class HelpException extends Exception {
    }

    /**
     * Snapshot of the options parseArgs collects for one run. Its lists and map are read-only
     * views made by the Collections unmodifiable wrappers.
     */
    private static class ParsedArgs {

        public final Map<String, String> _annotationProps;
        public final List<String> _binPaths;
        public final String _factory;
        public final File[] _factoryPaths;
        public final File _genClassDir;
        public final List<String> _extPaths;
        public final List<URI> _explicitSrcFiles;
        public final List<URI> _dirSrcFiles;
        public final List<String> _srcPaths;
        public final List<String> _sysPathsPrefix;
        public final List<String> _sysPathsMiddle;
        public final List<String> _sysPathsSuffix;
        public final boolean _aptListAnnotationTypes;
        public final boolean _aptListDeclarations;
        public final boolean _aptPrintFactoryInfo;
        public final boolean _aptPrintRounds;
        public final boolean _aptPrintTypes;
        public final boolean _autoLoad;
        public final boolean _checkJavaDoc;
        /**
         * Bit mask: 1 for source, 2 for lines, 4 for vars; 7 sets all three.
         */
        public final int _emitDebug; //-g option
        public final String _encoding;

        /**
         * Converts the factory path strings to File objects and the source file sets to URI lists;
         * the other values are stored as given or wrapped.
         */
        public ParsedArgs(Map<String, String> annotationProps, List<String> binPaths, List<String> extPaths, String factory, List<String> factoryPaths, File genClassDir, Set<File> dirSrcFiles, Set<File> explicitSrcFiles, List<String> srcPaths, List<String> sysPathsPrefix, List<String> sysPathsMiddle, List<String> sysPathsSuffix, boolean aptListAnnotationTypes, boolean aptListDeclarations, boolean aptPrintFactoryInfo, boolean aptPrintRounds, boolean aptPrintTypes, boolean autoLoad, boolean checkJavaDoc, int emitDebug, String encoding) {
            _annotationProps = unmodifiableMap(annotationProps);
            _binPaths = unmodifiableList(binPaths);
            _extPaths = unmodifiableList(extPaths);
            _factory = factory;

            // An empty factory path list becomes null rather than an empty array.
            if (factoryPaths != null && !factoryPaths.isEmpty()) {
                _factoryPaths = new File[factoryPaths.size()];
                int size = factoryPaths.size();
                for (int i = 0; i < size; i++) {
                    _factoryPaths[i] = new File(factoryPaths.get(i));
                }
            }
            else {
                _factoryPaths = null;
            }
            _genClassDir = genClassDir;

            // Built from HashSets, so the URI order is unspecified.
            List<URI> dirUris = new ArrayList<URI>(dirSrcFiles.size());
            Iterator<File> dirIt = dirSrcFiles.iterator();

            while (dirIt.hasNext()) {
                dirUris.add(dirIt.next().toURI());
            }

            _dirSrcFiles = unmodifiableList(dirUris);

            List<URI> explicitUris = new ArrayList<URI>(explicitSrcFiles.size());
            Iterator<File> explicitIt = explicitSrcFiles.iterator();

            while (explicitIt.hasNext()) {
                explicitUris.add(explicitIt.next().toURI());
            }

            _explicitSrcFiles = unmodifiableList(explicitUris);

            _srcPaths = unmodifiableList(srcPaths);
            _sysPathsPrefix = unmodifiableList(sysPathsPrefix);
            _sysPathsMiddle = unmodifiableList(sysPathsMiddle);
            _sysPathsSuffix = unmodifiableList(sysPathsSuffix);

            _aptListAnnotationTypes = aptListAnnotationTypes;
            _aptListDeclarations = aptListDeclarations;
            _aptPrintFactoryInfo = aptPrintFactoryInfo;
            _aptPrintRounds = aptPrintRounds;
            _aptPrintTypes = aptPrintTypes;
            _autoLoad = autoLoad;
            _checkJavaDoc = checkJavaDoc;
            _emitDebug = emitDebug;
            _encoding = encoding;
        }
    }

    /**
     * Returns null after printing usage, extended usage or a parse error. Some problems, such as
     * an unsupported encoding or a missing file, only go through error() and parsing continues, so
     * a non-null result can still carry argument errors.
     */
    private ParsedArgs parseArgs(String[] args) {
        try {
            args = expandArgs(args);

            ArrayList sourceDirs = new ArrayList();

            Map<String, String> annotationProps = new HashMap<String, String>();
            List<String> binPaths = new ArrayList<String>();
            List<String> extPaths = new ArrayList<String>();
            String factory = null;
            java.util.List<String> factoryPaths = new ArrayList<String>();
            File genClassDir = null;
            List<String> srcPaths = new ArrayList<String>();
            List<String> sysPathsPrefix = new ArrayList<String>();
            List<String> sysPathsMiddle = new ArrayList<String>();
            List<String> sysPathsSuffix = new ArrayList<String>();

            Set<File> explicitSrcFiles = new HashSet<File>();
            Set<File> dirSourceFiles = new HashSet<File>();

            boolean autoLoad = false;
            boolean aptPrintTypes = false;
            boolean aptListAnnotationTypes = false;
            boolean aptListDeclarations = false;
            boolean aptPrintFactoryInfo = false;
            boolean aptPrintRounds = false;
            boolean checkJavaDoc = false;
            // debug flags: 1 = source, 2 = lines, 4 = vars
            int emitDebug = 0;
            String encoding = null;
            int i;
            // Options must come before files: the loop stops at the first argument not starting
            // with "-", and getSourceFiles treats everything from there on as a file.
            for (i = 0; i < args.length && args[i].startsWith("-"); i++) {
                String key, value;

                // The raw argument is always stored with an empty value, and a parsed key is
                // stored as well. -Afoo=bar adds "-Afoo=bar" and foo=bar, and -Afoo adds "-Afoo"
                // and foo with an empty value. -A=x has its "=" at index 2, so only the raw entry
                // is stored.
                if (args[i].startsWith("-A")) {
                    annotationProps.put(args[i], "");
                    key = args[i];
                    if (key.startsWith("-A") && key.length() > 2) {
                        int equalsAt = key.indexOf("=");
                        if (equalsAt > 2 && key.length() > equalsAt) {
                            value = key.substring(equalsAt + 1);
                            key = key.substring(2, equalsAt);
                            annotationProps.put(key, value);
                        }
                        else if (equalsAt < 0) {
                            key = key.substring(2);
                            annotationProps.put(key, "");
                        }
                    }
                }
                else if (args[i].equals("-bootclasspath")) {
                    // Each option that takes a value advances i past it; i equal to args.length
                    // means the option was the last argument.
                    i += 1;
                    if (i == args.length) {
                        throw new MissingArgument("bootclasspath");
                    }
                    //-bootclasspath  - Overrides the location of bootstrap class
                    // files.
                    sysPathsMiddle.add(args[i]);
                }
                else if (args[i].equals("-classpath") || args[i].equals("-cp")) {
                    i += 1;
                    if (i == args.length) {
                        throw new MissingArgument("classpath");
                    }
                    binPaths.add(args[i]);
                }
                else if (args[i].equals("-d")) {
                    i += 1;
                    if (i == args.length) {
                        throw new MissingArgument("d");
                    }
                    genClassDir = new File(args[i]);
                    // The output directory is also passed to annotation processing as the property
                    // -d.
                    annotationProps.put("-d", args[i]);
                }//deprecation warnings are an alias for -Xlint:deprecation
                else if (args[i].equals("-deprecation")) {
                    // Same effect as -Xlint:deprecation.
                    _lintWarnings.add("deprecation");
                }
                else if (args[i].equals("-encoding")) {
                    i += 1;
                    if (i == args.length) {
                        throw new MissingArgument("encoding");
                    }
                    // An unsupported or illegal charset name is reported as an error, but parsing
                    // continues and the encoding is still recorded; the argument error fails the
                    // run later.
                    try {
                        if (!Charset.isSupported(args[i])) {
                            error("command.encoding.not-supported", args[i]);
                        }
                    }
                    catch (IllegalCharsetNameException e) {
                        error("command.encoding.not-supported", args[i]);
                    }
                    encoding = args[i];
                }
                else if (args[i].equals("-extdirs")) {
                    i += 1;
                    if (i == args.length) {
                        throw new MissingArgument("extdirs");
                    }
                    extPaths.add(args[i]);
                }
                else if (args[i].equals("-factory")) {
                    i += 1;
                    if (i == args.length) {
                        throw new MissingArgument("factory");
                    }
                    factory = args[i];
                }
                else if (args[i].equals("-factorypath")) {
                    i += 1;
                    if (i == args.length) {
                        throw new MissingArgument("factorypath");
                    }
                    // Splits on the platform path separator, and empty entries are dropped.
                    String[] paths = split(args[i]);
                    for (String path : paths) {
                        factoryPaths.add(path);
                    }
                }
                else if (args[i].equals("-failOnExtensionError")) {
                    _failOnExtensionError = true;
                }
                else if (args[i].equals("-files")) {
                    i += 1;
                    if (i == args.length) {
                        throw new MissingArgument("files");
                    }
                    // Each -files directory is walked later, in getSourceFiles, and every file
                    // below it is added.
                    sourceDirs.add(args[i]);
                }
                else if (args[i].equals("-g")) {
                    emitDebug = 7;
                }
                else if (args[i].equals("-g:none")) {
                    emitDebug = 0;
                }
                else if (args[i].startsWith("-g:")) {
                    emitDebug = 0;
                    String[] debugOpts = args[i].substring(3).split(",");
                    for (String opt : debugOpts) {
                        if (opt.equals("lines")) {
                            emitDebug |= 2;
                        }
                        else if (opt.equals("vars")) {
                            emitDebug |= 4;
                        }
                        else if (opt.equals("source")) {
                            emitDebug |= 1;
                        }
                        else {
                            throw new UnknownOption(opt);
                        }
                    }
                }
                else if (args[i].equals("-help")) {
                    throw new HelpException();
                }
                else if (args[i].equals("-keepGenerated")) {
                    annotationProps.put("-keepGenerated", "true");
                }//JCK mode: exceptions are reported but the compiler exits normally
                else if (args[i].equals("-JCK")) {
                    _jck = true;
                }
                else if (args[i].equals("-nocompile")) {
                    _noCompile = true;
                }
                else if (args[i].equals("-nowarn")) {
                    _warn = false;
                }
                else if (args[i].startsWith("-perf")) {
                    _perfStats = true;
                }
                else if (args[i].equals("-autoLoad")) {
                    autoLoad = true;
                }//-print prints the types without compiling
                else if (args[i].equals("-print")) {
                    aptPrintTypes = true;
                    // -print also turns off building, so types are printed without compiling.
                    _noCompile = true;
                }
                else if (args[i].equals("-s")) {
                    i += 1;
                    if (i == args.length) {
                        throw new MissingArgument("s");
                    }
                    // Stored as the annotation property -s, taken from the preceding argument.
                    annotationProps.put(args[i - 1], args[i]);
                }
                else if (args[i].equals("-source")) { // only 1.5 is supported; other values are ignored
                    i += 1;
                    if (i == args.length) {
                        throw new MissingArgument("-source");
                    }
                    // The value is consumed either way; 1.5 is accepted silently, and any other
                    // value only gives a warning.
                    if ((!args[i].equals("1.5"))) {
                        warn("command.option.ignored", "-source");
                    }
                }
                else if (args[i].equals("-sourcepath")) {
                    i += 1;
                    if (i == args.length) {
                        throw new MissingArgument("sourcepath");
                    }
                    srcPaths.add(args[i]);
                }
                else if (args[i].equals("-target")) {
                    i += 1;
                    if (i == args.length) {
                        throw new MissingArgument("-target");
                    }
                    if ((!args[i].equals("1.5"))) {
                        warn("command.option.ignored", "-target");
                    }
                }
                else if (args[i].equals("-verbose")) {
                    // Order matters: -nowarn followed by -verbose turns warnings back on, while
                    // -verbose followed by -nowarn leaves them off but keeps the verbose path
                    // warnings.
                    _warn = true;
                    _verboseCmdLineWarnings = true;
                }
                else if (args[i].equals("-X")) {
                    // Prints the extended usage and stops; later options and files are ignored and
                    // the run counts as failed.
                    output("command.extendedusage");
                    return null;
                }
                else if (args[i].startsWith("-Xbootclasspath:")) {
                    // 16 is the length of the prefix -Xbootclasspath:, so the rest is the path; it
                    // replaces the default boot path just as -bootclasspath does.
                    String bcpArg = args[i].substring(16);
                    if (bcpArg.length() < 1) {
                        throw new MissingArgument("-Xbootclasspath:");
                    }
                    sysPathsMiddle.add(bcpArg);
                }
                else if (args[i].startsWith("-Xbootclasspath/a:")) {
                    // 18 is the length of -Xbootclasspath/a:; these entries go after the boot
                    // path.
                    String bcpArg = args[i].substring(18);
                    if (bcpArg.length() < 1) {
                        throw new MissingArgument("-Xbootclasspath/a:");
                    }
                    sysPathsSuffix.add(bcpArg);
                }
                else if (args[i].startsWith("-Xbootclasspath/p:")) {
                    // 18 is the length of -Xbootclasspath/p:; inserting at index 0 means that /p:A
                    // followed by /p:B gives [B, A].
                    String bcpArg = args[i].substring(18);
                    if (bcpArg.length() < 1) {
                        throw new MissingArgument("-Xbootclasspath/p:");
                    }
                    sysPathsPrefix.add(0, bcpArg);
                }
                else if (args[i].equals("-Xlint:javadoc")) {
                    checkJavaDoc = true;
                }
                else if (args[i].startsWith("-Xlint")) {
                    // -Xlint[:(-?[a-zA-Z0-9]+(,-?[a-zA-Z0-9]+)*)?]
                    String lintArg = args[i].substring(6);
                    // A bare -Xlint behaves like -Xlint:all.
                    if (lintArg.length() == 0)
                        lintArg = ":all";                     // treat empty string as "-Xlint:all"
                    // Anything other than ":" after -Xlint, as in -Xlintfoo, is an unknown option,
                    // and -Xlint: with nothing after it is a missing argument.
                    if (lintArg.charAt(0) != ':') {
                        throw new UnknownOption(args[i]);
                    }
                    if (lintArg.length() < 2) {
                        throw new MissingArgument("-Xlint:");
                    }
                    // Tokens apply left to right, so -Xlint:all,-unchecked leaves {deprecation}.
                    // "all" adds only unchecked and deprecation, while "-all" clears the whole
                    // set, including any earlier -deprecation.
                    String[] lintOpts = lintArg.substring(1).split(",");
                    for (String opt : lintOpts) {
                        if (opt.startsWith("-")) {                 // -all, -unchecked,..
                            if (opt.substring(1).equals("all")) {
                                _lintWarnings.clear();
                            }
                            else {
                                _lintWarnings.remove(opt.substring(1));
                            }

                        }
                        else {
                            if (opt.substring(0).equals("all")) {
                                _lintWarnings.add("unchecked");
                                _lintWarnings.add("deprecation");
                            }
                            else {
                                _lintWarnings.add(opt.substring(0));
                            }
                        }
                    }
                }//specifies the max allowed errors
                else if (args[i].equals("-Xmaxerrs")) {
                    i += 1;
                    if (i == args.length) {
                        throw new MissingArgument(args[i - 1]);
                    }
                    // A non-integer value throws MissingIntegerArg. Any negative value is treated
                    // as no limit when diagnostics print.
                    _maxErrs = parseIntArg(args[i]);
                }//specifies the max allowed warns
                else if (args[i].equals("-Xmaxwarns")) {
                    i += 1;
                    if (i == args.length) {
                        throw new MissingArgument(args[i - 1]);
                    }
                    _maxWarns = parseIntArg(args[i]);
                }//prints to stderr all annotations found in all source files.
                else if (args[i].equals("-XListAnnotationTypes")) {
                    aptListAnnotationTypes = true;
                }//prints to stderr all declarations found at all apt rounds of the files passed in.
                else if (args[i].equals("-XListDeclarations")) {
                    aptListDeclarations = true;
                }//prints to stderr all files processed at each apt round
                else if (args[i].equals("-XPrintAptRounds")) {
                    aptPrintRounds = true;
                }//prints to stderr the factories that match annotations found in the files.
                else if (args[i].equals("-XPrintFactoryInfo")) {
                    aptPrintFactoryInfo = true;
                }
                else {
                    throw new UnknownOption(args[i]);
                }
            }

            // Class files go to the current directory when -d is not given.
            if (genClassDir == null) {
                genClassDir = new File(".");
            }

            // i is the index of the first non-option argument.
            getSourceFiles(sourceDirs, dirSourceFiles, explicitSrcFiles, args, i);

            // output usage only if there were no source files specified
            if (dirSourceFiles.size() == 0 && explicitSrcFiles.size() == 0) {
                throw new HelpException();
            }

            ParsedArgs result = new ParsedArgs(annotationProps, binPaths,
                    extPaths, factory, factoryPaths, genClassDir, dirSourceFiles, explicitSrcFiles, srcPaths, sysPathsPrefix, sysPathsMiddle, sysPathsSuffix, aptListAnnotationTypes, aptListDeclarations, aptPrintFactoryInfo, aptPrintRounds, aptPrintTypes, autoLoad, checkJavaDoc, emitDebug, encoding);
            return result;
        }
        catch (HelpException e) {
            output("command.usage");
            return null;
        }
        catch (ParseException e) {
            // The error also increments _argErrors, but the null result already makes the run
            // fail.
            error(e.code, e.args);
            output("command.usage");
            return null;
        }
        catch (NumberFormatException e) {
            error("command.option.unknown", e.getMessage());
            return null;
        }
    }

    /**
     * Wraps Integer.parseInt, so the caller gets a ParseException that carries the bad text.
     */
    private static int parseIntArg(String s) throws MissingIntegerArg {
        try {
            return Integer.parseInt(s);
        }
        catch (NumberFormatException e) {
            throw new MissingIntegerArg(s);
        }
    }

    private static String[] expandArgs(String[] args) throws ParseException {
        ArrayList list = new ArrayList();
        for (int i = 0; i < args.length; i++) {
            if (!args[i].startsWith("@")) {
                list.add(args[i]);
            }
            else {
                File file = new File(args[i].substring(1));
                if (!file.exists()) {
                    throw new FileNotFound(file.getPath());
                }
                try {
                    BufferedReader in = new BufferedReader(new FileReader(file));
                    String line;
                    while ((line = in.readLine()) != null) {
                        // Trim leading and trailing whitespace
                        line = line.trim();

                        // If enclosed in double quotes, strips them off.
                        if (line.length() >= 2 && line.startsWith("\"") && line.endsWith("\"")) {
                            line = line.substring(1, line.length() - 1);
                            // A line holding only "" is skipped.
                            if (line.length() == 0) {
                                continue;
                            }
                        }

                        // Add trimmed line if nonempty
                        if (line.length() > 0) {
                            list.add(line);
                        }
                    }
                    in.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return (String[]) list.toArray(new String[list.size()]);
    }

    /**
     * Builds the binary roots in this order: boot path, extension jars, classpath. It also builds
     * the source roots, resolves both through FS, sets them on the CPL, selects the source files
     * it recognizes, and copies the language flags onto the Java language.
     */
    private void applyArgs(ParsedArgs passed, ICPL cpl, Set<IFile> sourceFiles) {
        List binPaths = new ArrayList(passed._binPaths);
        List srcPaths = new ArrayList(passed._srcPaths);
        List sysPaths = new ArrayList();
        List extPaths = new ArrayList(passed._extPaths);

        IApplication app = cpl.getApplication();

        // pass the annotation properties to the application
        ((Application) app).setAnnotationProperties(passed._annotationProps);

        // With no -classpath, the system property javelin.class.path is used, or the current
        // directory when it is unset.
        if (binPaths.size() == 0) {
            String classpath = System.getProperty("javelin.class.path");
            if (classpath != null) {
                binPaths.add(classpath);
            }
            else {
                binPaths.add(".");
            }
        }

        // With javelin.default-sourcepath=true and no -sourcepath, the classpath entries also
        // serve as source roots.
        if ("true".equals(System.getProperty("javelin.default-sourcepath")) && srcPaths.size() == 0) {
            srcPaths.addAll(binPaths);
        }
        //System bin paths:
        //-Xbootclasspath/p: entries are prepended,
        //-bootclasspath or -Xbootclasspath: replace the default boot class path,
        //-Xbootclasspath/a: entries are appended.
        sysPaths.addAll(passed._sysPathsPrefix);
        if (passed._sysPathsMiddle.size() > 0) {
            sysPaths.addAll(passed._sysPathsMiddle);
        }
        else {
            sysPaths.add(System.getProperty("sun.boot.class.path"));
        }
        sysPaths.addAll(passed._sysPathsSuffix);

        if (extPaths.size() == 0) {
            // -extdirs      - Overrides the location of extra (extension) class files.
            extPaths.add(System.getProperty("java.ext.dirs"));
        }

        List srcRoots = new ArrayList();
        List binRoots = new ArrayList();

        Iterator iter = sysPaths.iterator();
        while (iter.hasNext()) {
            // Boot path entries are added with warn=false, so missing ones are dropped silently,
            // even with -verbose.
            addPaths(binRoots, (String) iter.next(), false);
        }

        iter = extPaths.iterator();
        while (iter.hasNext()) {
            // Each extension directory contributes the archive files directly inside it, not the
            // directory itself.
            addJarPaths(binRoots, (String) iter.next());
        }

        iter = srcPaths.iterator();
        while (iter.hasNext()) {
            addPaths(srcRoots, (String) iter.next(), true);
        }

        iter = binPaths.iterator();
        while (iter.hasNext()) {
            addPaths(binRoots, (String) iter.next(), true);
        }

        // LinkedHashSet keeps the first position of each root and drops later duplicates. Roots
        // that do not exist are skipped, and each existing root is followed by the existing jars
        // that JarUtil.getManifestJars returns for it.
        Set<IFile> newBinRoots = new LinkedHashSet<IFile>();
        Iterator fileIterator = binRoots.iterator();
        while (fileIterator.hasNext()) {
            File curFile = (File) fileIterator.next();
            IFile ifile = FS.getIFile(curFile);
            if (ifile.exists()) {
                newBinRoots.add(ifile);

                List<IFile> manifestEntries = JarUtil.getManifestJars(ifile);
                for (IFile file : manifestEntries) {
                    if (file.exists()) {
                        newBinRoots.add(file);
                    }
                }
            }
        }

        cpl.initializeBinaryPaths(new ArrayList<IFile>(newBinRoots));

        // Source roots keep the order of the source path entries; missing ones were already
        // dropped by addPaths.
        IFile[] sourcePaths = new IFile[srcRoots.size()];
        int index = 0;
        Iterator sourceIter = srcRoots.iterator();
        while (sourceIter.hasNext()) {
            File file = (File) sourceIter.next();
            sourcePaths[index] = FS.getIFile(file);
            index++;
        }

        cpl.setSourcePaths(sourcePaths);

        // Explicit files in an unrecognized language are reported and fail the run; the other
        // files are still compiled.
        for (URI uri : passed._explicitSrcFiles) {
            IFile ifile = FS.getIFile(uri);
            if (isKnown(ifile, cpl)) {
                sourceFiles.add(ifile);
            }
            else {
                error("command.file.not-known", ifile.getFile());
            }
        }

        // Files found under -files directories in an unknown language are skipped silently, unlike
        // files named explicitly.
        for (URI uri : passed._dirSrcFiles) {
            IFile ifile = FS.getIFile(uri);
            if (isKnown(ifile, cpl)) {
                sourceFiles.add(ifile);
            }
        }

        // set initial values for the java language's debugging fields
        JavaLanguage javaLang = (JavaLanguage) app.getJavelin().getLanguage("java");
        javaLang.setCheckJavaDoc(passed._checkJavaDoc);
        // APT warnings are on only for a command-line Javelin with warnings enabled.
        javaLang.setEmitAPTWarning(app.getJavelin().isCommandline() && _warn);
        javaLang.setEmitDebug(passed._emitDebug);
        javaLang.setListAnnotationTypes(passed._aptListAnnotationTypes);
        javaLang.setListDeclarations(passed._aptListDeclarations);
        javaLang.setPrintAptRounds(passed._aptPrintRounds);
        javaLang.setPrintFactoryInfo(passed._aptPrintFactoryInfo);
        javaLang.setPrintTypes(passed._aptPrintTypes);
        //set encoding if specified through command line
        if (passed._encoding != null) {
            app.getJavelin().setEncoding(passed._encoding);
        }
    }

    /**
     * Splits a path list and adds each existing entry as a File. Missing entries are dropped and
     * are reported only when both warn and -verbose are set.
     */
    private void addPaths(List roots, String path, boolean warn) {
        String[] parts = split(path);
        for (int i = 0; i < parts.length; i++) {
            File file = new File(parts[i]);
            if (!file.exists()) {
                if (warn && _verboseCmdLineWarnings) {
                    warn("command.file.not-found", file);
                    _err.flush();
                }
            }
            else {
                roots.add(file);
            }
        }
    }

    /**
     * Expands each extension directory in the path list into the archives it holds.
     */
    private void addJarPaths(List roots, String path) {
        String[] parts = split(path);
        for (int i = 0; i < parts.length; i++) {
            File dir = new File(parts[i]);
            // A missing extension directory is a warning, reported only with -verbose. A path that
            // exists but is not a directory is an error, which fails the run.
            if (!dir.exists()) {
                if (_verboseCmdLineWarnings) {
                    warn("command.file.not-found", dir.getPath());
                }
            }
            else if (!dir.isDirectory()) {
                error("command.file.not-directory", dir.getPath());
            }
            else {
                addJars(roots, dir);
            }
        }
    }

    /**
     * Adds the archive files directly in dir, without recursion, in whatever order listFiles
     * returns them.
     */
    private static void addJars(List roots, File dir) {
        File[] libs = dir.listFiles();
        for (int j = 0; j < libs.length; j++) {
            if (isJar(libs[j].getName())) {
                roots.add(libs[j]);
            }
        }
    }

    private static boolean isJar(String fileOrURIPathName) {
        String ext = getFileExtension(fileOrURIPathName);
        if (ext == null) {
            return false;
        }
        // Case-insensitive, so LIB.JAR matches, but a.tar.gz does not because only "gz" is
        // compared.
        return ext.equals("jar") || ext.equals("zip") || ext.equals("war");
    }

    /**
     * Returns the lowercased text after the last dot: "x.Jar" gives "jar", "name." gives "", and a
     * name without a dot gives null.
     */
    private static String getFileExtension(String name) {
        int index = name.lastIndexOf('.');
        if (index == -1) {
            return null;
        }
        else {
            return name.substring(index + 1).toLowerCase();
        }
    }

    /**
     * Explicit files are made canonical, or absolute when that fails, so two spellings of one file
     * count once. The first missing file is reported and the method returns, which skips the
     * remaining files and every -files directory.
     */
    private void getSourceFiles(List dirs, Set<File> dirSourceFiles, Set<File> explicitSourceFiles, String[] args, int firstArg) {
        for (int i = firstArg; i < args.length; i++) {
            File file = new File(args[i]);
            try {
                file = file.getCanonicalFile();
            }
            catch (IOException e) {
                file = file.getAbsoluteFile();
            }
            if (!file.exists()) {
                error("command.file.not-found", args[i]);
                return;
            }
            else if (!explicitSourceFiles.contains(file)) {
                explicitSourceFiles.add(file);
            }
        }
        // -files        - Adds every file below each given directory.
        Iterator iter = dirs.iterator();
        while (iter.hasNext()) {
            File dir = new File((String) iter.next());
            try {
                dir = dir.getCanonicalFile();
            }
            catch (IOException e) {
                dir = dir.getAbsoluteFile();
            }
            // A missing or non-directory -files entry is an error, but the remaining directories
            // are still walked.
            if (!dir.exists()) {
                error("command.file.not-found", dir);
            }
            else if (!dir.isDirectory()) {
                error("command.file.not-directory", dir);
            }
            else {
                getFiles(dir, dirSourceFiles, new String[0]);
            }
        }
    }

    /**
     * Ignored names apply only to the direct children of dir, because addFiles passes null on
     * deeper levels.
     */
    private void getFiles(File dir, Set<File> srcFiles, String[] ignore) {
        Set ignset = new HashSet();
        if (ignore != null) {
            for (int i = 0; i < ignore.length; i++) {
                ignset.add(ignore[i]);
            }
        }
        addFiles(srcFiles, dir, ignset);
    }

    /**
     * Collects every regular file in the tree, whatever its extension; applyArgs filters by
     * language afterwards through isKnown.
     */
    private void addFiles(Set<File> list, File file, Set ignore) {
        if (file.isFile()) {
            list.add(file);
        }
        else if (file.isDirectory()) {
            File[] children = file.listFiles();
            for (int i = 0; i < children.length; i++) {
                if (ignore == null || !ignore.contains(children[i].getName())) {
                    addFiles(list, children[i], null);
                }
            }
        }
    }

    /**
     * True only when the application assigns the file a language and its extension is not one of
     * JavaLanguage.BINARY_EXTENSIONS.
     */
    private boolean isKnown(IFile ifile, ICPL cpl) {
        // A class file belongs to the Java language but is no source file.
        if (cpl.getApplication().getLanguage(ifile, cpl) != null && !Arrays.asList(JavaLanguage.BINARY_EXTENSIONS).contains(ifile.getNameExtension(false))) {
            return true;
        }
        return false;
    }

    private static String[] split(String str) {
        return split(str, File.pathSeparator);
    }

    /**
     * StringTokenizer skips empty tokens, so "a::b" with ":" gives [a, b] and an empty string
     * gives an empty array.
     */
    private static String[] split(String str, String sep) {
        List parts = new ArrayList();
        StringTokenizer tokens = new StringTokenizer(str, sep);
        while (tokens.hasMoreTokens()) {
            parts.add(tokens.nextToken());
        }
        return (String[]) parts.toArray(new String[parts.size()]);
    }

    /**
     * Looks up the template and formats it with MessageFormat. A missing or empty template prints
     * a placeholder naming the code, and the writer is flushed after every message.
     */
    private static void output(PrintWriter out, String code, Object... args) {
        String template = _resources.get(code);
        if (template == null || template.equals("")) {
            out.println("Missing resource for code: " + code);
        }
        else {
            out.println(MessageFormat.format(template, args));
        }
        out.flush();
    }

    private void output(String code, Object... args) {
        output(_out, code, args);
    }

    private void error(String code, Object... args) {
        // Errors and warnings go to the out writer with a localized prefix and a space. Only the
        // final totals go to err. Each error counts toward the run's result.
        _argErrors++;
        _out.print(_resources.get("command.error"));
        _out.print(' ');
        output(code, args);
    }

    /**
     * Same output as error, but a warning does not count toward _argErrors.
     */
    private void warn(String code, Object... args) {
        _out.print(_resources.get("command.warn"));
        _out.print(' ');
        output(code, args);
    }

    /**
     * Final counts of a run; the static exec reads the fields directly to print totals.
     */
    public static class CompileResults {

        private final int _numErrors;
        private final int _numWarnings;

        public CompileResults(int numErrors, int numWarnings) {
            _numErrors = numErrors;
            _numWarnings = numWarnings;
        }

        public boolean hasWarningsOrErrors() {
            return _numErrors > 0 || _numWarnings > 0;
        }

        public boolean hasErrors() {
            return _numErrors > 0;
        }

        @Override
        public String toString() {
            // Example: 1 error and 3 warnings give "1 error, 3 warnings"; no errors or warnings
            // give an empty string.
            if (_numErrors == 0 && _numWarnings == 0) {
                return "";
            }

            StringBuilder sb = new StringBuilder();

            if (_numErrors > 0) {
                if (_numErrors == 1)
                    sb.append("1 error");
                else
                    sb.append(_numErrors).append(" errors");

                if (_numWarnings > 0) {
                    sb.append(", ");
                }
            }

            if (_numWarnings > 0) {
                if (_numWarnings == 1)
                    sb.append("1 warning");
                else
                    sb.append(_numWarnings).append(" warnings");
            }

            return sb.toString();
        }
    }

    /**
     * Inner class so that it can set the outer _exceptionEncountered; the file-listener callbacks
     * do nothing.
     */
    private class CmdCompilerContext implements IClientContext {

        public boolean _failed = false;

        public void addFileListener( IFile file )
        {
        }

        public void exceptionEncountered( Throwable t, IFile file )
        {
            // The report goes straight to System.err, not to the _err writer given to exec.
            _exceptionEncountered = true;
            System.err.println( "Exception encountered while compiling: "
                    + file.getDisplayPath() );
            t.printStackTrace();
            System.err.flush();
            _failed = true;
        }

        public void removeFileListener( IFile file )
        {
        }

        public void synchronizeFileListeners()
        {
        }
    }

    // Helper class to produce the appropriate warnings/errors
    private static class DiagnosticFilter implements DiagnosticList.Filter {

        /**
         * Ids that start with this prefix are lint warnings; the text after it, up to the first
         * '-', names the category.
         */
        static final String WARN_PREFIX = "java.warn.";

        final Diagnostic.Severity _severityToPrint;
        private Diagnostic.Severity _errorSeverity = Diagnostic.Severity.ERROR;
        /**
         * Remaining error budget for the current list: -1 means unlimited, and accept decrements
         * it.
         */
        private int _maxErrs = -1;
        private int _maxWarns = -1;
        /**
         * Maps each hidden lint category to the first diagnostic list in which it was hidden.
         */
        final Map<String, DiagnosticList> _filteredWarnings = new HashMap<String, DiagnosticList>();
        final Set<String> _lintWarnings;
        /**
         * The list being printed, set before each file so _filteredWarnings records the right
         * list.
         */
        DiagnosticList _dl;

        DiagnosticFilter(Diagnostic.Severity severity, Set<String> lintWarnings) {
            _severityToPrint = severity;
            _lintWarnings = unmodifiableSet(lintWarnings);
        }

        public void setLimitCounters(Diagnostic.Severity errorSeverity, int maxErrs, int maxWarns) {
            _errorSeverity = errorSeverity;
            _maxErrs = maxErrs;
            _maxWarns = maxWarns;
        }

        /**
         * Hidden lint warnings are rejected first, so they use no budget. Then diagnostics at or
         * above the error severity draw on the error budget, and all others, including INFO, draw
         * on the warning budget. The result is the final severity check.
         */
        public boolean accept(Diagnostic diag) {
            final Diagnostic.Severity severity = diag.getSeverity();
            String code = diag.getId();
            // For example, id java.warn.unchecked-call gives category "unchecked"; if that is not
            // switched on, the warning is rejected and recorded.
            if (severity == Diagnostic.Severity.WARNING && code != null && code.startsWith(WARN_PREFIX)) {
                String warn = getWarningName(code);
                if (!_lintWarnings.contains(warn)) {

                    if (!_filteredWarnings.containsKey(warn)) {
                        _filteredWarnings.put(warn, _dl);
                    }
                    return false;
                }
            }

            if (diag.getSeverity().compareTo(_errorSeverity) >=0) {
                if (_maxErrs == 0) {
                    return false;
                }
                else if (_maxErrs > 0) {
                    _maxErrs--;
                }
            }
            else {
                if (_maxWarns == 0) {
                    return false;
                }
                else if (_maxWarns > 0) {
                    _maxWarns--;
                }
            }

            return diag.getSeverity().compareTo(_severityToPrint) >=0; 
        }

        /**
         * Example: java.warn.deprecation has no '-' after the prefix, so the name runs to the end
         * and is "deprecation".
         */
        private String getWarningName(String code) {
            int start = WARN_PREFIX.length();
            int end = code.indexOf('-', start);
            if (end == -1) {
                end = code.length();
            }
            return code.substring(start, end);
        }

        public void setDiagnosticList(DiagnosticList dl) {
            _dl = dl;
        }
    }
}
