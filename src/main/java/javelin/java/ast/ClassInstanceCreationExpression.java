/*
 * AST node for an object-creation expression. It holds an optional qualifying expression, the
 * created type, optional type arguments, constructor arguments with their comma tokens, and an
 * optional body of member declarations. A node is filled either by the public constructor or by
 * package-private setters guarded by the read-only assertion. Type arguments sit in one Object
 * field that holds either a single Type or a List<Type>, and getTypeArguments, hasTypeArguments
 * and getChildren each unpack both forms.
 */
package javelin.java.ast;

import com.bea.compiler.IAstNode;
import com.bea.compiler.IToken;
import com.bea.languages.java.ast.IClassInstanceCreationExpression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ClassInstanceCreationExpression
    extends Expression
    implements IClassInstanceCreationExpression
{
    ClassInstanceCreationExpression() { }
    
    /**
     * Copies non-empty argument, type-argument and body lists, while null or empty ones leave the
     * field null. Here a single type argument is stored as a one-element list, not as a bare Type.
     */
    public ClassInstanceCreationExpression(Expression qualifier,
                                           ClassOrInterfaceType newType,
                                           List<Type> typeArgs,
                                           List<Expression> args,
                                           boolean hasBody,
                                           List<ClassBodyDeclaration> body)
    {
        _qualifier = qualifier;
        _newType = newType;
        if (args != null && !args.isEmpty()) {
            _arguments = new ArrayList<Expression>(args);
        }
        
        if (typeArgs != null && !typeArgs.isEmpty()) {
            _typeArgs = new ArrayList<Type>(typeArgs);
        }
        
        _hasBody = hasBody;
        if (body != null && !body.isEmpty()) {
            _body = new ArrayList<ClassBodyDeclaration>(body);
        }
        
        // Requires hasBody to be true exactly when a non-null body list is passed. An empty body
        // list with hasBody true passes this check but leaves _body null, so getBodyDeclarations
        // then returns an empty list.
        assert(!(hasBody ^ (body != null))):  "Inconsistency between argument 'hasBody' and 'body'.";
    }
    
    @Override
    public int getNodeType() { return 46; }
    
    public Expression getQualifier() { return _qualifier; }
    
    public ClassOrInterfaceType getType() { return _newType; }
    
    /**
     * Reads the name through the created type, so it throws NullPointerException when no type has
     * been set.
     */
    public NameNode getNameNode() { return getType().getName(); }
    
    public List<Expression> getArguments() 
    {
        if (_arguments == null) {
            return Collections.emptyList();
        }
        
        return Collections.unmodifiableList(_arguments);
    }
    
    public int getNumArguments() {
        return (_arguments == null) ? 0 : _arguments.size();
    }
    
    public List<IToken> getCommaLocation() {
        if (_commaLocation == null) {
            return Collections.emptyList();
        }
        
        return Collections.unmodifiableList(_commaLocation);
    }
    
    public boolean hasBody() { return _hasBody; }
    
    public List<ClassBodyDeclaration> getBodyDeclarations() {
        if (_body == null) {
            return Collections.emptyList();
        }
        
        return Collections.unmodifiableList(_body);
    }

    /**
     * The single-Type form comes back as a new, modifiable one-element list, while the list form
     * comes back as a read-only view of the stored list.
     */
    public List<Type> getTypeArguments() {
        if (_typeArgs == null) {
            return Collections.emptyList();
        }
        else if (_typeArgs instanceof List<?>) {
            return Collections.unmodifiableList((List<Type>) _typeArgs);
        }
        else {  // it must be a Type
            List<Type> result = new ArrayList<Type>(1);
            result.add((Type) _typeArgs);
            return result;
        }
    }

    /**
     * Children come in this order: type arguments, qualifier, created type, arguments, body; comma
     * tokens are not children.
     */
    @Override
    public List<IAstNode> getChildren() {
        List<IAstNode> kids = new ArrayList<IAstNode>(8);

        if (_typeArgs != null)
        {
            if (_typeArgs instanceof List<?>) {
                kids.addAll((List<IAstNode>) _typeArgs);
            }
            else {  // it must be a Type
                kids.add((IAstNode) _typeArgs);            
            }
        }

        if (_qualifier != null) {
            kids.add(_qualifier);
        }
        
        if (_newType != null) {
            kids.add(_newType);
        }
        
        if (_arguments != null) {
            kids.addAll(_arguments);
        }
        
        if (_body != null) {
            kids.addAll(_body);
        }
        
        return kids;
    }
    
    void setQualifier(Expression expr) {
        assert(!_readOnly): new UnsupportedOperationException("read-only object");
        _qualifier = expr;
    }
    
    void setType(ClassOrInterfaceType type) {
        assert(!_readOnly): new UnsupportedOperationException("read-only object");
        _newType = type;
    }
    
    /**
     * Requires a non-null list, because addAll on null throws. An empty list still creates the
     * field, and getNumArguments then reports 0 from a non-null list.
     */
    void addArguments(List<Expression> args) {
        assert(!_readOnly): new UnsupportedOperationException("read-only object");
        if (_arguments == null) {
            _arguments = new ArrayList<Expression>(4);
        }

        _arguments.addAll(args);
    }
    
    /**
     * Stores the given list itself, so later changes made by the caller show through
     * getCommaLocation.
     */
    void setCommaLocation(List<IToken> commaLocation) {
        assert(!_readOnly): new UnsupportedOperationException("read-only object");
        _commaLocation = commaLocation;
    }
    
    public void setHasBody(boolean hasBody) {
        _hasBody = hasBody;
    }
    
    void addBodyDeclarations(List<ClassBodyDeclaration> decls) {
        assert(!_readOnly): new UnsupportedOperationException("read-only object");
        if (_body == null) {
            _body = new ArrayList<ClassBodyDeclaration>(decls.size());
        }
        
        _body.addAll(decls);      
    }
      
    void addBodyDeclaration(ClassBodyDeclaration decl) {
        assert(!_readOnly): new UnsupportedOperationException("read-only object");
        if (_body == null) {
            _body = new ArrayList<ClassBodyDeclaration>();
        }
        
        _body.add(decl);
    }
    
    /**
     * Chooses the storage form by size. One type, as in <String>, is kept as the bare Type; two or
     * more, as in <K, V>, keep the caller's list itself without copying. Null or empty input
     * leaves any earlier value unchanged.
     */
    void setTypeArguments(List<Type> typeArgs) {
        assert(!_readOnly): new UnsupportedOperationException("read-only object");
        if (typeArgs == null) {
            return;
        }
         
        switch (typeArgs.size()) {
        case 0:
            return;
        case 1:
            _typeArgs = typeArgs.get(0);
            break;
        default:
           _typeArgs = typeArgs;
           break;
        }
    }
    
    /**
     * The list form is checked for emptiness because setTypeArguments stores the caller's list,
     * which may change afterwards.
     */
    public boolean hasTypeArguments() {
        if (_typeArgs == null) {
            return false;
        }
        else if (_typeArgs instanceof List<?>) {
            return !((List<Type>) _typeArgs).isEmpty();
        }
        else {  // it must be a Type
            return true;
        }
    }
    
    private Expression _qualifier;
    private ClassOrInterfaceType _newType;
    private List<Expression> _arguments;
    private List<IToken> _commaLocation;
    private boolean _hasBody = false;
    private List<ClassBodyDeclaration> _body;

    private Object /*Type | List<Type>*/ _typeArgs = null;
}
