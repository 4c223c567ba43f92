package javelin.java.codegen;
import com.bea.compiler.ILocator;
import com.bea.compiler.IScope;
import com.bea.languages.java.ast.IArrayAccess;
import com.bea.languages.java.ast.ICastExpression;
import com.bea.languages.java.ast.IConstructorInvocation;
import com.bea.languages.java.ast.IExpression;
import com.bea.languages.java.ast.IMethodInvocation;
import com.bea.languages.java.ast.IName;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import javelin.java.IJavaLocator;
import javelin.java.JavaScope;
import javelin.java.JavaSourceFile;
import javelin.java.TypeUtils;
import javelin.java.Utils;
import javelin.java.typesystem.IClass;
import javelin.java.typesystem.IConstant;
import javelin.java.typesystem.IField;
import javelin.java.typesystem.IMethod;
import javelin.java.typesystem.ITypeInfo;
import javelin.java.typesystem.Name;

public class IRTranslator {
    private IRTranslator parent;
    private int nestLevel;
    private IClass theClassType;
    private BeAst.Class theClass;
    private BeAst.LocalVariable thisVariable;
    private BeAst.LocalVariable theContainingInstanceVariable;
    private BeAst.LocalVariable[] enumParams;
    private List instanceInitializers = new ArrayList();
    private boolean inConstructor;
    private LinkedHashMap localVariables;
    private final IJavaLocator _locator;
    private final JavaSourceFile _file;
    public static class CodeGenerationException extends Exception {
        public CodeGenerationException(String msg) { super(msg); }
    }
    private BeAst.Expr resolveNameExpression(IName name)
      throws CodeGenerationException
    {
        ILocator.INameInfo info = _locator.getNameInfo(name);
        IScope.IVariable var = (IScope.IVariable) info.get();
        if (var.isField()) {
            IField f = var.getField();
            // A field with an error type cannot be translated, so the whole translation stops
            // here.
            if (f.getType() == IClass.Types.ERROR)
                throw new CodeGenerationException("field " + f.getID()
                                                  + " is of type <error>.");
            // An unqualified name is a field of this class or of an enclosing one. Static fields
            // need no instance expression.
            if (name.getNext() == null) {
                int op = f.isStatic() ? 86 : 84;
                IClass C = findInnermostEnclosingClassDeclaring(f);
                if (C == null)
                    C = f.getOuterClass();
                BeAst.Expr instanceExpr = f.isStatic() ? null
                    : generateInnermostEnclosingThisReferencing(f);
                return fieldRefExpr(op, C, f, instanceExpr);
            }
            ILocator.INameInfo qInfo = _locator.getNameInfo(name.getNext());
            // qualifier names a class: static field access
            if (qInfo.getType() == 2) {
                IClass C = (IClass) qInfo.get();
                assert(f.isStatic());
                return fieldRefExpr(86, C, f, null);
            }
            // The qualifier is translated recursively, so a.b.c resolves a, then a.b, then reads c
            // from it.
            BeAst.Expr instanceExpr = resolveNameExpression(name.getNext());
            // array "length" pseudo-field
            if (f.getOuterClass().isNoType()) {
                assert(f.getID().equals("length"));
                return new BeAst.UnaryExpr(57,
                                           10,
                                           instanceExpr);
            }
            int op = f.isStatic() ? 86 : 84;
            // The owner used in the field reference is the qualifier variable's static type, not
            // the class declaring the field.
            IScope.IVariable V = (IScope.IVariable) qInfo.get();
            IClass C = (IClass) V.getType();
            return fieldRefExpr(op, C, f, instanceExpr);
        }
        else
            return accessLocalVariable(var.getLocation());
    }
    private IClass findInnermostEnclosingClassDeclaring(IField f) {
        // Walks from the innermost translator outward, so the nearest class declaring a field of
        // that name wins. Returns null when none does, and callers then use the field's own
        // declaring class.
        for (IRTranslator irt = this; irt != null; irt = irt.parent) {
            if (irt.theClassType.getField(f.getID()) != null)
                return irt.theClassType;
        }
        return null;
    }
    private IClass findInnermostEnclosingClassDeclaring(IMethod m) {
        for (IRTranslator irt = this; irt != null; irt = irt.parent) {
            if (irt.theClassType.hasMethod(m))
                return irt.theClassType;
        }
        return null;
    }
    private BeAst.Expr generateInnermostEnclosingThisReferencing(IField f) {
        if (theClassType.getField(f.getID()) != null)
            return new BeAst.LocalRefExpr(2, thisVariable);
        // Inside a constructor, the first hop outward reads the constructor parameter, not the
        // synthetic field. Elsewhere it reads this's own this$ field.
        BeAst.Expr thisExpr = inConstructor
            ? new BeAst.LocalRefExpr(2,
                                     theContainingInstanceVariable)
            : new BeAst.FieldRefExpr(2,
                                     theContainingInstanceField(this),
                                     new BeAst.LocalRefExpr(2,
                                                            thisVariable));
        // Each further level adds one more this$ hop. The walk starts at parent because the first
        // hop is already built. For a field of A used inside A.B.C, the result is this.this$ (to
        // B) followed by B's this$ (to A).
        for (IRTranslator irt = parent; irt.theClassType.getField(f.getID())
                 == null; irt = irt.parent)
        {
            thisExpr = new BeAst.FieldRefExpr(2,
                                              theContainingInstanceField(irt),
                                              thisExpr);
        }
        return thisExpr;
    }
    private BeAst.Expr generateInnermostEnclosingThisReferencing(IMethod m) {
        if (theClassType.hasMethod(m))
            return new BeAst.LocalRefExpr(2, thisVariable);
        BeAst.Expr thisExpr = inConstructor
            ? new BeAst.LocalRefExpr(2,
                                     theContainingInstanceVariable)
            : new BeAst.FieldRefExpr(2,
                                     theContainingInstanceField(this),
                                     new BeAst.LocalRefExpr(2,
                                                            thisVariable));
        for (IRTranslator irt = parent; !irt.theClassType.hasMethod(m);
             irt = irt.parent)
        {
            thisExpr = new BeAst.FieldRefExpr(2,
                                              theContainingInstanceField(irt),
                                              thisExpr);
        }
        return thisExpr;
    }
    private BeAst.Expr translateConstantExpression(IExpression expr) throws CodeGenerationException {
        ITypeInfo type = getType(expr);
        return translateConstant(type, _locator.getConstant(expr));
    }
    private BeAst.Expr translateConstant(ITypeInfo type, IConstant constant) {
        // Primitive constants of types narrower than long become int literals after narrowing to
        // their own width. A char 'A' becomes 65 and true becomes 1. Non-primitive constants must
        // hold a String.
        Object value = constant.getValue();
        if (type.isPrimitive()) switch (type.getTypeCode()) {
            case 0:
                return new BeAst.IntLiteral(((Boolean) value).booleanValue() ? 1 : 0);
            case 2:
                return new BeAst.IntLiteral(((Character) value).charValue());
            case 1:
                return new BeAst.IntLiteral(((Number) value).byteValue());
            case 3:
                return new BeAst.IntLiteral(((Number) value).shortValue());
            case 4:
                return new BeAst.IntLiteral(((Number) value).intValue());
            case 5:
                return new BeAst.LongLiteral(((Number) value).longValue());
            case 6:
                return new BeAst.FloatLiteral(((Number) value).floatValue());
            case 7:
                return new BeAst.DoubleLiteral(((Number) value).doubleValue());
            default: assert(false); return null;
        }
        else
            return new BeAst.StringLiteral((String) value);
    }
    private BeAst.Expr translateMethodInvocation(IMethodInvocation expr)
      throws CodeGenerationException
    {
        IExpression qualifier = expr.getClassExpression();
        IMethod m = getMethodFromName(expr.getMethodName());
        IClass C = m.getOuterClass();
        LinkedList args = translateArgumentList(m, expr.getArguments());
        // clone() on an array
        if (C.isNoType()) {
            assert(m.getID().equals("clone"));
            BeAst.Expr e;
            if (expr.getClassExpression() != null)
                e = new BeAst.InvokeExpr(82,
                                         2,
                                         theClass.constantPool
                                             .addMethodRef("java/lang/Object",
                                                           "clone",
                                                           "()Ljava/lang/Object;"),
                                         translateExpression(expr.getClassExpression()),
                                         args);
            else
                e = new BeAst.InvokeExpr(82,
                                         2,
                                         theClass.constantPool
                                             .addMethodRef("java/lang/Object",
                                                           "clone",
                                                           "()Ljava/lang/Object;"),
                                         resolveNameExpression(expr.getMethodName().getNext()),
                                         args);
            ITypeInfo toType = m.getReturnType();
            if (!toType.getName().equals(Name.OBJECT))
                return checkCast(e, toType);
            else
                return e;
        }
        if (qualifier != null) {
            C = (IClass) getType(qualifier);
            BeAst.Expr i = translateExpression(qualifier);
            assert(m.getReturnType() != IClass.Types.ERROR)
                : "If you see this error, please copy the file a radar defect"
                + " and attach the current state of "
                + _file.getIFile().getDisplayPath()
                + " to file share.Requesting code-gen over error type. Method: "
                + m.toString()
                + "\nAST: " + expr
                + "\nfile: " + _file.getIFile().getDisplayPath();
            return invokeExpr(C, m, i, args);
        } else if (expr.isSuper()) {
            if (expr.getClassName() == null) {
                C = theClassType;
                BeAst.Expr i = m.isStatic() ? null : generateThisReference();
                return invokeSuperExpr(C, m, i, args);
            }
            else {
                C = (IClass) getClassFromName(expr.getClassName());
                BeAst.Expr i = m.isStatic() ? null : generateThisReference(C);
                return invokeSuperExpr(C, m, i, args);
            }
        } else {
            IName name = expr.getMethodName().getNext();
            // An unqualified call goes to the nearest enclosing class that has the method, with
            // that class's instance as receiver.
            if (name == null) {
                C = findInnermostEnclosingClassDeclaring(m);
                if (C == null)
                    C = m.getOuterClass();
                BeAst.Expr i = m.isStatic() ? null
                    : generateInnermostEnclosingThisReferencing(m);
                return invokeExpr(C, m, i, args);
            }
            ILocator.INameInfo info = _locator.getNameInfo(name);
            if (info.getType() == 2) {
                C = (IClass) info.get();
                assert(m.isStatic());
                return invokeExpr(C, m, null, args);
            }
            // Otherwise the qualifier must name a variable. Its static type becomes the owner in
            // the method reference.
            assert(info.getType() == 3);
            IScope.IVariable V = (IScope.IVariable) info.get();
            C = (IClass) V.getType();
            BeAst.Expr i = resolveNameExpression(name);
            return invokeExpr(C, m, i, args);
        }
    }
    private BeAst.Expr invokeExpr(IClass clazz,
                                  IMethod method,
                                  BeAst.Expr instanceExpr,
                                  LinkedList argumentList) {
        int retType = classifyType(method.getReturnType());
        IClass outerType = method.getOuterClass();
        Name pkgName = outerType.getPackageName();
        BeAst.Expr invoke;
        // Interface methods always use an interface method reference owned by the declaring
        // interface.
        if (outerType.isInterface()) {
            referToClass(outerType);
            invoke = new BeAst.InvokeExpr(79,
                                          retType,
                                          theClass.constantPool
                                              .addInterfaceMethodRef(Utils.getName(outerType),
                                                                     method.getID(),
                                                                     makeMethodSignature(method, true)),
                                          instanceExpr,
                                          argumentList);
        } else if (method.isPrivate()
                   && !outerType.equals(theClassType)) {
            // private member of another class: call through a static accessor
            referToClass(outerType);
            // Accessors are static methods, so an instance receiver becomes their first argument.
            if (!method.isStatic())
                argumentList.addFirst(instanceExpr);
            invoke = new BeAst.InvokeExpr(81,
                                          retType,
                                          theClass.constantPool
                                              .addMethodRef(Utils.getName(outerType),
                                                            getAccessorName(clazz,
                                                                            method,
                                                                            0),
                                                            makeAccessorSignature(clazz,
                                                                                  method)),
                                          argumentList);
        } else if (method.isProtected()
                   && !eq(pkgName, theClassType.getPackageName())
                   && !theClassType.isSubclassOf(method.getOuterClass().getName()))
        {
            // inaccessible protected member: call through a static accessor
            clazz = getAccessorClass(method);
            referToClass(clazz);
            if (!method.isStatic())
                argumentList.addFirst(instanceExpr);
            invoke = new BeAst.InvokeExpr(81,
                                          retType,
                                          theClass.constantPool
                                              .addMethodRef(Utils.getName(clazz),
                                                            getAccessorName(clazz,
                                                                            method,
                                                                            0),
                                                            makeAccessorSignature(clazz,
                                                                                  method)),
                                          argumentList);
        } else {
            // An interface or array static type cannot own a class method reference, so the
            // declaring class is used instead.
            if (clazz.isInterface() || clazz.isArray())
                clazz = method.getOuterClass();
            referToClass(clazz);
            invoke = new BeAst.InvokeExpr(method.isStatic() ? 81
                                          : method.isPrivate() ? 80
                                          : 82,
                                          retType,
                                          theClass.constantPool
                                              .addMethodRef(Utils.getName(clazz),
                                                            method.getID(),
                                                            makeMethodSignature(method, true)),
                                          instanceExpr,
                                          argumentList);
        }
        // A generic method's bytecode returns its declared erased type. The result is cast to the
        // instantiated type unless that is already a supertype.
        if (method.isParameterizedMethod() && method.getReturnType().isReferenceType()) {
            IMethod decl = ((IMethod.IParamMethod) method).getDeclaredMethod();
            ITypeInfo toType = method.getReturnType();
            ITypeInfo fromType = decl.getReturnType();
            return checkCast(invoke,
                             (IClass) fromType,
                             (IClass) toType);
        }
        else
            return invoke;
    }
    private BeAst.Expr invokeSuperExpr(IClass clazz,
                                       IMethod method,
                                       BeAst.Expr instanceExpr,
                                       LinkedList argumentList) {
        int retType = classifyType(method.getReturnType());
        // A plain super call and a static call are emitted directly against the superclass of
        // clazz.
        if (clazz.equals(theClassType) || method.isStatic()) {
            referToClass(clazz.getSuperclass());
            return new BeAst.InvokeExpr(method.isStatic() ? 81
                                        : 80,
                                        retType,
                                        theClass.constantPool
                                            .addMethodRef(Utils.getName(clazz
                                                                            .getSuperclass()),
                                                          method.getID(),
                                                          makeMethodSignature(method, true)),
                                        instanceExpr,
                                        argumentList);
        }
        else {
            // Outer.super.m(): call through a superclass member accessor
            referToClass(clazz);
            // The accessor is recorded so that the outer class generates it. The receiver becomes
            // its first argument.
            noteRequiredSuperclassMemberAccessor(clazz, method);
            argumentList.addFirst(instanceExpr);
            return new BeAst.InvokeExpr(81,
                                        retType,
                                        theClass.constantPool
                                            .addMethodRef(Utils.getName(clazz),
                                                          getAccessorName(clazz,
                                                                          method,
                                                                          1),
                                                          makeAccessorSignature(clazz,
                                                                                method)),
                                        argumentList);
        }
    }
    private BeAst.Expr translateConstructorInvocation(IConstructorInvocation expr)
      throws CodeGenerationException
    {
        IMethod constructor = getConstructor(expr);
        IClass clazz = constructor.getOuterClass();
        referToClass(clazz);
        // Arguments go in a fixed order: outer instance (or enum name and ordinal), then the
        // declared arguments, then the free variables. The order must match the constructor's
        // parameter slots.
        LinkedList argumentList = new LinkedList();
        if (clazz.isInnerClass()) {
            // this(...) within an inner class forwards its own outer-instance parameter unchanged.
            if (clazz.equals(theClassType))
                argumentList.add(new BeAst.LocalRefExpr(2,
                                                        theContainingInstanceVariable));
            else if (expr.getClassExpression() != null)
                argumentList.add(nullCheck(translateExpression(expr.getClassExpression())));
            else
                argumentList.add(generateThisReference(clazz.getOuterClass()));
        }
        else if (clazz.isEnum()) {
            // Enum constructors forward the name and ordinal they received to the chained
            // constructor.
            argumentList.add(new BeAst.LocalRefExpr(2, enumParams[0]));
            argumentList.add(new BeAst.LocalRefExpr(10, enumParams[1]));
        }
        translateArgumentList(constructor, expr.getArguments(), argumentList);
        passFreeVariables(clazz, argumentList);
        // The receiver is this, so this chains to this(...) or super(...) rather than creating a
        // new object.
        return invokeConstructor(80,
                                 1,
                                 clazz,
                                 constructor,
                                 generateThisReference(), 
                                 argumentList);
    }
    private void translateArgumentList(IMethod method,
                                       List actualArgs,
                                       List resultList)
      throws CodeGenerationException
    {
        List fParams = method.getParameterTypes();
        // The call counts as variable-arity whenever the argument count differs from the parameter
        // count. For f(int, String...) called with three arguments, n becomes 1: the int is passed
        // directly and the other two are packed into one array. Called with only the int, n is
        // also 1 and the array is empty.
        boolean isVarArgs = method.isVarArgs()
            && actualArgs.size() != fParams.size();
        int n = fParams.size() - (isVarArgs ? 1 : 0);
        // A method with no parameters adds nothing to resultList, whatever actualArgs holds.
        if (!fParams.isEmpty()) {
            for (int i = 0; i < n; ++i) {
                ITypeInfo formalType = (ITypeInfo) fParams.get(i);
                IExpression arg = (IExpression) actualArgs.get(i);
                ITypeInfo argType = getType(arg);
                // a single trailing argument that is not the array type itself gets wrapped
                if (i == n-1 && method.isVarArgs() && !isVarArgs) {
                    if (!TypeUtils.isSubtypeOf(JavaScope.resolveToPhase(argType,2),
                                               JavaScope.resolveToPhase(formalType,2)))
                    {
                        isVarArgs = true;
                        --n;
                        break;
                    }
                }
                BeAst.Expr argExpr = translateExpression(arg);
                argExpr = typeConvert(argExpr, argType, formalType);
                resultList.add(argExpr);
            }
            // Packed arguments are converted to the array's element type, not the array type.
            // Their order follows the call.
            if (isVarArgs) {
                IClass arrayType = (IClass) fParams.get(n);
                assert(arrayType.isArray());
                ITypeInfo formalType = arrayType.getElementType();
                LinkedList<BeAst.Expr> varargs = new LinkedList<BeAst.Expr>();
                int size = actualArgs.size();
                for (int i = n; i < size; ++i) {
                    IExpression arg = (IExpression) actualArgs.get(i);
                    ITypeInfo argType = getType(arg);
                    BeAst.Expr argExpr = translateExpression(arg);
                    argExpr = typeConvert(argExpr, argType, formalType);
                    varargs.add(argExpr);
                }
                BeAst.Expr lastArg = createArrayInitializer(formalType, varargs);
                resultList.add(lastArg);
            }
        }
    }
    private int dims(ITypeInfo t) {
        int dims = 0;
        while (t.isArray()) {
            t = ((IClass)t).getElementType();
            ++ dims;
        }
        return dims;
    }
    private LinkedList translateArgumentList(IMethod method, List args)
      throws CodeGenerationException
    {
        LinkedList argList = new LinkedList();
        translateArgumentList(method, args, argList);
        return argList;
    }
    private BeAst.Expr translateArrayAccess(IArrayAccess expr)
      throws CodeGenerationException
    {
        IExpression array = expr.getArrayExpression();
        BeAst.Expr arrayExpr = translateExpression(array);
        int Telement = classifyType(getType(expr));
        IExpression index = expr.getSubscriptExpression();
        ITypeInfo indexType = getType(index);
        // The index is converted to int, so byte, short or char subscripts are widened first.
        BeAst.Expr indexExpr = typeConvert(translateExpression(index), indexType, IClass.Types.INT);
        arrayExpr = new BeAst.ArrayRefExpr(Telement, arrayExpr, indexExpr);
        return arrayExpr;
    }
    private BeAst.Expr translateCastExpression(ICastExpression expr)
      throws CodeGenerationException
    {
        BeAst.Expr subExpr = translateExpression(expr.getExpression());
        IClass fromType = (IClass)getType(expr.getExpression());        
        IClass toType = (IClass) getType(expr);   
        // A cast of the null literal needs no instruction, and the expression is returned
        // unchanged.
        if (fromType.isNullType()) {
            return subExpr;
        }
        if (fromType.isPrimitive() || toType.isPrimitive()) {
            return typeConvert(subExpr, fromType, toType);
        } 
        else
            return checkCast(subExpr, fromType, toType);
    }
    private BeAst.Expr checkCast(BeAst.Expr expr, IClass fromType, IClass toType) {
        // Both types are erased first, so casts differing only in type arguments compare equal.
        fromType = TypeUtils.erasure(JavaScope.resolveToPhase(fromType,2));
        toType = TypeUtils.erasure(JavaScope.resolveToPhase(toType,2));
        if (expr.isLiteral())
            return expr;
        // Widening reference casts and literals produce no check instruction.
        if (toType.isInterface() && fromType.isImplementorOf(toType.getName()))
            return expr;
        if (toType.isClass() && fromType.isSubclassOf(toType.getName()))
            return expr;
        return checkCast(expr, toType);
    }
    private BeAst.Expr checkCast(BeAst.Expr expr, ITypeInfo toType) {
        referToClass(toType);
        // Class constants for arrays use the full descriptor, such as "[Ljava/lang/String;". Other
        // classes use the internal name.
        String toTypeName = toType.isArray() ? Utils.makeSignature(toType)
            : Utils.getName(toType);         
        BeAst.Constant classRef = theClass.constantPool
          .addClass(toTypeName);
        return new BeAst.UnaryTypeExpr(95, classRef, expr);
    }
    BeAst.Expr generateThisReference() {
        return new BeAst.LocalRefExpr(2, thisVariable);
    }
    BeAst.Expr generateThisReference(IClass classType) {
        // For a top-level class, or when the current class is, extends or implements classType,
        // this itself is the instance.
        if (!theClassType.isInnerClass())
            return new BeAst.LocalRefExpr(2, thisVariable);
        if (typeContains(theClassType, classType))
            return new BeAst.LocalRefExpr(2, thisVariable);
        if (inConstructor) {
            BeAst.Expr thisExpr = new BeAst.LocalRefExpr(2, theContainingInstanceVariable);
            // In a constructor the walk starts from the outer-instance parameter and hops from
            // parent outward. Otherwise it starts from this and hops from this translator outward.
            for (IRTranslator irt = parent; !typeContains(irt.theClassType, classType); irt = irt.parent) {
                thisExpr = new BeAst.FieldRefExpr(2,
                                                  theContainingInstanceField(irt),
                                                  thisExpr);
            }
            return thisExpr;
        }
        else {
            BeAst.Expr thisExpr = new BeAst.LocalRefExpr(2, thisVariable);
            for (IRTranslator irt = this; !typeContains(irt.theClassType, classType); irt = irt.parent) {
                thisExpr = new BeAst.FieldRefExpr(2,
                                                  theContainingInstanceField(irt),
                                                  thisExpr);
            }
            return thisExpr;
        }
    }
    /**
     * True when a is b, a subclass of b, or an implementor of b. A subclass instance can therefore
     * stand for the enclosing instance.
     */
    private boolean typeContains(IClass a, IClass b) {
        if (a.equals(b))
            return true;
        if (a.isSubclassOf(b.getName()))
            return true;
        if (a.isImplementorOf(b.getName()))
            return true;
        return false;
    }
    private void generateContainingInstanceField() {
        // The name this$ plus the parent's nestLevel must match the name built in
        // theContainingInstanceField. For a parent at level 0 this is this$0.
        String fieldName = "this$" + parent.nestLevel;
        String fieldType = Utils.makeSignature(theClassType.getOuterClass());
        BeAst.Field theField = new BeAst.Field(theClass,
                                               fieldName,
                                               fieldType);
        theField.setAccessFlags(16);
        theField.markSynthetic();
        theClass.addField(theField);
    }
    private BeAst.Constant theContainingInstanceField(IRTranslator irt) {
        // The reference is owned by irt's class and typed as its outer class. So one chain hop
        // reads the outer instance stored in that class.
        String className = Utils.getName(irt.theClassType);
        String fieldName = "this$" + irt.parent.nestLevel;
        String fieldType = Utils.makeSignature(irt.theClassType.getOuterClass());
        return theClass.constantPool.addFieldRef(className,
                                                 fieldName,
                                                 fieldType);
    }
    private void initializeContainingInstanceField(BeAst.Block block,
                                                   BeAst.LocalVariable variable) {
        // Stores the outer-instance parameter into this's synthetic this$ field.
        block.addStmt(new BeAst.ExprStmt(new BeAst.BinaryExpr(39,
                                                              2,
                                                              new BeAst.FieldRefExpr(2,
                                                                                     theContainingInstanceField(this),
                                                                                     generateThisReference()),
                                                              new BeAst.LocalRefExpr(2,
                                                                                     variable))));
    }
    private void generateDefaultConstructor(IMethod constructor)
      throws CodeGenerationException
    {
        // inConstructor makes outer-instance references read the constructor parameter instead of
        // this's field. It is reset at the end so that later methods see the normal state.
        inConstructor = true;
        BeAst.Method theMethod = new BeAst.Method(theClass, "<init>", makeConstructorSignature(constructor));
        theMethod.setAccessFlags(getAccessFlags(constructor));
        theClass.addMethod(theMethod);
        localVariables = new LinkedHashMap(100);
        BeAst.Block blockStmt = new BeAst.Block();
        // Slot 0 is this. An enum then takes name at 1 and ordinal at 2. An inner class takes its
        // outer instance at 1. Free-variable parameters start at the next free slot.
        int paramSlot = 0;
        thisVariable = new BeAst.LocalVariable("this",
                                               Utils.makeSignature(theClassType),
                                               1,
                                               paramSlot);
        ++paramSlot;
        blockStmt.addStmt(new BeAst.LocalVarDeclStmt(thisVariable));
        BeAst.LocalVariable[] enumParams = null;
        if (theClassType.isEnum()) {
            enumParams = new BeAst.LocalVariable[2];
            enumParams[0] = new BeAst.LocalVariable("name",
                                                    "Ljava/lang/String;",
                                                    1,
                                                    paramSlot++);
            enumParams[1] = new BeAst.LocalVariable("ordinal",
                                                    "I",
                                                    1,
                                                    paramSlot++);
            blockStmt.addStmt(new BeAst.LocalVarDeclStmt(enumParams[0]));
            blockStmt.addStmt(new BeAst.LocalVarDeclStmt(enumParams[1]));
        }
        else if (theClassType.isInnerClass()) {
            theContainingInstanceVariable = new BeAst.LocalVariable("this$" + parent.nestLevel,
                                                                    Utils.makeSignature(theClassType.getOuterClass()),
                                                                    1,
                                                                    paramSlot);
            ++paramSlot;
            blockStmt.addStmt(new BeAst.LocalVarDeclStmt(theContainingInstanceVariable));
        }
        setupFreeVariableParameters(paramSlot, blockStmt);
        // The outer-instance field is assigned before the superclass constructor call. So it is
        // already set if the superclass constructor reaches code of this class.
        if (theClassType.isInnerClass())
            initializeContainingInstanceField(blockStmt, theContainingInstanceVariable);
        if (theClassType.getSuperclass() != null)
            blockStmt.addStmt(generateSuperclassConstructorCall(theClassType.getSuperclass(),
                                                                enumParams));
        // Free-variable bindings and instance initializers run only after the superclass
        // constructor call, matching Java's initialization order.
        initFreeVariableBindings(blockStmt);
        translateInitializers(instanceInitializers, blockStmt);
        blockStmt.addStmt(new BeAst.ReturnStmt());
        theMethod.setTree(blockStmt);
        // The tree is needed only to produce bytecode, so it is dropped once the code is set. The
        // per-method state is then cleared.
        theMethod.setCode(new BytecodeGenerator().generateBytecodesForMethod(theMethod));
        theMethod.setTree(null);
        thisVariable = null;
        localVariables = null;
        inConstructor = false;
    }
}
