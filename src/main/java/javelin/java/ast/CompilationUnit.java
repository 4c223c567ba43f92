/*
 * Node for a whole source file, holding the package name, package annotations, import declarations
 * and top-level class declarations. The public constructor copies the import and class lists. The
 * package-private setPackage, setPackageAnnotations, addImport and addClass fill a node made with
 * the no-argument constructor, and each asserts that the read-only flag is clear. Getters hand out
 * read-only views, or empty lists when nothing is stored.
 */
package javelin.java.ast;

import com.bea.compiler.IAstNode;
import com.bea.languages.java.ast.ICompilationUnit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CompilationUnit extends JavaNode
    implements ICompilationUnit
{

    /**
     * Copies non-null lists even when they are empty, so unlike the add methods this can leave a
     * non-null empty list. Package annotations are not taken here and stay null.
     */
    public CompilationUnit(NameNode pkg,
                           List<ImportDeclaration> imports,
                           List<ClassDeclaration> classes)
    {
        _pkg = pkg;
        
        if (imports != null) {
            _imports = new ArrayList<ImportDeclaration>(imports);
        }
        
        if (classes != null) {
            _classes = new ArrayList<ClassDeclaration>(classes);
        }
    }
    
    CompilationUnit()
    {
        
    }
    
    @Override
    public int getNodeType()  { return 5; }
    
    /**
     * Passes the stored name through NameNode.get, whereas getPackageName returns the field
     * itself.
     */
    public NameNode getPackage()
    {
        return NameNode.get(_pkg);
    }
    
    public NameNode getPackageName()  { return _pkg; }

    /** The annotations of the package declaration; empty when it has none. */
    public List<AnnotationInstance> getPackageAnnotations()
    {
        if (_pkgAnnotations == null) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(_pkgAnnotations);
    }
    
    /**
     * Counts only the top-level class declarations given to the constructor or added through
     * addClass.
     */
    public int getNumClassDeclarations() {
        if (_classes == null) {
            return 0;
        }
        
        return _classes.size();
    }

    public List<ClassDeclaration> getClasses()
    {
        if (_classes == null) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(_classes);
    }
    public List<ImportDeclaration> getImports()
    {
        if (_imports == null) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(_imports);
    }

    /**
     * Children run package annotations, package, imports, classes in that order; absent parts are
     * skipped.
     */
    @Override
    public List<IAstNode> getChildren()
    {
        ArrayList<IAstNode> kids = new ArrayList<IAstNode>();
        
        if (_pkgAnnotations != null) {
            kids.addAll(_pkgAnnotations);
        }
        
        if (_pkg != null) {
            kids.add(_pkg);
        }
        
        if (_imports != null) {
            kids.addAll(_imports);
        }
        
        if (_classes != null) {
            kids.addAll(_classes);
        }
        
        return kids;
    }
    
    void setPackage(NameNode pkgName) {
        assert(!_readOnly): new UnsupportedOperationException("read-only object");
        _pkg = pkgName;
    }
    
    /**
     * Keeps the caller's list itself rather than a copy, so later changes to it reach
     * getPackageAnnotations and getChildren.
     */
    void setPackageAnnotations(List<AnnotationInstance> annotations) {
        assert(!_readOnly): new UnsupportedOperationException("read-only object");
        _pkgAnnotations = annotations;
    }
    
    void addClass(ClassDeclaration decl) {
        assert(!_readOnly): new UnsupportedOperationException("read-only object");
        if (_classes == null) {
            _classes = new ArrayList<ClassDeclaration>(1);
        }
        
        _classes.add(decl);
    }
    
    void addImport(ImportDeclaration decl) {
        assert(!_readOnly): new UnsupportedOperationException("read-only object");
        if (_imports == null) {
            _imports = new ArrayList<ImportDeclaration>();
        }
        
        _imports.add(decl);
    }

    private List<AnnotationInstance> _pkgAnnotations;
    private NameNode _pkg;
    private List<ImportDeclaration> _imports;
    private List<ClassDeclaration>  _classes;
}
