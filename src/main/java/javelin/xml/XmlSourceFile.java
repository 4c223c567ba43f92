package javelin.xml;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.DiagnosticList;
import com.bea.compiler.IAst;
import com.bea.compiler.IAstNode;
import com.bea.compiler.ICPL;
import com.bea.compiler.ICheckResult;
import com.bea.compiler.ICodegenResult;
import com.bea.compiler.IJavelinFile;
import com.bea.compiler.ILanguage;
import com.bea.compiler.ILocator;
import com.bea.compiler.ITextBuffer;
import com.bea.compiler.ITokenStream;
import com.bea.compiler.client.ClientUtils;
import com.bea.compiler.client.StructureHelper;
import com.bea.compiler.formatting.IColumnCounter;
import com.bea.compiler.formatting.ISourceFormatter;
import com.bea.compiler.options.IOptions;
import com.bea.languages.formatting.SourceFormatter;
import com.bea.languages.xml.IXmlLanguage;
import com.bea.languages.xml.IXmlLocator;
import com.bea.languages.xml.IXmlProcessor;
import com.bea.languages.xml.XmlExtensionLanguage;
import com.bea.languages.xml.ast.IXmlNode;
import com.bea.wlw.filesystem.IFile;
import org.apache.xmlbeans.impl.validator.ValidatingInfoXMLStreamReader;
import org.apache.xmlbeans.SchemaGlobalElement;
import org.apache.xmlbeans.SchemaLocalAttribute;
import org.apache.xmlbeans.SchemaLocalElement;
import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SchemaTypeLoader;
import org.apache.xmlbeans.XmlError;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlValidationError;
import com.sun.mirror.declaration.TypeDeclaration;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;

import javelin.CPL;
import javelin.CodegenResult;
import javelin.SourceFile;
import javelin.java.JavaSourceFile;
import javelin.mirror.apt.AnnotationProcessorEnvironmentImpl;
import javelin.xml.ast.ElementNode;
import javelin.xml.ast.XmlNode;
import javelin.xml.ast.XmlParserAdapter;

import workshop.util.filesystem.FS;

/**
 * This is the compilation unit for XML files.
 */
public final class XmlSourceFile extends SourceFile {
    /**
     * The parsed AST is owned by this file and replaced on every lex, and the locator is published
     * only after a completed check.
     */
    private final IXmlLanguage _language;

    private IAst _astFromLastLex;
    private ILocator _locator;
    /**
     * Volatile so getXmlObject() can read it without the lock. Being a soft reference, the cached
     * object may be reclaimed at any time, and it is cleared on every reparse and on unload.
     */
    private volatile SoftReference<org.apache.xmlbeans.XmlObject> _xmlObjectRef;
    private static final boolean _debug = false;

    public XmlSourceFile(IFile file, ICPL cpl, IXmlLanguage lang) {
        super((CPL) cpl, file, lang);
        _language = lang;
    }

    /**
     * Every lex is a full reparse. The token stream handed back comes from the new AST, so parse()
     * can reuse that AST instead of parsing again.
     */
    protected ITokenStream lex(ITextBuffer buf) {
        updateAstFromLastLex(buf);
        return _astFromLastLex.getTokenStream();
    }

    protected ITokenStream incLex(ITokenStream oldTokenStream,
        int startingOffset, int deletedSize, int insertedSize) {
        // The edit offsets and sizes are ignored, so an incremental lex always relexes and
        // reparses the whole buffer.
        return lex(_textBuffer);
    }

    protected IAst parse(ITokenStream tokenStream) {
        assert (tokenStream.getLanguage() == getLanguage());

        // The cached AST is reused only when this exact token stream came from the last lex. Any
        // other stream is reparsed from its own text buffer.
        if (_astFromLastLex == null
            || _astFromLastLex.getTokenStream() != tokenStream) {
            updateAstFromLastLex(tokenStream.getTextBuffer());
        }

        return _astFromLastLex;
    }

    private void updateAstFromLastLex(ITextBuffer buf) {
        // The cached XmlObject was built from the previous text, so it has to be dropped whenever
        // the AST is replaced.
        _astFromLastLex = new XmlParserAdapter(_language).parse(buf);

        /* Each time this is called it is due to an edit, so we 
         * need to mark this as dirty. */
        _xmlObjectRef = null;
    }

    @SuppressWarnings("unchecked")
    public ILocator _check(IAst ast, Set outdatedDependencies,
        Object trackingObject, Set<IFile> fileDeps, Object subClassExtraInfo) {
        XmlLocator loc = new XmlLocator(_language, ast, _ifile, getCPL());

        DiagnosticList diags = new DiagnosticList(_language, ast.getTokenStream().getAbsoluteLineInfo());
        
        // Only checker and validation diagnostics go here: the locator's aggregated list adds the
        // parser diagnostics from the AST.

        // call XML checker
        _check(loc, diags, (XmlNode) ast.getRoot(), trackingObject,
            outdatedDependencies, (IFile) subClassExtraInfo, fileDeps);

        // The list is frozen before the locator is published, so readers never see it change.
        diags.setReadOnly();

        _hasBeenChecked = true;

        loc.setDiagnosticList(diags);
        // keep the CPL's list of files with diagnostics up to date, as the other source files do
        if (loc.getDiagnosticList(true).hasSeverity(true, Diagnostic.Severity.INFO))
            _cpl.addFileWithDiagnostics(this, loc.getDiagnosticList(true));
        else
            _cpl.removeFileWithDiagnostics(this);

        // The locator is cached only while the file is loaded, and under the same lock unload()
        // uses. A check that finishes after an unload therefore cannot bring back a locator that
        // unload() cleared.
        synchronized (getLock()) {
            if (isLoaded()) {
                _locator = loc;
            }
        }

        return loc;
    }

    @SuppressWarnings("unchecked")
    private void _check(XmlLocator locator, DiagnosticList diags,
        XmlNode root, Object trackingObject, Set outdatedDependencies,
        IFile outputRoot, Set<IFile> fileDeps) {

        // Type system files build the schema type system, and XSD config files are skipped.
        // Everything else is validated against the current type system and passed to the
        // language's XML processor.
        if (TypeSystemFactory.isTypeSystemFile(this)) {
            TypeSystemFactory.makeTypeSystem(getCPL(), this, diags,
                trackingObject, outdatedDependencies, outputRoot);
            // Rebuilding the type system can change how files depending on this one check, so they
            // are all marked outdated.
            outdatedDependencies.addAll(getAntideps());
        } else if (!TypeSystemFactory.isXsdConfigFile(this)) {
            validate(root, locator, diags, outdatedDependencies);

            // allow per-file analysis by calling registered XML processors
            if (_language instanceof XmlExtensionLanguage) {
                IXmlProcessor processor = ((XmlExtensionLanguage) _language)
                    .getProcessor(getIFile(), getCPL());
                // The processor gets the Java side's services (dependencies, check results,
                // types, generated Java files) and the locator of this check, as an annotation
                // processor does; its result is kept for the file like a plug-in analyzer's.
                AnnotationProcessorEnvironmentImpl apt = new AnnotationProcessorEnvironmentImpl(
                    AnnotationProcessorEnvironmentImpl.Phase.CHECK, this, null, diags, outdatedDependencies,
                    trackingObject, _generatedSourceFiles, outputRoot, _cpl._app.getAnnotationProperties(),
                    _cpl, fileDeps);
                apt.enableProprietaryExtensions();
                XmlEnvironment env = new XmlEnvironment(this, locator, apt);
                _cpl.setLastCheckResult(this, null, processor.check(env), outdatedDependencies);
                apt.close();
                removeOldGeneratedFiles(apt.getOriginalGeneratedSourceFiles(),
                    apt.getNewGeneratedSourceFiles(), outdatedDependencies);
            }
        }

        // Reported on every branch, including the XSD config files that do nothing else here.
        _cpl._app.fileChanged(this, trackingObject);
    }

    @SuppressWarnings("unchecked")
    private void validate(XmlNode root, XmlLocator locator,
        DiagnosticList diags, Set outdatedDependencies) {
        // Only try to validate if we actually have the type system
        SchemaTypeLoader stl = getCPL().getSchemaTypeLoader();
        if (!canValidate(stl, root, diags))
            return;
        
        ValidatingInfoXMLStreamReader validator = new ValidatingInfoXMLStreamReader();
        AstXMLStreamReader astStream = new AstXMLStreamReader(root);

        List errors = new ArrayList();
        // The validator adds errors to this list as it advances. The list is drained after each
        // event so every error is placed at the node current when it was raised.
        validator.init(astStream, false, null, stl, null, errors);

        try {
            // Fill the locator with the appropriate SchemaType objects and
            // extract errors
            Set<IFile> deps = new HashSet<IFile>();
            
            while (validator.hasNext()) {
                // Attributes are validated only as the ATTRIBUTE events that follow their element.
                int event = validator.nextWithAttributes();
                IAstNode n = astStream.getCurrentNode();

                // only care about elements (node type 1); an element that validation skipped has no
                // declaration and no schema type (the type given is its parent's)
                if (event == XMLStreamConstants.START_ELEMENT && n.getNodeType() == 1
                        && validator.getCurrentElement() != null) {
                    SchemaType t = null;
                    // A failure to resolve the type is printed rather than thrown, and the element
                    // is then treated as untyped.
                    try {
                        t = validator.getCurrentElementSchemaType();
                    } catch (NullPointerException npe) {
                        npe.printStackTrace();
                    }
                    if (t == null) {
                        continue;
                    }
                    
                    locator.setSchemaType(n, t);
                    
                    // see if the element has an associated bookmark
                    SchemaLocalElement sle = validator.getCurrentElement();
                    BookmarkData data = (BookmarkData)sle.getUserData();

                    // try the global element declaration (that of the root element)
                    if (data == null) {
                        SchemaGlobalElement sge = stl.findElement(sle.getName());
                        data = sge == null ? null : (BookmarkData) sge.getUserData();
                    }

                    // A validating declaration and a dependency are recorded only for bookmarks
                    // that carry a file.
                    if (data != null && data.getIFile() != null) {
                        locator.setValidatingDecl(n, data);
                        deps.add(data.getIFile());
                    }
                    
                } else if (event == XMLStreamConstants.ATTRIBUTE) {
                    // The stream stays at the element; the attribute is the one its declaration names.
                    SchemaLocalAttribute sla = validator.getCurrentAttribute();
                    BookmarkData data = sla == null ? null : (BookmarkData)sla.getUserData();
                    if (data != null && data.getIFile() != null) {
                        locator.setValidatingDecl((IAstNode) ((ElementNode) n).getAttribute(sla.getName()), data);
                        deps.add(data.getIFile());
                    }
                }
                
                // Consume errors
                for (Object error: errors) {
                    int start = 0;
                    int end = 1;
                    boolean foundDetails = false;

                    if (error instanceof XmlValidationError) {
                        XmlValidationError e = (XmlValidationError) error;

                        // attribute errors are located at the offending attribute
                        switch (e.getErrorType()) {
                        // For error types 1000 and 1001 the range is that of the attribute
                        // matching the offending QName. All other errors use the current node's
                        // range.
                        case 1000:
                        case 1001:
                            // A bad simple value in element content also comes as 1001, without
                            // an attribute name; it takes the node's range below.
                            if (e.getOffendingQName() == null)
                                break;
                            AstXMLStreamReader.AttrLoc loc = astStream.getAttributeOffset(e.getOffendingQName());
                            start = loc.start;
                            end = loc.end;
                            foundDetails = true;
                            break;
                        default:
                        }
                    }

                    if (!foundDetails) {
                        // take location of xml node
                        start = astStream.getCurrentNode().getStartingOffset();
                        end = astStream.getCurrentNode().getEndingOffset();
                    }

                    diags.add(start, end, ((XmlError) error).getMessage());
                }
                // Cleared so that each error is reported once, at the node of the event that
                // produced it.
                errors.clear();
            }
            
            // Each schema file is owned by the first CPL that returns a source file for it. Files
            // that no CPL knows are left without a dependency.
            for (IFile file : deps) {
                List<CPL> cpls = _cpl._app.getCPLs();
                IJavelinFile srcFile = null;
            
                for (CPL cpl : cpls) {
                    srcFile = cpl.getSourceFile(file);
                    
                    if (srcFile != null)
                        break;
                }

                if (srcFile != null) {
                    _cpl._app.addDependency(this, srcFile);
                }
            }
            
        } catch (Exception e) {
            // Any exception ends validation at that point. Diagnostics already added stay,
            // dependencies may not be recorded, and this message sits at offsets 0 to 1.
            diags.add(0, 1, "A fatal error was encountered during XML validation");
            e.printStackTrace();
        }
    }

    /**
     * Validation needs a type loader, a node of type 6 as root, and a first child of type 1 whose
     * name the type loader declares as a global element. Only the first node of type 1 is considered.
     */
    private boolean canValidate(SchemaTypeLoader stl, XmlNode root,  DiagnosticList diags) {
        // No type system exists
        if (stl == null)
            return false;
        
        // Not a document node (node type 6)
        if (root.getNodeType() != 6)
            return false;
        
        List<IAstNode> kids = root.getChildren();

        // Find root element (node type 1)
        int rootElement = -1;
        for(int i = 0; i < kids.size(); i++) {
            if(kids.get(i).getNodeType() == 1) {
                rootElement = i;
                break;
            }
        }
        
        if(rootElement == -1) {
            return false;
        }
            
        // Only validate when the root element is declared in the type system
        return stl.findElement(((XmlNode)kids.get(rootElement)).getQName()) != null;
    }

    /** Return a cached instance to the locator. */
    public ILocator getLocator() {
        // Null before the first completed check and after unload().
        return _locator;
    }

    public ICodegenResult codeGen(IFile outputRoot, Map buildProperties,
        Set dependencies, Object trackingObject, boolean reset) {
        // The check lock is always taken before the schema compilation lock. Taking them in the
        // opposite order elsewhere could deadlock.
        synchronized (_checkLock) {
            synchronized (getCPL().getSchemaCompilationLock()) {
                XmlLocator locator = (XmlLocator) masterCheck(getAst(),
                    dependencies, trackingObject, outputRoot);
                CodegenResult result = new CodegenResult(locator);

                DiagnosticList diags = locator.getDiagnosticList(true);

                // With errors, generated files are not compiled and the diagnostics registration
                // below is skipped.
                if (diags.hasSeverity(true, Diagnostic.Severity.ERROR)) {
                    // errors: skip compiling generated files
                    result.setReadOnly();
                    return result;
                }

                Map<SourceFile, ICodegenResult> genResults = compileGeneratedFiles(
                    outputRoot, buildProperties, dependencies, trackingObject,
                    locator);
                result.setGenFilesResult(genResults);

                result.setReadOnly();

                // From here on, diags is the result's list rather than the locator's.
                diags = result.getDiagnosticList(true);

                if (diags.hasSeverity(true, Diagnostic.Severity.INFO)) {
                    _cpl.addFileWithDiagnostics(this, diags);
                } else {
                    _cpl.removeFileWithDiagnostics(this);
                }

                Iterator it = genResults.keySet().iterator();

                while (it.hasNext()) {
                    SourceFile genSrcFile = (SourceFile) it.next();
                    DiagnosticList genDiags = result.getDiagnosticsList(genSrcFile);

                    assert (genDiags != null) : "genDiags == null";

                    if (genDiags.hasSeverity(true, Diagnostic.Severity.INFO)) {
                        _cpl.addFileWithDiagnostics(genSrcFile, genDiags);
                    } else {
                        _cpl.removeFileWithDiagnostics(genSrcFile);
                    }
                }

                return result;
            }
        }
    }

    /**
     * Deletes the file and recompiles the schema asynchronously.
     */
    @SuppressWarnings("unchecked")
    public void delete(Set outdatedSourceFiles) {
        super.delete(outdatedSourceFiles);

        ICPL cpl = getCPL();
        // The schema is only queued for compilation here, so it may still be compiling after
        // delete returns.
        ClientUtils.get(cpl.getApplication()).compileSchemaAsync(cpl);
    }

    public StructureHelper createStructureHelper(IAst ast) {
        return new XmlStructureHelper(ast);
    }

    public StructureHelper createStructureHelper() {
        return createStructureHelper(getAst());
    }

    /**
     * XML files have no types to reset.
     */
    public void resetTypes() {
    }

    /**
     * Unloads this SourceFile. After this is called, getLocator() will return
     * null.
     */
    public void unload() {
        synchronized (getLock()) {
            super.unload();
            // Cleared under the same lock _check uses when publishing, which keeps getLocator()
            // null after an unload.
            _locator = null;
            _xmlObjectRef = null;
        }
    }

    /**
     * Asks the processor of an XML extension language, in an environment of the extra-info phase,
     * as annotation processors are asked for Java files; plain XML files provide no auxiliary info.
     */
    public Object getExtraInfo(Set outdatedDependencies, Object trackingObject,
        ILanguage lang, Object key, Object... params) {
        if (!(_language instanceof XmlExtensionLanguage))
            return null;
        IXmlProcessor processor = ((XmlExtensionLanguage) _language).getProcessor(getIFile(), getCPL());
        AnnotationProcessorEnvironmentImpl apt = new AnnotationProcessorEnvironmentImpl(
            AnnotationProcessorEnvironmentImpl.Phase.EXTRA_INFO, this, null, null, outdatedDependencies,
            trackingObject, null, null, _cpl._app.getAnnotationProperties(), _cpl, null);
        Object result = processor.getExtraInfo(new XmlEnvironment(this, (XmlLocator) _locator, apt), key, params);
        apt.close();
        return result;
    }

    /**
     * Reformat the document -- delegate to the XML code formatter.
     */
    public ISourceFormatter reformatDocument(int offset, int length, IOptions formatOptions, IColumnCounter columnCounter) {
        IAst ast = getAst();
        SourceFormatter formatter = new SourceFormatter();
        formatter.setColumnCounter(columnCounter);
        XmlCodeFormatter xcf = new XmlCodeFormatter(formatOptions, formatter, offset, length);
        try {
            // If the formatter throws IOException, null is returned instead of a partly filled
            // formatter.
            xcf.reformatDocument(ast, getText());
            return formatter;
        } catch(IOException e) {
            return null;
        }
    }
    
    public boolean isBuildCurrent(IFile outputRoot) {
        // Always false, so a build never counts as current and codeGen runs every time.
        return false;
    }

    private class XmlEnvironment implements IXmlProcessor.IXmlEnvironment {
        private final XmlSourceFile _sourceFile;
        private final XmlLocator _locator;
        private final AnnotationProcessorEnvironmentImpl _apt;

        XmlEnvironment(XmlSourceFile sourceFile, XmlLocator locator, AnnotationProcessorEnvironmentImpl apt) {
            _sourceFile = sourceFile;
            _locator = locator;
            _apt = apt;
        }

        public void addDependency(IFile file, boolean existenceOnly) {
            _apt.addDependency(file, existenceOnly);
        }

        /** The message is a key of the language's bundle; the severity an XmlError one. */
        public void addDiagnostic(IXmlNode node, String message, int severity) {
            IAstNode n = (IAstNode) node;
            _apt.getDiagnosticList().add(n.getStartingOffset(), n.getEndingOffset(), message, null,
                severity == XmlError.SEVERITY_WARNING ? Diagnostic.Severity.WARNING
                : severity == XmlError.SEVERITY_INFO ? Diagnostic.Severity.INFO : Diagnostic.Severity.IDE_ERROR);
        }

        /** A file generated by the previous check is reused, as JavaSourceFilePrintWriter does. */
        public void createJavaSourceFile(String content, IFile name) {
            JavaSourceFile jsf = null;
            for (JavaSourceFile sf : _apt.getOriginalGeneratedSourceFiles())
                if (sf.getIFile().equals(name))
                    jsf = sf;
            if (jsf == null)
                jsf = new JavaSourceFile(_cpl, name, content, _sourceFile, false, null);
            else
                jsf.setInMemoryCruft(content);
            _apt.getNewGeneratedSourceFiles().add(jsf);
        }

        /** The schema joins the CPL in memory and, when new or changed, is checked (compiled) next. */
        public void createSchemaFile(String name, String content) {
            XmlSourceFile xsd = (XmlSourceFile) _cpl.addSourceFile(FS.getIFile(name));
            if (xsd._inMemoryCruft == null || !content.equals(xsd._inMemoryCruft.getText())) {
                xsd.setInMemoryCruft(content);
                _apt.getOutdatedSourceFiles().add(xsd);
            }
        }

        public ICPL getCPL() {
            return _sourceFile.getCPL();
        }

        public ICheckResult getLastCheckResult(IFile file, String className) {
            return _apt.getLastCheckResult(file, className);
        }

        public IXmlLocator getLocator() {
            return _locator;
        }

        public SchemaType getSchemaType(QName qname) {
            return getCPL().getSchemaTypeLoader().findType(qname);
        }

        public TypeDeclaration getTypeDeclaration(String fullyQualifiedName) {
            return _apt.getTypeDeclaration(fullyQualifiedName);
        }
    }
    
    /**
     * Returns null if no object was set, if it was invalidated by a reparse or unload, or if it
     * was reclaimed.
     */
    org.apache.xmlbeans.XmlObject getXmlObject() {
        SoftReference<XmlObject> ref = _xmlObjectRef;
        
        if(ref == null)
            return null;
        else
            return ref.get();
    }
    
    void setXmlObject(org.apache.xmlbeans.XmlObject x) {
        // A null argument leaves any existing cached object in place instead of clearing it.
        if(x != null)
            _xmlObjectRef = new SoftReference<XmlObject>(x);
    }
}
