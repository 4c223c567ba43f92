package javelin;

import com.bea.compiler.IApplication;
import com.bea.compiler.ICPL;
import com.bea.compiler.IClientContext;
import com.bea.compiler.IJavelin;
import com.bea.compiler.ILanguage;
import com.bea.compiler.options.IOptions;
import com.bea.compiler.options.MergedOptions;
import com.bea.languages.Language;
import com.bea.languages.formatting.TextFormattingOptions;
import com.bea.languages.java.IJavelinAnnotationProcessorFactory;
import com.bea.languages.xml.IXmlLanguage;
import com.bea.wlw.filesystem.IFile;
import com.bea.wlw.filesystem.spi.IEncoding;
import com.sun.mirror.apt.AnnotationProcessorFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javelin.client.NullClientContext;
import javelin.java.JavaLanguage;
import javelin.java.javadoc.JavaDocLanguage;
import javelin.xml.XmlLanguage;

import workshop.util.ISharedClassLoader;
import workshop.util.filesystem.FS;

/**
 * Central registry for languages, file-extension mappings, annotation processor factories and
 * named applications. Mutable state is guarded by the object returned from getLock(), except the
 * feature map, which synchronizes itself.
 */
public class Javelin implements IJavelin {

    /**
     * Weakly referenced Javelin instances. Instances get added in the ctor,
     * and are not removed.
     */
    private static List<WeakReference<Javelin>> G_JavelinInstances = Collections
            .synchronizedList(new ArrayList<WeakReference<Javelin>>());

    /**
     * Service descriptor entries read from each autoload jar. Classes listed in either file go
     * through loadLanguageOrFactory, which decides by type whether each is a language or a
     * factory.
     */
    private static final String[] AUTOLOAD_SERVICES = {
            "META-INF/services/com.bea.compiler.ILanguage",
            "META-INF/services/com.sun.mirror.apt.AnnotationProcessorFactory"};

    static {
        // The files of a CPL are read (FS.getReader) in the encoding set on its Javelin.
        FS.register(new IEncoding() {
            public String getEncoding(IFile f, IEncoding.Context context) {
                return context instanceof ICPL ? ((ICPL) context).getApplication().getJavelin().getEncoding() : null;
            }
        });
    }

    /**
     * Monitor behind getLock(). Callers may hold it across several calls, and since Java monitors
     * are reentrant, methods here can nest their synchronized blocks.
     */
    private final Object _lock = new Object();

    private JavaLanguage _javaLanguage;
    private XmlLanguage _xmlLanguage;

    private Map<String, Application> _applications = new HashMap<String, Application>();

    /**
     * Insertion order matters: getLanguage(IFile, ICPL) falls back to the first registered
     * language that accepts the file. Java and JavaDoc are always registered first.
     */
    private final Map<String, ILanguage> _languages = new LinkedHashMap<String, ILanguage>();
    /**
     * Records languages initialized through maybeInit. Not synchronized itself; maybeInit relies
     * on its callers for locking.
     */
    private final Set<ILanguage> _initializedLanguages = new HashSet<ILanguage>();
    /**
     * Maps an extension to one language; the last registration of an extension replaces any
     * earlier one.
     */
    private final Map<String, ILanguage> _extensionsMap = new HashMap<String, ILanguage>();
    private Set<String> _javaExtensions = new HashSet<String>();
    private Set<String> _xmlExtensions = new HashSet<String>();

    private final List<AnnotationProcessorFactory> _factories = new ArrayList<AnnotationProcessorFactory>();

    /**
     * Volatile so getLocale can read without the lock; setLocale still writes under the lock.
     */
    private volatile Locale _locale;

    private ClassLoader _classLoader;

    /**
     * Self-synchronized, so registerFeature and getFeatureClass do not take getLock().
     */
    private final Map<Class, Class> _featureMap = Collections
            .synchronizedMap(new HashMap<Class, Class>());

    private final boolean _commandline;
    private String _encoding;
    /**
     * Assigned only after _loadLanguages returns, so a language that calls isJSPMode while being
     * constructed or initialized here sees false.
     */
    private final boolean _jspMode;

    /**
     * Whether to be verbose about what, exactly, the compiler is loading.
     */
    private final boolean _verboseLoad;

    /**
     * Create a new Javelin instance. (Equivalent to:
     * <code>Javelin(commandline, false, autoLoad)</code>.)
     * 
     * @param commandline <code>true</code> if the Javelin instance is being
     *            created from a command-line options (as opposed to, say, the
     *            IDE).
     * @param autoLoad <code>true</code> if the autoload process should be
     *            invoked during instantiation, or <code>false</code> if not.
     */
    public Javelin(boolean commandline, boolean autoLoad) {
        this(null, commandline, false, autoLoad, false);
    }

    /**
     * Create a new Javelin instance. (Equivalent to:
     * <code>Javelin(null, commandline, verboseLoad, autoLoad, false)</code>.)
     * 
     * @param commandline <code>true</code> if the Javelin instance is being
     *            created from a command-line options (as opposed to, say, the
     *            IDE).
     * @param verboseLoad <code>true</code> if the compiler should be verbose
     *            about things it's loading (jars, annotation processor
     *            factories, etc.).
     * @param autoLoad <code>true</code> if the autoload process should be
     *            invoked during instantiation, or <code>false</code> if not.
     */
    public Javelin(boolean commandline, boolean verboseLoad, boolean autoLoad) {
        this(commandline, verboseLoad, autoLoad, false);
    }

    /**
     * Create a new Javelin instance. (Equivalent to:
     * <code>Javelin(null, commandline, verboseLoad, autoLoad, jspMode)</code>.)
     * 
     * @param commandline <code>true</code> if the Javelin instance is being
     *            created from a command-line options (as opposed to, say, the
     *            IDE).
     * @param verboseLoad <code>true</code> if the compiler should be verbose
     *            about things it's loading (jars, annotation processor
     *            factories, etc.).
     * @param autoLoad <code>true</code> if the autoload process should be
     *            invoked during instantiation, or <code>false</code> if not.
     * @param jspMode <code>true</code> if the compiler should be compiling in
     *            JSP mode.
     */
    public Javelin(boolean commandline, boolean verboseLoad, boolean autoLoad,
            boolean jspMode) {
        this(null, commandline, verboseLoad, autoLoad, jspMode);
    }

    /**
     * Create a new Javelin instance. (Equivalent to: <code>Javelin(locale,
     * null, commandline, verboseLoad, autoLoad, jspMode, null,
     * null)</code>.)
     * 
     * @param locale the <code>Locale</code> for the new instance
     * @param commandline <code>true</code> if the Javelin instance is being
     *            created from a command-line options (as opposed to, say, the
     *            IDE).
     * @param verboseLoad <code>true</code> if the compiler should be verbose
     *            about things it's loading (jars, annotation processor
     *            factories, etc.).
     * @param autoLoad <code>true</code> if the autoload process should be
     *            invoked during instantiation, or <code>false</code> if not.
     * @param jspMode <code>true</code> if the compiler should be compiling in
     *            JSP mode.
     */
    public Javelin(Locale locale, boolean commandline, boolean verboseLoad,
            boolean autoLoad, boolean jspMode) {
        this(locale, null, commandline, verboseLoad, autoLoad, jspMode, null,
                null);
    }

    /**
     * Create a new Javelin instance.
     * 
     * @param commandline <code>true</code> if the Javelin instance is being
     *            created from a command-line options (as opposed to, say, the
     *            IDE).
     * @param verboseLoad <code>true</code> if the compiler should be verbose
     *            about things it's loading (jars, annotation processor
     *            factories, etc.).
     * @param autoLoad <code>true</code> if the autoload process should be
     *            invoked during instantiation, or <code>false</code> if not.
     * @param factoryClass the name of an annotation processor factory to load
     *            explicitly, or <code>null</code> if no particular factory is
     *            to be loaded in this way.
     * @param factoryPaths the array of paths containing the jar files to load
     *            from, or <code>null</code> if we are going strictly by the
     *            default. These resources will be prepended to the autoload
     *            list, so that any conflicts will favor your specified
     *            versions.
     */
    public Javelin(boolean commandline, boolean verboseLoad, boolean autoLoad,
            String factoryClass, File[] factoryPaths) {
        this(null, null, commandline, verboseLoad, autoLoad, false,
                factoryClass, factoryPaths);
    }

    /**
     * Create a new Javelin instance.
     * 
     * @param locale the <code>Locale</code> for the new instance
     * @param classLoader the <code>ClassLoader</code> for the new instance
     * @param commandline <code>true</code> if the Javelin instance is being
     *            created from a command-line options (as opposed to, say, the
     *            IDE).
     * @param verboseLoad <code>true</code> if the compiler should be verbose
     *            about things it's loading (jars, annotation processor
     *            factories, etc.).
     * @param autoLoad <code>true</code> if the autoload process should be
     *            invoked during instantiation, or <code>false</code> if not.
     * @param jspMode <code>true</code> if the compiler should be compiling in
     *            JSP mode.
     * @param factoryClass the name of an annotation processor factory to load
     *            explicitly, or <code>null</code> if no particular factory is
     *            to be loaded in this way.
     * @param factoryPaths the array of paths containing the jar files to load
     *            from, or <code>null</code> if we are going strictly by the
     *            default. These resources will be prepended to the autoload
     *            list, so that any conflicts will favor your specified
     *            versions.
     */
    public Javelin(Locale locale, ClassLoader classLoader, boolean commandline,
            boolean verboseLoad, boolean autoLoad, boolean jspMode,
            String factoryClass, File[] factoryPaths) {
        // A null class loader falls back to the system loader. Language and factory loading below
        // use the loader of this class, not this field.
        _classLoader = classLoader != null ? classLoader : ClassLoader
                .getSystemClassLoader();
        _locale = locale != null ? locale : Locale.getDefault();
        _commandline = commandline;
        _verboseLoad = verboseLoad;
        // The list holds weak references and entries are never removed, so it does not keep
        // instances alive; cleared references are skipped on read.
        G_JavelinInstances.add(new WeakReference<Javelin>(this));

        // Must run after _verboseLoad is set, because loading logs through it. Languages
        // constructed here receive this partly built instance.
        _loadLanguages(autoLoad, factoryClass, factoryPaths);

        _jspMode = jspMode;
    }

    public ClassLoader getClassLoader() {
        synchronized (getLock()) {
            return _classLoader;
        }
    }

    public void setClassLoader(ClassLoader classLoader) {
        synchronized (getLock()) {
            _classLoader = classLoader;
        }
    }

    public Locale getLocale() {
        return _locale;
    }

    /**
     * Cached diagnostic resources are cleared so each language rebuilds them for the new locale.
     * The cast requires every registered language to extend Language; any other implementation
     * throws ClassCastException here.
     */
    public void setLocale(Locale locale) {
        synchronized (getLock()) {
            _locale = locale != null ? locale : Locale.getDefault();
            for (ILanguage language : _languages.values()) {
                ((Language) language).clearDiagnosticResources();
            }
        }
    }

    /**
     * Returns a list of currently active javelin instances.
     * 
     * @return a non-null (but possibly empty) list of Javelins
     */
    public static List<IJavelin> getJavelinInstances() {
        // Iterating a synchronizedList requires holding the list's own monitor; concurrent
        // constructors add to it.
        synchronized (G_JavelinInstances) {
            List<IJavelin> result = new ArrayList<IJavelin>();
            for (WeakReference<Javelin> ref: G_JavelinInstances) {
                Javelin javelin = ref.get();
                if (javelin != null) {
                    result.add(javelin);
                }
            }
            return result;
        }
    }

    public Application createApplication(String name) {
        return createApplication(name, new NullClientContext());
    }

    public Application createApplication(String name, IClientContext context) {
        // The Application is built before the name check and outside the lock. A duplicate name
        // still throws IllegalArgumentException, and the built object is not registered.
        Application result = new Application(this, name, context);
        synchronized (getLock()) {
            if (_applications.get(name) != null) {
                throw new IllegalArgumentException("application name " + name
                        + " is already in use");
            }
            _applications.put(name, result);
        }
        return result;
    }

    /**
     * Removes whichever application is currently registered under this name, not necessarily this
     * instance.
     */
    void removeApplication(IApplication app) {
        synchronized (getLock()) {
            _applications.remove(app.getName());
        }
    }

    public Application getApplication(String name) {
        synchronized (getLock()) {
            return _applications.get(name);
        }
    }

    public List<IApplication> getApplications() {
        synchronized (getLock()) {
            return new ArrayList<IApplication>(_applications.values());
        }
    }

    /**
     * Initializes the language on first lookup; an unknown name yields null.
     */
    public ILanguage getLanguage(String name) {
        synchronized (getLock()) {
            return maybeInit(_languages.get(name));
        }
    }

    /**
     * Returns a snapshot copy and does not initialize anything.
     */
    public List<ILanguage> getLanguages() {
        synchronized (getLock()) {
            return new ArrayList<ILanguage>(_languages.values());
        }
    }

    private String discoverJavelinHome() {
        // JAVELIN_HOME is taken to be four directory levels above the
        // location of Javelin.class (relative to this classloader).
        File javelinDir;

        // Worked example: a jar at /opt/j/lib/javelin.jar gives the path
        // "file:/opt/j/lib/javelin.jar!/javelin/Javelin.class", read as a URI (which decodes
        // escapes such as %20) to "/opt/j/lib/javelin.jar!/javelin/Javelin.class". Four parents
        // up is /opt/j. A plain class directory /opt/j/lib/classes gives /opt/j too.
        URL thisUrl = getClass().getClassLoader().getResource(
                "javelin/Javelin.class");
        try {
            File file = new File(new URI(thisUrl.getPath()).getPath());
            javelinDir = 
                file.getParentFile().
                    getParentFile().
                    getParentFile().
                    getParentFile();
        } catch (Exception e) {
            // Can't get into any trouble if this happens; just return null.
            return null;
        }

        if (_verboseLoad) {
          System.err.println("JAVELIN_HOME discovered: " + javelinDir.getAbsolutePath());
        }
        return javelinDir.getAbsolutePath();
    }

    /**
     * Order matters: Java is registered first so that _javaLanguage exists before any factory maps
     * extensions to it. Autoload jars are found before the explicit factory is loaded, so both can
     * share one loader.
     */
    private void _loadLanguages(boolean autoLoad, String factoryClassName,
            File[] factoryPaths) {
        // Always register Java as a language for processing java source
        _javaLanguage = new JavaLanguage(this);
        addLanguage(_javaLanguage);
        _javaExtensions.add("java");

        addLanguage(new JavaDocLanguage(this));

        if (_verboseLoad) {
            System.err.println("Autoload setting: " + autoLoad);
        }
        File[] autoLoadJars = (autoLoad ? findAutoloadJars() : new File[0]);

        // Regardless of the autoLoad setting, if we have been instructed to
        // specifically load an AnnotationProcessorFactory (an APT), let's do
        // that, with any factoryPaths jars placed ahead of the autoLoadJars.
        ClassLoader extensionAndFactoryLoader = null;
        if (factoryClassName != null) {
            ClassLoader factoryLoader = getClass().getClassLoader();

            if (factoryPaths != null) {
                // For example, 2 factory paths and 3 autoload jars give 5 entries, with the
                // factory paths at indexes 0 and 1 so they are searched first.
                int totalSize = autoLoadJars.length + factoryPaths.length;
                File[] allPaths = new File[totalSize];
                System.arraycopy(factoryPaths, 0, allPaths, 0, factoryPaths.length);
                System.arraycopy(autoLoadJars, 0, allPaths, factoryPaths.length, autoLoadJars.length);
                factoryLoader = getExtensionClassLoader(allPaths);
                // Reused below for the autoload service classes, so the explicit factory and the
                // autoloaded providers come from the same loader. Without factoryPaths this stays
                // null and autoload builds its own loader.
                extensionAndFactoryLoader = factoryLoader;    // If no autoload, that's all we have
            }

            long loadStart = System.nanoTime();
            // Any failure, including a missing class, is swallowed; it is reported only in verbose
            // mode.
            try {
                Class c = factoryLoader.loadClass(factoryClassName);
                if (_verboseLoad) {
                  System.err.println("\tAttempting to load APT factory class \""
                      + factoryClassName + "\"...");
                }
                loadAnnotationProcessorFactory(c);
                if (_verboseLoad) {
                  System.err.printf("\tLoading language/APT factory %s took %.2f seconds.",
                      factoryClassName, (System.nanoTime() - loadStart) / 1000000000.0);
                  System.err.println();
                  System.err.println();
                }
            } catch (Throwable t) {
                if (_verboseLoad) {
                    System.err.println("\t... failed: " + t);
                    if (t.getCause() != null) {
                        t.getCause().printStackTrace(System.err);
                    }
                }
            }
        }

        // Without autoload, no XML language is registered and getXmlLanguage returns null. Java
        // and JavaDoc were already initialized by the public addLanguage.
        if (!autoLoad) {
            return;
        }

        // Register the xml language
        _xmlLanguage = new XmlLanguage(this);
        addLanguage(_xmlLanguage);

        long start = System.nanoTime();

        if (_verboseLoad) {
            System.err.println("Autoload process begins...");
        }

        if (autoLoadJars.length > 0) {
            // The set removes names listed in several jars or in both descriptors. Its iteration
            // order is unspecified, and that order decides which language wins a shared extension.
            Set<String> classNames = new HashSet<String>();
            for (File jar : autoLoadJars) {
                classNames.addAll(getServiceClassnamesFromJar(jar));
            }

            if (extensionAndFactoryLoader == null) {
                // No loader was built for factory paths yet
                extensionAndFactoryLoader = getExtensionClassLoader(autoLoadJars);
            }
            for (String className : classNames) {
                // Instantiate just the classes in the class names.
                long loadStart = System.nanoTime();
                loadLanguageOrFactory(className, extensionAndFactoryLoader);
                if (_verboseLoad) {
                  System.err.printf("\tLoading language/APT factory %s took %.2f seconds.",
                      className, (System.nanoTime() - loadStart) / 1000000000.0);
                  System.err.println();
                  System.err.println();
                }
            }
        }

        // Initializes languages added with doInit false, and also runs maybeInit over those
        // registered earlier.
        for (ILanguage language: _languages.values()) {
            maybeInit(language);
        }

        if (_verboseLoad) {
            System.err.println();
            System.err.printf("Autoload completed; took %.2f seconds.", (System.nanoTime() - start) / 1000000000.0);
            System.err.println();
            System.err.println();
        }
    }

    // Returns the jars found in JAVELIN_HOME/autoload, or a zero-length
    // array if there is nothing to autoload.
    private File[] findAutoloadJars() {
        // First, find the right directory to search: the JAVELIN_HOME
        // system property, else the JAVELIN_HOME environment variable.
        String JAVELIN_HOME = System.getProperty("JAVELIN_HOME");
        // The system property takes precedence over the environment variable.
        if (JAVELIN_HOME == null) {
            JAVELIN_HOME = System.getenv("JAVELIN_HOME");
        }

        if (_verboseLoad) {
            System.err.println("Found JAVELIN_HOME environment setting to be: \"" +
                    JAVELIN_HOME + "\".");
        }

        if (JAVELIN_HOME == null) {
            // Not set; attempt to determine it from where this class was
            // loaded.
            if (_verboseLoad) {
              System.err.println("JAVELIN_HOME environment variable not set; attempting to discover via classloader origin...");
            }

            JAVELIN_HOME = discoverJavelinHome();
            if (_verboseLoad) {
                System.err.println("JAVELIN_HOME discovery yielded: \"" +
                        JAVELIN_HOME + "\".");
            }
        }

        if (JAVELIN_HOME == null) {
            // Nothing to autoload from. Give up.
            if (_verboseLoad) {
                System.err.println("Since I could not discover a location to autoload from, autoload will give up.");
            }
            return new File[0];
        }

        File libDir = new File(JAVELIN_HOME + "/autoload");
        if (!libDir.exists()) {
            // This is also not an error case; just give up
            if (_verboseLoad) {
                System.err.println("Autoload giving up because " + libDir + " does not exist");
            }
            return new File[0];
        }

        if (!libDir.isDirectory()) {
            // This is also not an error case; just give up
            if (_verboseLoad) {
                System.err.println("Autoload giving up because " + libDir + " is not a directory");
            }
            return new File[0];
        }

        // This should give us a list that has nothing but jars
        File[] jars = libDir.listFiles(new FileFilter() {
            // Accepts only names whose text after the last dot is exactly "jar". This is case
            // sensitive: "x.JAR" and names without a dot are rejected.
            public boolean accept(File file) {
                String name = file.getName();
                int dot = name.lastIndexOf(".");
                return dot == -1 ? false : (name.substring(dot + 1).equals("jar"));
            }
        });

        if (jars.length == 0 && _verboseLoad) {
            System.err.println("Autoload found no jars to process.");
        }
        return jars;
    }

    /**
     * Returns a loader that can see the given jars, either by extending this class's loader or by
     * creating a child of it.
     */
    private ClassLoader getExtensionClassLoader(File[] jars) {

      ClassLoader myLoader = getClass().getClassLoader();
      ClassLoader jarLoader;

      // Arrange an appropriate classloader for the jar/class files. If our
      // class loader is already capable of adding new paths, re-use it
      // rather than instantiating a whole new loader
      if (myLoader instanceof ISharedClassLoader) {
          // Sharing adds the jars to the existing loader, so they become visible to everything
          // else that uses that loader.
          if (_verboseLoad) {
              System.err.println("I will share the IDE's class loader (it's a \"" +
                      myLoader.getClass().getName() + "\").");
          }
          jarLoader = myLoader;
          ((ISharedClassLoader) myLoader).addPaths(jars);

      } else {
          if (_verboseLoad) {
              System.err.println("I will create my own URL class loader to load these classes " +
                      "(i.e., no classloader sharing enabled); my class loader type is \"" +
                      myLoader.getClass().getName() + "\".");
          }
          List<URL> temp = new ArrayList<URL>(jars.length);
          for (File jar : jars) {
              try {
                  URL url = jar.toURL();
                  if (_verboseLoad) {
                      System.err.println("Conversion to URL succeeded: " + url);
                  }
                  // A file whose URL conversion fails is left out; the loader is built from the
                  // remaining jars.
                  temp.add(url);
              } catch (MalformedURLException e) {
                  if (_verboseLoad) {
                      System.err.println("This URL was malformed; skipping.");
                  }
              }
          }
          URL[] urls = temp.toArray(new URL[temp.size()]);
          // A URLClassLoader asks its parent first, then searches its URLs in array order, so
          // earlier jars win over later ones.
          jarLoader = new URLClassLoader(urls, myLoader);
      }
      return jarLoader;
  }

    /**
     * Collects provider class names from this jar's service descriptors. A missing descriptor is
     * skipped. An IOException returns whatever names were read before it.
     */
    private List<String> getServiceClassnamesFromJar(File jar) {
        List<String> classNames = new ArrayList<String>();

        try (JarFile jarFile = new JarFile(jar)) {

            // Try to find all files in the jar that we use as
            // declarations of services.
            for (String providerName : AUTOLOAD_SERVICES) {
                JarEntry provider = jarFile.getJarEntry(providerName);
                if (provider != null) {
                    InputStream is = jarFile.getInputStream(provider);
                    BufferedReader rd = new BufferedReader(
                            new InputStreamReader(is, "UTF-8"));

                    // Read through the list of class names that were
                    // included with the service definition. Strip trailing
                    // comments and the blanks around the name and keep the first
                    // whitespace-separated token.
                    String line = rd.readLine();
                    while (line != null) {
                        // For example, "  com.x.Foo   # note" becomes "com.x.Foo". A line that
                        // is blank or comment-only gives an empty first token and is dropped.
                        int iComment = line.indexOf('#');
                        if (iComment >= 0) {
                            line = line.substring(0, iComment);
                        }
                        String[] tokens = line.trim().split("\\s", 2);
                        if (tokens[0].length() > 0) {
                            if (_verboseLoad) {
                                System.err.println("Found provider classname: " + tokens[0]);
                            }
                            classNames.add(tokens[0]);
                        }
                        line = rd.readLine();
                    }
                    rd.close();
                }
            }

            return classNames;
        }
        catch (IOException e) {
            if (_verboseLoad) {
                System.err.println("\tUnable to extract provider names from \"" + jar +
                        "\"; skipping because of: " + e);
            }
            return classNames;
        }
    }

    /**
     * The public path rejects null, a name already in use and an instance already added, then
     * initializes the language immediately. Autoloaded languages bypass these checks.
     */
    public void addLanguage(ILanguage language) {
        if (language == null) {
            throw new IllegalArgumentException("attempt to add 'null' as a language");
        }

        synchronized (getLock()) {
            if (_languages.keySet().contains(language.getName())) {
                throw new IllegalArgumentException("a language named "
                        + language.getName()
                        + " already exists");
            }
            if (_languages.values().contains(language)) {
                throw new IllegalArgumentException("language "
                        + language.getName()
                        + " has already been added");
            }
            addLanguage(language, true);
        }
    }

    /**
     * Language classes need a declared constructor taking exactly IJavelin. Every other class is
     * treated as a factory, and any failure is swallowed, so one bad provider does not stop the
     * rest.
     */
    private void loadLanguageOrFactory(String className, ClassLoader classLoader) {
        try {
            if (_verboseLoad) {
                System.err.println("\tAttempting to load language/APT factory class \"" +
                    className + "\"...");
            }
            Class c = classLoader.loadClass(className);

            if (ILanguage.class.isAssignableFrom(c)) {
                if (_verboseLoad) {
                  System.err.println("\t(This is a language.)");
                }
                // Try to instantiate the language directly.
                Class[] ctorParamTypes = new Class[] { IJavelin.class };
                Constructor ctor = c.getDeclaredConstructor(ctorParamTypes);
                Object[] ctorParams = new Object[] { this };

                ILanguage l = (ILanguage) ctor.newInstance(ctorParams);
                if (l == null) {
                    if (_verboseLoad) {
                      System.err.println("\tFAILED: constructor invocation returned 'null'.");
                    }
                    return;
                }

                // Initialization is deferred to the maybeInit pass in _loadLanguages.
                addLanguage(l, false);
            }
            else {
                // Has to be an apt factory. If it's neither a language nor
                // an apt factory, an error will occur at some point.
                loadAnnotationProcessorFactory(c);
            }
            if (_verboseLoad) {
                System.err.println("\t... succeeded.");
            }
        }
        catch (Throwable t) {
            // Catch any errors or exceptions that could possibly occur,
            // especially errors involving loading of classes and whatnot.
            // Where it's an instantiation error, there will be a cause that
            // can be revealed to give the user a chance to resolve the thing.
            if (_verboseLoad) {
                System.err.println("\t... failed: " + t);
                if (t.getCause() != null) {
                    t.getCause().printStackTrace(System.err);
                }
            }
        }
    }

    /**
     * Callers hold the lock or are still inside the constructor. An existing language with the
     * same name is replaced in _languages without a check.
     */
    private void addLanguage(ILanguage language, boolean doInit) {
        assert (language != null) : "internal addLanguage: attempt to add 'null' as a language";

        _languages.put(language.getName(), language);
        // Register the language as the default for each of its file
        // extensions, replacing any earlier association.
        String[] extensions = language.getExtensions();
        for (String extension: extensions) {
            if (_verboseLoad && _extensionsMap.get(extension) != null) {
                System.err.println("\tExtension \"" + extension + "\" being hijacked by " +
                        language.getName() +
                        " from language " +
                        _extensionsMap.get(extension).getName());
            }
            // Last writer wins; an extension is moved to this language even if another language
            // already claimed it.
            _extensionsMap.put(extension, language);
            if (_verboseLoad) {
                System.err.println("\tRegistering extension \"" + extension +
                        "\" with language " + language.getName());
            }
        }
        // _xmlExtensions only grows here; an extension later taken by a non-XML language stays in
        // it.
        if (language.isXmlBased()) {
            _xmlExtensions.addAll(Arrays.asList(language.getExtensions()));
        }

        if (doInit) {
            maybeInit(language);
        }
    }

    /**
     * The language must be non-null, since isXmlBased is called on it. The extension is not
     * removed from the Java or XML extension sets.
     */
    public void setDefaultLanguageForExtension(String extension,
            ILanguage language) {
        synchronized (getLock()) {
            _extensionsMap.put(extension, language);
            if (language.isXmlBased()) {
                _xmlExtensions.add(extension);
            }
        }
    }

    public ILanguage getDefaultLanguageForExtension(String extension) {
        synchronized (getLock()) {
            return _extensionsMap.get(extension);
        }
    }

    /**
     * Factories need a declared no-argument constructor. Errors are swallowed and reported only
     * when verbose.
     */
    @SuppressWarnings("unchecked")
    private void loadAnnotationProcessorFactory(Class c) {
        if (_verboseLoad) {
            System.err.println("\t(This is a factory.)");
        }
        try {
            // Try to instantiate the factory directly.
            Constructor ctor = c.getDeclaredConstructor();

            AnnotationProcessorFactory factory = (AnnotationProcessorFactory) ctor.newInstance();
            if (factory != null) {
                // Deduplicates by equals. A class loaded both explicitly and by autoload yields
                // two instances, which are both kept unless the factory overrides equals.
                if (!_factories.contains(factory)) {
                    _factories.add(factory);
                }

                // A Javelin factory declares additional file extensions to
                // be handled by the Java language.
                if (factory instanceof IJavelinAnnotationProcessorFactory) {
                    if (_verboseLoad) {
                        System.err.println("\t(This is a Javelin factory...checking extensions to add...)");
                    }
                    IJavelinAnnotationProcessorFactory javaFactory = (IJavelinAnnotationProcessorFactory) factory;
                    String[] extensions = javaFactory.getFileExtensions();
                    if (extensions != null) {
                        for (String extension: extensions) {
                            // _javaLanguage is always set here, because _loadLanguages registers
                            // Java before loading any factory.
                            _extensionsMap.put(extension, _javaLanguage);
                            _javaExtensions.add(extension);
                            if (_verboseLoad) {
                                System.err.println("\tRegistering extension \"" + extension +
                                        "\" with the Java language.");
                            }
                        }
                    }
                } else if (c.getName().equals("weblogic.controls.jws.JwsAnnotationProcessorFactory") ||
                           c.getName().equals("org.apache.beehive.controls.runtime.generator.apt.ControlAnnotationProcessorFactory") ||
                           c.getName().equals("org.apache.beehive.controls.runtime.generator.apt.ControlClientAnnotationProcessorFactory")) {
                    // Known control/web service factories: register the jws,
                    // jcs and jcx extensions with the Java language.
                    _extensionsMap.put("jws", _javaLanguage);
                    // These three extensions are mapped to Java only for the three factory class
                    // names checked above.
                    _javaExtensions.add("jws");
                    _extensionsMap.put("jcs", _javaLanguage);
                    _javaExtensions.add("jcs");
                    _extensionsMap.put("jcx", _javaLanguage);
                    _javaExtensions.add("jcx");
                    if (_verboseLoad) {
                        System.err.println("\tBACKWARD COMPAT: Registering \"jws\", " +
                                "\"jcs\", and \"jcx\" with the Java language.");
                    }
                }
            }

            if (_verboseLoad) {
                System.err.println("\t... succeeded.");
            }
        } catch (Throwable t) {
            // Catch any errors or exceptions that could possibly occur,
            // especially errors involving loading of classes and whatnot.
            // Where it's an instantiation error, there will be a cause that
            // can be revealed to give the user a chance to resolve the thing.
            if (_verboseLoad) {
                System.err.println("\t... failed: " + t);
                if (t.getCause() != null) {
                    t.getCause().printStackTrace(System.err);
                }
            }
        }
    }

    /**
     * Copies under the lock so callers can iterate without holding it.
     */
    public List<AnnotationProcessorFactory> getAnnotationProcessorFactories() {
        List<AnnotationProcessorFactory> factories = null;
        synchronized (getLock()) {
            factories = new ArrayList<AnnotationProcessorFactory>(_factories);
        }
        return factories;
    }

    public boolean isCommandline() {
        return _commandline;
    }

    public boolean isJSPMode() {
        return _jspMode;
    }

    /**
     * An explicit extension mapping wins. Otherwise the first language in registration order that
     * accepts the file is used, and null if none does.
     */
    public ILanguage getLanguage(IFile file, ICPL cpl) {
        synchronized (getLock()) {
            String extension = file.getNameExtension(false);
            ILanguage lang = getDefaultLanguageForExtension(extension);
            if (lang != null) {
                return lang;
            }
            for (ILanguage language: _languages.values()) {
                if (language.acceptsArbitraryFile(file, cpl)) {
                    return language;
                }
            }
            return null;
        }
    }

    public Object getLock() {
        return _lock;
    }

    public String getEncoding() {
        synchronized (getLock()) {
            return _encoding;
        }
    }

    public void setEncoding(String encoding) {
        synchronized (getLock()) {
            _encoding = encoding;
        }
    }

    /**
     * Unsynchronized; the field is assigned only during construction.
     */
    public JavaLanguage getJavaLanguage() {
        return _javaLanguage;
    }

    public IXmlLanguage getXmlLanguage() {
        return _xmlLanguage;
    }

    public Set<String> getJavaFileExtensions() {
        synchronized (getLock()) {
            return new HashSet<String>(_javaExtensions);
        }
    }

    /**
     * Returns a set of file extensions associated with xml-based languages.
     * 
     * @return the non-null (but potentially empty) set of file extensions
     *         associated with xml-based languages.
     */
    public Set<String> getXmlFileExtensions() {
        synchronized (getLock()) {
            return new HashSet<String>(_xmlExtensions);
        }
    }

    /**
     * Register a feature implementation class for later use.
     * 
     * @param interfaceClass
     * @param impl
     */
    public void registerFeature(Class interfaceClass, Class impl) {
        // The last registration for an interface wins. Nothing checks that impl implements
        // interfaceClass.
        _featureMap.put(interfaceClass, impl);
    }

    public Class getFeatureClass(Class interfaceClass) {
        return _featureMap.get(interfaceClass);
    }

    /**
     * Formatting Options accessor.
     * 
     * @return the formatting options of all languages merged with the text
     *         formatting options.
     */
    public IOptions getFormattingOptions() {
        // Language options are merged in registration order, and the text options last.
        MergedOptions superset = new MergedOptions();
        synchronized (getLock()) {
            for (ILanguage language: _languages.values()) {
                IOptions options = language.getFormattingOptions();
                if (options != null) {
                    superset.mergeOptions(options);
                }
            }
        }
        // Runs outside the block above, but getLanguage takes the lock again and initializes the
        // "java" language if needed.
        superset.mergeOptions(new TextFormattingOptions(getLanguage("java")
                .getDiagnosticResources()));
        return superset;
    }

    /**
     * Caller must hold the lock. Null passes through unchanged.
     */
    private ILanguage maybeInit(ILanguage language) {
        if (language != null && !_initializedLanguages.contains(language)) {
            language.init();
            _initializedLanguages.add(language);
        }
        return language;
    }
}
