package javelin.java;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.DiagnosticList;
import com.bea.compiler.IAst;
import com.bea.compiler.IAstNode;
import com.bea.compiler.ICheckResult;
import com.bea.compiler.IJavelinFile;
import com.bea.compiler.ILanguage;
import com.bea.compiler.ILocator;
import com.bea.compiler.IToken;
import com.bea.compiler.client.CodeHelper;
import com.bea.languages.IHelperEnvironment;
import com.bea.languages.LocatorBase;
import com.bea.languages.java.ast.IFormalParameter;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javelin.java.ast.NameNode;
import javelin.java.typesystem.IAnnotation;
import javelin.java.typesystem.IAnnotationValue;
import javelin.java.typesystem.IClass;
import javelin.java.typesystem.IConstant;
import javelin.java.typesystem.IDeclaredEntity;
import javelin.java.typesystem.IPackage;
import javelin.java.typesystem.ITypeInfo;
import javelin.text.LineInfo;
import javelin.text.StringTextBuffer;

/**
 * A minimal locator used while resolving binary Java class files.  It
 * records file dependencies and diagnostics; AST lookups are no-ops.
 */
public class JavaClassLocator extends LocatorBase implements IJavaLocator {

    /**
     * Each dependency is recorded twice: in the application at once, and here so
     * JavaClassFile.resolve can compare it with the earlier set.
     */
    private final JavaClassFile _classFile;
    private final Set _fileDeps;

    private DiagnosticList _diagList;

    private final ILanguage _javaLang;

    /**
     * Construct a new JavaClassLocator that belongs to classFile.
     * @param classFile The JavaClassFile to whom this locator belongs.
     */
    public JavaClassLocator(JavaClassFile classFile, ILanguage javaLang) {
        _classFile = classFile;
        _fileDeps = new HashSet();
        _javaLang = javaLang;
    }

    /**
     * Package dependencies are not tracked for binary classes, so getPackageDependencies is always
     * empty.
     */
    public synchronized void addDependency(IPackage pkg) {

    }

    public synchronized Set getPackageDependencies() {
        return Collections.EMPTY_SET;
    }

    /**
     * Add an file dependency onto the specified file.
     */
    public synchronized void addDependency(IJavelinFile javFile) {
        // The application learns of the dependency as soon as it is found, not when resolution
        // ends.
        _classFile.getCPL().getApplication().addDependency(_classFile, javFile);
        _fileDeps.add(javFile);
    }

    /**
     * This code is not required during resolution of a class.
     */
    public CodeHelper createCodeHelper(IHelperEnvironment env) { return null; }

    /**
     * Get the file dependency set.  The returned set is immutable.
     * @return The dependencies recorded by this locator (immutable)
     */
    public synchronized Set getFileDependencies() {
        // An unmodifiable view, not a copy, so later addDependency calls show through it.
        return Collections.unmodifiableSet(_fileDeps);
    }

    /**
     * Add the specified diagnostic with the default severity of
     * Diagnostic.Severity.ERROR.
     */
    public synchronized void addDiagnostic(IAstNode node,
                                           String mesgId,
                                           Object... mesgArgs)
    {
        addDiagnostic(node, mesgId, Diagnostic.Severity.ERROR, mesgArgs);
    }

    /**
     * Add the specified diagnostic.  No source position is recorded.
     */
    public synchronized void addDiagnostic(IAstNode node,
                                           String mesgId,
                                           Diagnostic.Severity severity,
                                           Object... mesgArgs)
    {
        ensureDiagListExists();
        // The AST node is ignored and no position is stored; -1, -1 marks "no position".
        _diagList.add(-1, -1, mesgId, mesgArgs, severity);
    }

    /**
     * Add the specified diagnostic.  The token's position is not recorded.
     */
    public synchronized void addDiagnostic(IToken token, String mesgId) {
        ensureDiagListExists();
        // The token is ignored and the list's default severity applies.
        _diagList.add(-1, -1, mesgId);
    }

    /**
     * Created lazily, so getDiagnosticList returns null when nothing was reported. JavaClassFile
     * uses that null to skip publishing.
     */
    private void ensureDiagListExists() {
        if (_diagList == null) {
            _diagList =
                new DiagnosticList(_javaLang, new LineInfo(new StringTextBuffer("")));
        }
    }

    /**
     * Return the diagnostic list associated with this locator.
     *
     * @param aggregateUpstream Ignored.
     *
     * @return The diagnostic list maintained by this locator, or null if no
     * diagnostic was added.
     */
    public synchronized DiagnosticList getDiagnosticList(boolean aggregateUpstream) {
        // Returns the live list itself. JavaClassFile makes it read-only after resolution.
        return _diagList;
    }

    @Override
    public ILanguage getLanguage() {
        return null;
    }

    /**
     * A binary class has no AST. All lookups return null or false, and all setters discard their
     * arguments.
     */
    public IAst getAst() {
        return null;
    }

    public IAstNode getAstNode(IDeclaredEntity value) {
        return null;
    }

    public IAstNode getAstNode(ITypeInfo value) {
        return null;
    }

    public IAstNode getAstNode(IAnnotation value) {
        return null;
    }

    public IAstNode getAstNode(IAnnotationValue value) {
        return null;
    }

    public IClass getClass(ITypeInfo value) {
        return null;
    }

    public IConstant getConstant(IAstNode astNode) {
        return null;
    }

    public IDeclaredEntity getDeclaredEntity(IAstNode astNode) {
        return null;
    }

    public IAnnotation getAnnotation(IAstNode astNode) {
        return null;
    }

    public IAnnotationValue getAnnotationValue(IAstNode astNode) {
        return null;
    }

    public Collection getNamedTypes() {
        return null;
    }

    public ILocator.INameInfo getNameInfo(IAstNode astNode) {
        return null;
    }

    public boolean isAccessedByInnerClass(IDeclaredEntity entity) {
        return false;
    }

    public boolean isConstant(IAstNode astNode) {
        return false;
    }

    public void setAstNode(IAstNode astNode,
                           IDeclaredEntity entity)
    {

    }

    public void setAstNode(IAstNode astNode,
                           ITypeInfo type)
    {

    }

    public void setAstNode(IAstNode astNode,
                           IAnnotation annotation)
    {

    }

    public void setAstNode(IAstNode astNode,
                           IAnnotationValue annotationValue)
    {

    }

    public void setDeclaredEntity(IAstNode astNode,
                                  IDeclaredEntity entity,
                                  boolean isComputedArgument)
    {

    }

    public void setDeclaredEntity(IAstNode astNode,
                                  ITypeInfo type,
                                  boolean isComputedArgument)
    {

    }

    public void setAnnotation(IAstNode astNode,
                              IAnnotation annotation,
                              boolean isComputedArgument)
    {

    }

    public void setNameInfo(NameNode name,
                            ILocator.INameInfo nameInfo,
                            boolean isComputedArgument)
    {

    }

    @Override
    public Object getCookie(Object key) {
        return null;
    }

    @Override
    public void setCookie(Object key, Object obj) {
        
    }

    public ICheckResult getCheckResult() {
        return null;
    }
    
    public Collection<IAnnotation> getFormalParameterAnnotations(IFormalParameter parameter) {
        return null;
    }
    
    public void setFormalParameterAnnotations(IFormalParameter parameter, Collection<IAnnotation> annotations) {
        
    }
}
