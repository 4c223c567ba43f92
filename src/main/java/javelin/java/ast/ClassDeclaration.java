/*
 * Mutable AST node for a type declaration: name, modifiers, an optional superclass type,
 * implemented interfaces, enum constants, body members, a trailing Javadoc comment and the last
 * header token. A node is filled either all at once by the public constructor or piece by piece
 * through the package-private setters and add methods, each of which asserts that the inherited
 * read-only flag is clear, so building must finish before that flag is set. A byte bitmask records
 * the kind; it starts as CLASS and gains INTERFACE, ENUM or ANNOTATION bits. Every list field is
 * either null or non-empty, and the getters turn null into an empty list.
 */
package javelin.java.ast;

import com.bea.compiler.IAstNode;
import com.bea.compiler.IToken;
import com.bea.languages.java.ast.IClassDeclaration;
import com.bea.languages.java.ast.IJavaDocComment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ClassDeclaration
    extends ClassBodyDeclaration
    implements IClassDeclaration
{
    /**
     * Flag bits for _type. The set methods OR them together, so a node marked by setInterface
     * still carries the CLASS bit (1 | 2 = 3).
     */
    public static final byte CLASS = 1;
    public static final byte INTERFACE = 2;
    public static final byte ENUM = 4;
    public static final byte ANNOTATION = 8;
    
    public ClassDeclaration()
    {

    }
    
    /**
     * Copies each non-empty list into a fresh ArrayList, so later changes to the caller's lists do
     * not reach the node, while a null or empty list leaves its field null. The type byte replaces
     * the CLASS default outright, so passing 0 gives a node for which every is-method returns
     * false.
     */
    public ClassDeclaration(NameNode name,
                            byte type,
                            Modifiers modifiers,
                            ClassOrInterfaceType superType,
                            List<ClassOrInterfaceType> interTypes,
                            List<ClassBodyDeclaration> declarations,
                            List<EnumConstant> enumConstants,
                            List<AnnotationInstance> annotations,
                            List<TypeParameter> typeParameters)
    {
        super(annotations);
        _name = name;
        _type = type;
        _modifiers = modifiers;
        _superType = superType;
        
        if (declarations != null && !declarations.isEmpty()) {
            _declarations = new ArrayList<ClassBodyDeclaration>(declarations);
        }
        
        if (enumConstants != null && !enumConstants.isEmpty()) {
            _enumConstants = new ArrayList<EnumConstant>(enumConstants);
        }

        if (interTypes != null && !interTypes.isEmpty()) {
            _interTypes = new ArrayList<ClassOrInterfaceType>(interTypes);
        }
        
        if (typeParameters != null && !typeParameters.isEmpty()) {
            _typeParams = new ArrayList<TypeParameter>(typeParameters);
        }
    }
    
    @Override
    public int getNodeType()  { return 8; }
    
    /**
     * Returns the identifier string of the name node, or null when no name is set, as for a node
     * from the no-argument constructor before setName is called.
     */
    public String getName()       { return _name == null ? null : _name.getID(); }
    public NameNode getNameNode() { return _name; }
   
    public IToken getHeaderLastToken() {
        return _headerLast;
    }
        
    /**
     * Each test checks one bit on its own: a default node after setEnum has _type 5, so isEnum is
     * true and the other two are false.
     */
    public boolean isInterface() { return (_type & INTERFACE) != 0; }
    public boolean isEnum()      { return (_type & ENUM) != 0; }
    public boolean isAnnotation() { return (_type & ANNOTATION) != 0; }
    
    public Modifiers getModifiers()  { return _modifiers; }
    
    public ClassOrInterfaceType getSuperClassType()  { return _superType; }

    /**
     * Returns a read-only view rather than a copy, so interfaces added later show through a view
     * taken while the list already existed. When no list exists yet, the shared empty list is
     * returned and later additions do not appear in it.
     */
    public List<ClassOrInterfaceType> getInterfaceTypes() {
        if (_interTypes == null) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(_interTypes);
    }
    
    public IJavaDocComment getEndJavaDocComment() {
        return _endJavaDocComment;
    }
    
    public List<EnumConstant> getEnumConstants() {
        if (_enumConstants == null)
        {
            return Collections.emptyList();
        }
        else
        {
            return Collections.unmodifiableList(_enumConstants);
        }
    }
    
    public List<ClassBodyDeclaration> getBodyDeclarations()
    {
        if (_declarations == null)
        {
            return Collections.emptyList();
        }
        
        return Collections.unmodifiableList(_declarations);
    }
    
    /**
     * Counts only body declarations; enum constants are held in a separate list and are not
     * included.
     */
    public int getNumDeclarations()
    {
        if (_declarations == null)
        {
            return 0;
        }
        else
        {
            return _declarations.size();
        }
    }
    
    public byte getDeclarationType() { return _type; }

    /**
     * Builds a new list on each call. The superclass first adds its own children into it, then
     * name, modifiers, superclass type, interfaces, enum constants, body declarations and the
     * closing Javadoc comment follow in that order, and absent ones are skipped. The header's last
     * token is not a child.
     */
    @Override
    public List<IAstNode> getChildren()
    {
        List<IAstNode> kids = new ArrayList<IAstNode>();
        
        super.getChildren(kids);
        
        if (null != _name)
        {
            kids.add(_name);
        }
        
        if (null != _modifiers)
        {
            kids.add(_modifiers);
        }
        
        if (null != _superType)
        {
            kids.add(_superType);
        }
        
        if (_interTypes != null)
        {
            kids.addAll(_interTypes);
        }
        
        if (_enumConstants != null)
        {
            kids.addAll(_enumConstants);
        }
        
        if (_declarations != null)
        {
            kids.addAll(_declarations);
        }
        
        if (_endJavaDocComment != null)
        {
            kids.add(_endJavaDocComment);
        }
            
        return kids;
    }
    
    void setName(NameNode name)
    {
        // The check runs only when assertions are enabled, and the exception object becomes the
        // cause of the AssertionError rather than being thrown itself.
        assert(!_readOnly): new UnsupportedOperationException("read-only object");
        _name = name;
    }
    
    void setHeaderLastToken(IToken token) {
        assert(!_readOnly): new UnsupportedOperationException("read-only object");
        _headerLast = token;
    }
    
    void setInterface()      { 
        assert(!_readOnly): new UnsupportedOperationException("read-only object");
        // ORs in the bit, so the CLASS bit from the field initialiser stays set; no method here
        // clears a kind bit.
        _type |= INTERFACE; 
    }
    
    void setEnum()      { 
        assert(!_readOnly): new UnsupportedOperationException("read-only object");
        _type |= ENUM; 
    }
      
    void setModifiers(Modifiers value)
    {
        assert(!_readOnly): new UnsupportedOperationException("read-only object");
        _modifiers = value; 
    }
    
    void setSuperClassType(ClassOrInterfaceType value) 
    {
        assert(!_readOnly): new UnsupportedOperationException("read-only object");
        _superType = value;
    }
   
    /**
     * Returns early on null or empty input, which keeps the field null and so preserves the
     * non-empty invariant. The first batch sizes the new list to that batch.
     */
    void addInterfaceTypes(List<ClassOrInterfaceType> types) {
        assert(!_readOnly): new UnsupportedOperationException("read-only object");
        if (types == null || types.isEmpty()) {
            return;
        }
        
        if (_interTypes == null) {
            _interTypes = new ArrayList<ClassOrInterfaceType>(types.size());
        }
        
        _interTypes.addAll(types);
    }
    
    void addInterfaceType(ClassOrInterfaceType type) {
        assert(!_readOnly): new UnsupportedOperationException("read-only object");
        if (_interTypes == null) {
            _interTypes = new ArrayList<ClassOrInterfaceType>(4);
        }
        
        _interTypes.add(type);
    }
    
    void setEndJavaDocComment(JavaDocComment endJavaDocComment)
    {
        assert(!_readOnly): new UnsupportedOperationException("read-only object");
        _endJavaDocComment = endJavaDocComment;
    }
    
    void addEnumConstants(List<EnumConstant> econstants) {
        assert(!_readOnly): new UnsupportedOperationException("read-only object");
        if (econstants == null || econstants.isEmpty()) {
            return;
        }
        
        if (_enumConstants == null) {
            _enumConstants = new ArrayList<EnumConstant>(econstants.size());
        }
       
        _enumConstants.addAll(econstants);
    }

    void addEnumConstant(EnumConstant econst) {
        assert(!_readOnly): new UnsupportedOperationException("read-only object");
        if (_enumConstants == null) {
            _enumConstants = new ArrayList<EnumConstant>();
        }
        
        _enumConstants.add(econst);
    }
    
    void addBodyDeclarations(List<ClassBodyDeclaration> decls) {
        assert(!_readOnly): new UnsupportedOperationException("read-only object");
        if (decls == null || decls.isEmpty()) {
            return;
        }
        
        if (_declarations == null) {
            _declarations = new ArrayList<ClassBodyDeclaration>(decls.size());
        }
           
        _declarations.addAll(decls);
    }
    
    void addBodyDeclaration(ClassBodyDeclaration decl) {
        assert(!_readOnly): new UnsupportedOperationException("read-only object");
        if (_declarations == null) {
            _declarations = new ArrayList<ClassBodyDeclaration>(3);
        }
    
        _declarations.add(decl);
    }
    
    /**
     * Adds the ANNOTATION bit on top of the existing ones, so a default node goes from 1 to 9.
     */
    void setAnnotation() {
        assert(!_readOnly): new UnsupportedOperationException("read-only object");
        _type |= ANNOTATION;
    }
    
    protected NameNode _name;
    /**
     * Starts as CLASS, so a node from the no-argument constructor counts as a plain class until a
     * set method adds a kind bit.
     */
    private byte     _type = CLASS;
    private Modifiers _modifiers;
    private ClassOrInterfaceType _superType;
    private List<ClassOrInterfaceType> _interTypes;
    private List<ClassBodyDeclaration> _declarations;
    private JavaDocComment _endJavaDocComment;
    /**
     * Last token of the declaration header, set by setHeaderLastToken; it is not part of
     * getChildren.
     */
    private IToken _headerLast;
    private List<EnumConstant> _enumConstants;
}
