package com.bea.compiler.client;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.DiagnosticList;
import com.bea.compiler.IApplication;
import com.bea.compiler.IAst;
import com.bea.compiler.ICPL;
import com.bea.compiler.IJavelin;
import com.bea.compiler.IJavelinFile;
import com.bea.compiler.ILanguage;
import com.bea.compiler.ILocator;
import com.bea.compiler.ISourceFile;
import com.bea.wlw.filesystem.IFile;
import com.sun.mirror.declaration.PackageDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;
import com.sun.mirror.type.TypeMirror;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javelin.Javelin;
import javelin.client.ClientUtilsImpl;
import javelin.java.typesystem.IClass;
import javelin.java.typesystem.ITypeInfo;
import javelin.java.typesystem.Name;

public class ClientUtils
{
   /**
    * Build property key strings; no method of this class reads them.
    */
   public static final String BUILD_PROP_KEEP_GENERATED = "-keepGenerated";
   public static final String BUILD_PROP_GEN_SRC_DIR = "-s";
   
   /**
    * Static and raw-typed, so shared by the class and its subclasses; keys are held weakly, so an
    * entry goes once its key is otherwise unreachable.
    */
   protected static WeakHashMap s_map = new WeakHashMap();
      
   /**
    * All lookup logic lives in ClientUtilsImpl; this method only forwards client.
    */
   public static ClientUtils.I get(IApplication client)
   { 
      return ClientUtilsImpl.get(client);
   }     
   
   /**
    * Same three-argument constructor call as createCommandLineJavelin(false, true), except that
    * the first argument is false instead of true.
    */
   public static IJavelin createJavelin()
   {
      return new Javelin( false, false, true);
   }
   
   /**
    * Four-argument constructor: the three arguments of createJavelin plus a trailing true.
    */
   public static IJavelin createServerJSPJavelin()
   {
      return new Javelin( false, false, true, true);
   }

   /**
    * Shorthand that passes false for verboseLoad.
    */
   public static IJavelin createCommandLineJavelin(boolean autoLoad)
   {
      return createCommandLineJavelin(false, autoLoad);
   }

   /**
    * @param verboseLoad whether loading is verbose
    * @param autoLoad whether loading happens automatically
    */
   public static IJavelin createCommandLineJavelin(boolean verboseLoad, boolean autoLoad)
   {    
      return new Javelin( true, verboseLoad, autoLoad );
   }
   
   /**
    * Returns true as soon as one non-null list answers hasSeverity(true, ERROR); null lists are
    * skipped. An empty map, or one whose lists all answer false, gives false. Example: for {A:
    * null, B: a list answering false}, only B is checked and the result is false.
    */
   public static boolean hasErrors(Map<IJavelinFile, DiagnosticList> fileDiagnosticsMap) 
   {
      for (DiagnosticList diagnosticsList : fileDiagnosticsMap.values())
      {
         if(diagnosticsList != null && diagnosticsList.hasSeverity(true, Diagnostic.Severity.ERROR))
         {
            return true;
         }
      }
      return false;
   }
   
   /**
    * Client-side operations on a Javelin application.
    *
    */
   public static interface I
   {  
      public void interrupt();

      void applyChanges( List changes );
      
      /**
       * initialCompile, both compile overloads, build and parse declare InterruptedException; the
       * three async methods neither take a watcher nor throw it.
       */
      void initialCompile( ICPL parsedCpl, IProgressWatcher watcher ) throws InterruptedException;
      
      void compile(ICPL parsedCpl, IProgressWatcher watcher) throws InterruptedException;

      /**
       * Narrows compile to the raw Set files instead of the whole parsedCpl.
       */
      void compile(ICPL parsedCpl, Set files, IProgressWatcher watcher) throws InterruptedException;

      void compileAsync( ICPL cpl, Set files );

      /**
       * Compile the xml schema in the cpl.
       * @param parsedCpl
       */
      void compileSchemaAsync( ICPL parsedCpl );

      /**
       * Compile child cpls using xml schema in the cpl.
       * @param parsedCpl
       */
      void compileChildCPLSchemaAsync( ICPL parsedCpl );

      /**
       * The three build overloads target the whole CPL, a Set of files, or one IFile. Each also
       * takes genJavaDir and a dependencies Map and returns a raw Map.
       */
      public Map build(ICPL parsedCpl, IFile genJavaDir, Map /*<IJavelinFile>*/ dependencies) throws InterruptedException;

      public Map build(ICPL parsedCpl, Set files, IFile genJavaDir, Map /*<IJavelinFile>*/ dependencies) throws InterruptedException;

      public Map build(ICPL parsedCpl, IFile file, IFile genJavaDir, Map /*<IJavelinFile>*/ dependencies) throws InterruptedException;

      /**
       * Removals from and additions to a CPL are passed together in one call, along with a
       * watcher.
       */
      void changeCPL(ICPL parsedCpl, Set /* <IFile> */ referencesToRemove, List /* <IFile> */ classPathPathsToRemove,
            Set /* <IFile> */ sourcesToAdd, Set /* <IFile> */ referencesToAdd, IProgressWatcher watcher);

      public Map parse(ICPL parsedCpl) throws InterruptedException;

      Set getDependencies( Set /*<ISourceFile>*/ set );

      ISourceFile getSourceFile( IFile file, ICPL cplContext );
      IClass[] getNamedClasses( ISourceFile sourceFile );
      TypeDeclaration[] getNamedMirrorTypes( ISourceFile sourceFile );

      /**
       * loadDepsInCPL is the only flag here; the ITypeInfo overload takes no CPL context.
       */
      IClass getResolvedClass(Name name, ICPL cplContext, boolean loadDepsInCPL);

      IClass getResolvedClass(ITypeInfo classInfo);
      
      TypeDeclaration getTypeDeclaration(String qualifiedName, ICPL context);
      
      TypeMirror getMirrorType(String qualifiedName, ICPL context);
      
      PackageDeclaration getPackageDeclaration(String qualifiedName, ICPL context);

      /**
       * The overload with parseTree takes an already built IAst; this one gets only the source
       * file. The last argument is an untyped Object in both.
       */
      public ILocator checkSourceFile(ISourceFile sourceFile, Object tInfo);

      public ILocator checkSourceFile(ISourceFile sourceFile, IAst parseTree, Object tinfo);

      /**
       * Asks the language of sourceFile for the extra information named by key, with params.
       */
      public Object getExtraInfo(ISourceFile sourceFile, ILanguage lang, Object key, Object[] params);

      public ILocator getLocator(ISourceFile sourceFile);

      public StructureHelper getStructureHelper(ISourceFile sourceFile);

      public StructureHelper getStructureHelper(IAst parseTree, ISourceFile sourceFile);

      public CodeHelper getCodeHelper(ILocator locator, ICPL cplContext);

      public DisconnectedTextHelper getDisconnectedTextHelper(ISourceFile curSource, IAst checkedAst);

      void addChangeListener( IChangeListener listener );
      void removeChangeListener( IChangeListener listener );


      /**
       * The types of getMatchingTypes that the first named type of a Java locator can access.
       */
      public List<TypeDescriptor> getAccessibleTypes(String shortname, boolean sourceOnly, boolean prefixMatch,
                                                        boolean matchCase, ICPL context, ILocator locator);
      /**
       * The types whose simple name is shortname, or starts with it when prefixMatch is set (case-sensitively
       * when matchCase is set), only source types when sourceOnly is set, seen from context (every CPL if null).
       */
      public List<TypeDescriptor> getMatchingTypes(String shortname, boolean sourceOnly, boolean prefixMatch,
                                                     boolean matchCase, ICPL context);
      
      /**
       * These lifecycle calls take no watcher and declare no checked exception.
       */
      public void synchronize();
      public void removeCPL( ICPL cpl );
      public void close();
      public void closeAndWait();

      /**
       * Takes a map from each ICPL to an IFile and returns a typed Set, unlike the raw Set from
       * getDependencies.
       */
      Set<ISourceFile> getBuildDependencies(ISourceFile sourceFile, Map<ICPL, IFile> cplFiles);
   }
}
