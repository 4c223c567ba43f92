/*
 * Gathers the project's schema and schema-config sources, compiles them into an XMLBeans type
 * system layered over the parent projects' loaders and the built-in types, and publishes the
 * resulting loader on the project. makeTypeSystem runs under the project's schema lock. It loads
 * each file's XmlObject and caches it on the file, then builds a BindingConfig. It compiles once
 * through VoidSourceFiler, and only if that yields a type system with no errors does it generate
 * again through XmlFiler, recording the Java binding sources. Errors from both passes share one
 * list and are reported once. Afterwards child projects are scheduled to compile, and XML files
 * that depend on the schemas are marked outdated.
 */
package javelin.xml;

import com.bea.compiler.DiagnosticList;
import com.bea.compiler.IJavelinFile;
import com.bea.compiler.ISourceFile;
import com.bea.compiler.client.ClientUtils;
import com.bea.wlw.filesystem.IFile;
import org.apache.xmlbeans.impl.config.BindingConfigImpl;
import org.apache.xmlbeans.impl.schema.SchemaTypeSystemCompiler;
import org.apache.xmlbeans.impl.xb.xmlconfig.ConfigDocument;
import org.apache.xmlbeans.BindingConfig;
import org.apache.xmlbeans.Filer;
import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SchemaTypeLoader;
import org.apache.xmlbeans.SchemaTypeSystem;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlError;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javelin.CPL;
import javelin.SourceFile;
import javelin.java.JavaSourceFile;
import javelin.mirror.apt.AnnotationProcessorEnvironmentImpl;
import javelin.mirror.apt.DummyOutputStream;
import javelin.mirror.apt.DummyPrintWriter;
import javelin.mirror.apt.JavaSourceFilePrintWriter;

import workshop.util.filesystem.FS;

public class TypeSystemFactory {
	/**
	 * sourceFileBeingChecked may be null, in which case no generated files are pruned. A null
	 * outputRoot selects the CHECK phase instead of GENERATE.
	 */
	public static void makeTypeSystem(CPL cpl, SourceFile sourceFileBeingChecked, DiagnosticList diags,
			Object trackingObject, Set outdatedDependencies, IFile outputRoot) {
		// Holding the project's lock for the whole run keeps concurrent callers from interleaving
		// the cached XmlObjects, the generated-file list and the published loader.
		synchronized (cpl.getSchemaCompilationLock()) {
			Set sourceFiles = cpl.getSourceFiles();

			ArrayList<XmlObject> xsdObjects = new ArrayList<XmlObject>(sourceFiles.size());
			ArrayList<ISourceFile> xsdFiles = new ArrayList<ISourceFile>(sourceFiles.size());
			Iterator it = sourceFiles.iterator();
			ArrayList<ConfigDocument.Config> configXbeans = new ArrayList<ConfigDocument.Config>();
			while (it.hasNext()) {
				ISourceFile file = (ISourceFile) it.next();
				if (isTypeSystemFile(file)) {
					XmlSourceFile xmlFile = (XmlSourceFile) file;
					XmlObject store = xmlFile.getXmlObject();
					// The parsed object is cached on the file so later runs skip parsing. A failed
					// load stays null and is retried next time, but the file is still added to
					// xsdFiles so its dependents are marked outdated.
					if (store == null) {
						store = XsdXmlObjectLoader.load(xmlFile, diags);
						if (store != null) {
							xmlFile.setXmlObject(store);
						}
					}
					if (store != null)
						xsdObjects.add(store);

					xsdFiles.add(file);
				} else if (isXsdConfigFile(file)) {
					XmlSourceFile xmlFile = (XmlSourceFile) file;
					XmlObject store = xmlFile.getXmlObject();
					if (store == null) {
						store = XmlObjectLoader.load(xmlFile, diags);
						if (store != null) {
							xmlFile.setXmlObject(store);
						}
					}
					if (store != null) {
						// The raw config is wrapped in a ConfigDocument so its Config element can
						// be read as a typed bean.
						ConfigDocument cd = ConfigDocument.Factory.newInstance();
						cd.set(store);
						configXbeans.add(cd.getConfig());
					}
				}
			}

			XmlObject[] stores = new XmlObject[xsdObjects.size()];
			xsdObjects.toArray(stores);
			// This one list collects errors from both compile passes, because the same options
			// object is passed to each.
			ArrayList<XmlError> errorList = new ArrayList<XmlError>();
			XmlOptions options = new XmlOptions();
			options.setErrorListener(errorList);

			// Built before compiling so that types imported from parent projects and the built-in
			// types resolve.
			SchemaTypeLoader parentTypeLoader = createParentTypeLoader(cpl);
			SchemaTypeSystem typeSys = null;
			try {
				AnnotationProcessorEnvironmentImpl.Phase phase = AnnotationProcessorEnvironmentImpl.Phase.CHECK;
				if (outputRoot != null)
					phase = AnnotationProcessorEnvironmentImpl.Phase.GENERATE;
				List<JavaSourceFile> generatedFileList = cpl.getGeneratedSchemaBindingFiles();
				AnnotationProcessorEnvironmentImpl env = new AnnotationProcessorEnvironmentImpl(phase,
						(SourceFile) sourceFileBeingChecked, null, diags, outdatedDependencies, trackingObject,
						generatedFileList, outputRoot, cpl.getApplication().getAnnotationProperties(), cpl, null);

				// No config files yields a default BindingConfig.
				BindingConfig bindingConfig = getBindingConfig(configXbeans);
				Filer voidFiler = new VoidSourceFiler(env);

				// The first compile writes Java sources to writers that discard them, while binary
				// files go to the class tree when there is an output root. Java sources are written
				// only by the second pass below, and only when a type system was built with no errors.
				typeSys = XmlBeans.compileXmlBeans(cpl.getName(), null, stores, bindingConfig, parentTypeLoader,
						voidFiler, options);

				// Binding sources are generated only after a clean first pass; otherwise the
				// stored generated-file list and the old generated files are left untouched.
				if ((typeSys != null) && (errorList.size() == 0)) {
					Filer filer = new XmlFiler(env, typeSys);
					SchemaTypeSystemCompiler.generateTypes(typeSys, filer, options);

					Set originalGeneratedFiles = env.getOriginalGeneratedSourceFiles();
					Set newGeneratedFiles = env.getNewGeneratedSourceFiles();

					// Only files whose creator is the checked source file are compared, so its
					// obsolete outputs can be removed without touching files other sources
					// generated.
					Set originalFilesAuthoredByFileBeingChecked = filterGeneratedFiles(
							(SourceFile) sourceFileBeingChecked, originalGeneratedFiles);
					Set newFilesAuthoredByFileBeingChecked = filterGeneratedFiles(
							(SourceFile) sourceFileBeingChecked, newGeneratedFiles);

					if (sourceFileBeingChecked != null)
						sourceFileBeingChecked.removeOldGeneratedFiles(originalFilesAuthoredByFileBeingChecked,
								newFilesAuthoredByFileBeingChecked, outdatedDependencies);

					env.close();

					// The new list replaces the stored one and becomes the generated list read by
					// the next run.
					cpl.setGeneratedSchemaBindingFiles(new ArrayList(newGeneratedFiles));
				}

			} catch (XmlException xmle) {
				// A compile exception's errors join the same list, so they are reported with the
				// others below.
				XmlErrorUtil.addErrors(xmle, errorList, diags);
			}

			XmlErrorUtil.appendErrors(cpl, errorList, diags, sourceFileBeingChecked);

			// Loader choice: with both loaders, a union with the new types listed first; with no
			// type system, the parent loader alone; with no parent loader, the new type system
			// alone.
			SchemaTypeLoader stl = typeSys;
			if ((typeSys != null) && (parentTypeLoader != null)) {
				SchemaTypeLoader[] stls = new SchemaTypeLoader[] { typeSys, parentTypeLoader };
				stl = XmlBeans.typeLoaderUnion(stls);
			} else if (typeSys == null) {
				stl = parentTypeLoader;
			}

			cpl.setSchemaTypeLoader(stl);

			// Children are compiled only after this project's loader is published, since
			// createParentTypeLoader builds theirs from it.
			ClientUtils.get(cpl.getApplication()).compileChildCPLSchemaAsync(cpl);

			// Only non-schema XML dependents are marked outdated; schema files are excluded
			// because they are all compiled together by this method.
			for (ISourceFile xsdFile : xsdFiles) {
				Set antiDeps = cpl.getApplication().getAntiDependencies(xsdFile);

				for (Object o : antiDeps) {
					IJavelinFile antiDep = (IJavelinFile) o;
					if ((antiDep instanceof XmlSourceFile) && (!isTypeSystemFile(antiDep)))
						outdatedDependencies.add(antiDep);
				}
			}
		}
	}

	/**
	 * For example "a/po.xsd" is a schema, but a path containing ".workshop", such as
	 * "x/.workshop/po.xsd", is not.
	 */
	public static boolean isTypeSystemFile(IJavelinFile jFile) {
		IFile path = jFile.getIFile();
		if (path.getNameExtension(false).equals("xsd") && !path.getDisplayPath().contains(".workshop")) {
			return true;
		}
		return false;
	}

	static boolean isXsdConfigFile(IJavelinFile jFile) {
		IFile path = jFile.getIFile();
		if (path.getNameExtension(false).equals("xsdconfig")) {
			return true;
		}
		return false;
	}

	/**
	 * Keeps only JavaSourceFile entries created by creator, dropping all other entries. A null
	 * creator returns the given set itself, unfiltered.
	 */
	private static Set filterGeneratedFiles(SourceFile creator, Set s) {
		if (creator == null)
			return s;

		Set newSet = new HashSet(s.size());
		for (Object o : s) {
			if (o instanceof JavaSourceFile) {
				JavaSourceFile jsf = (JavaSourceFile) o;
				if (creator.equals(jsf.getCreator()))
					newSet.add(jsf);
			}
		}
		return newSet;
	}

	/**
	 * Parents without a loader are skipped and the built-in type system is added last. With no
	 * parents, the union holds only the built-in types.
	 */
	public static SchemaTypeLoader createParentTypeLoader(CPL cpl) {
		Collection<CPL> parentCPLs = cpl.getParentCPLs();
		Iterator<CPL> it = parentCPLs.iterator();
		ArrayList<SchemaTypeLoader> stlList = new ArrayList<SchemaTypeLoader>(parentCPLs.size() + 1);
		while (it.hasNext()) {
			CPL c = it.next();
			SchemaTypeLoader stl = c.getSchemaTypeLoader();
			if (stl != null)
				stlList.add(stl);
		}

		if (XmlBeans.getBuiltinTypeSystem() != null) {
			stlList.add(XmlBeans.getBuiltinTypeSystem());
		}

		SchemaTypeLoader[] typeLoaders = stlList.toArray(new SchemaTypeLoader[stlList.size()]);

		return XmlBeans.typeLoaderUnion(typeLoaders);
	}

	/**
	 * Null or empty input gives a default BindingConfig; otherwise all config documents are merged
	 * into one.
	 */
	private static BindingConfig getBindingConfig(Collection<ConfigDocument.Config> configs) {
		BindingConfig bindingConfig;
		if ((configs == null) || (configs.size() == 0)) {
			bindingConfig = new BindingConfig();
		} else {
			ConfigDocument.Config[] c = configs.toArray(new ConfigDocument.Config[configs.size()]);
			bindingConfig = BindingConfigImpl.forConfigDocuments(c, null, null);
		}

		return bindingConfig;
	}

	/**
	 * Filer for the second pass. It inherits the binary handling, but Java sources are written to
	 * a JavaBindingPrintWriter over a StringWriter, so the environment records them. On
	 * IOException it prints the trace and returns null.
	 */
	private static class XmlFiler extends TypeSystemFactory.VoidSourceFiler {

		SchemaTypeLoader _typeSystem;

		public XmlFiler(AnnotationProcessorEnvironmentImpl env, SchemaTypeLoader typeSys) {
			super(env);
			this._typeSystem = typeSys;
		}

		@Override
		public Writer createSourceFile(String typename) {
			Writer w = null;
			try {
				w = new JavaBindingPrintWriter(typename, new StringWriter(), this._env);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
			return w;
		}

		private class JavaBindingPrintWriter extends JavaSourceFilePrintWriter {

			/**
			 * Resolved lazily on first request and then reused.
			 */
			private SourceFile _creatorSourceFile;

			JavaBindingPrintWriter(String typeName, StringWriter writer, AnnotationProcessorEnvironmentImpl env)
					throws IOException {
				super(typeName, writer, env);
			}

			@Override
			protected SourceFile getCreatorSourceFile() {
				// Resolution order: the schema type for the generated class name, then the file
				// from its BookmarkData, else the bare file name placed beside the environment's
				// source file. For example, a source name "schemas/po.xsd" becomes "po.xsd" in
				// that directory. An unknown type falls back without caching, so that lookup
				// repeats on the next call.
				if (this._creatorSourceFile == null) {
					SchemaType st = XmlFiler.this._typeSystem.typeForClassname(getTypeName());
					if (st == null)
						return super.getCreatorSourceFile();

					IFile ifile = null;
					BookmarkData bookmarkData = (BookmarkData) st.getUserData();
					if (bookmarkData != null) {
						ifile = bookmarkData.getIFile();
					} else {
						String xsdName = st.getSourceName();
						// With no "/", lastIndexOf gives -1, so the whole name is kept.
						xsdName = xsdName.substring(xsdName.lastIndexOf("/") + 1, xsdName.length());

						String root = getEnv().getSourceFile().getIFile().getParentIFile().toString();

						ifile = FS.getIFile(root + File.separator + xsdName);
					}

					ISourceFile sf = getEnv().getCPL().getSourceFile(ifile);

					// A file the project does not know falls back to the default creator.
					if (sf == null)
						sf = super.getCreatorSourceFile();

					this._creatorSourceFile = ((SourceFile) sf);
				}
				return this._creatorSourceFile;
			}
		}
	}

	/**
	 * Filer for the first pass: Java sources are discarded. Binaries are discarded when the
	 * environment has no binary root; otherwise they are written into the class tree with typename
	 * as the relative path. An IOException is printed and yields null.
	 */
	private static class VoidSourceFiler implements Filer {
		AnnotationProcessorEnvironmentImpl _env;

		VoidSourceFiler(AnnotationProcessorEnvironmentImpl env) {
			this._env = env;
		}

		public OutputStream createBinaryFile(String typename) {
			if (this._env.getBinaryRoot() == null)
				return new DummyOutputStream();
			File relPath = new File(typename);
			OutputStream os = null;
			try {
				com.sun.mirror.apt.Filer f = this._env.getFiler();
				os = f.createBinaryFile(com.sun.mirror.apt.Filer.Location.CLASS_TREE, null, relPath);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}

			return os;
		}

		public Writer createSourceFile(String typename) {
			return new DummyPrintWriter();
		}
	}
}
