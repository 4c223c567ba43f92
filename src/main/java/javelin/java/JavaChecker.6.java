package javelin.java;
import com.bea.compiler.IAstNode;
import com.bea.compiler.ILocator;
import com.bea.compiler.IScope;
import com.bea.compiler.IToken;
import com.bea.languages.java.ast.IConstructorInvocation;
import com.bea.languages.java.ast.IExpression;
import com.bea.languages.java.ast.IFieldAccess;
import com.bea.languages.java.ast.IMethodInvocation;
import com.bea.languages.java.ast.IName;
import com.bea.languages.java.ast.INameExpression;
import com.bea.languages.java.ast.IThisExpression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javelin.java.ast.ConstructorInvocation;
import javelin.java.ast.FieldAccess;
import javelin.java.ast.MethodInvocation;
import javelin.java.ast.NameNode;
import javelin.java.typesystem.IClass;
import javelin.java.typesystem.IField;
import javelin.java.typesystem.IMethod;
import javelin.java.typesystem.ITypeInfo;
import javelin.java.typesystem.IWildcardType;
import javelin.java.typesystem.Name;
import javelin.java.typesystem.WildcardType;

public class JavaChecker {

    private JavaLocator _locator;
    private JavaScope _scope;

    private interface IApplicable {
        /**
         * @param meth
         *           the method or constructor to test
         * @return whether the callable is applicable from the current class
         */
        public boolean isApplicable(IMethod meth);

        public String describe(String args);
    }



    /**
     * Long is rejected even though it converts to an integral type. The type is matched both by
     * identity and by name, and the error type is skipped so an earlier error is not reported
     * twice.
     */
    private void checkArrayDimension(IExpression expr) {
        IClass exprType = resolveSuperTypes((ITypeInfo) _locator.getDeclaredEntity(expr));

        if (exprType != null && exprType != IClass.Types.ERROR) {
            if (!TypeUtils.isConvertibleToIntegralType(exprType) || //
                    exprType == IClass.Types.LONG || exprType.getName().equals(javelin.java.typesystem.Name.LONG)) {
                _locator.addDiagnostic(expr, "java.array.bad-dimension");
            }
        }
    }

    /**
     * Resolves the field named by a field access and records it as the declared type of the
     * expression. When the field cannot be resolved, the declared type is set to ERROR instead.
     */
    private void checkFieldAccess(IFieldAccess expr, int ref, StatementInfo si) {
        IClass type;

        if (expr.isSuper()) {
            type = getInstanceType(expr.getClassName(), true, expr);

            if (type != null) {
                _locator.setNameInfo(((FieldAccess) expr).getSuperNode(), JavaScope.toNameInfo(2, type));
            }
        }
        else {
            IExpression classExpr = expr.getClassExpression();
            // The qualifier is checked with ref 1 so that its declared type is set before it is
            // read below.
            checkExpression(classExpr, 1, si);

            type = JavaScope.resolveToPhase((ITypeInfo) _locator.getDeclaredEntity(classExpr), 5);

            if (type.isPrimitive()) {
                // The check goes on after this diagnostic, so the field lookup below still runs.
                _locator.addDiagnostic(expr, "java.expression.not-reference-type");
            }
        }

        // A null type records ERROR without a diagnostic, because getInstanceType is expected to
        // have reported the problem already.
        if (type == null || !type.isAccessibleFrom(getEnclosingClass())) {
            if (type != null) {
                _locator.addDiagnostic(expr, "java.type.inaccessible", type.getDisplayName());
            }
            _locator.setDeclaredEntity((IAstNode) expr, (ITypeInfo) IClass.Types.ERROR);
        }
        else if (expr.getFieldNameNode() == null) {
            // No field name means the parse was incomplete. Only ERROR is recorded, with no
            // diagnostic.
            _locator.setDeclaredEntity((IAstNode) expr, (ITypeInfo) IClass.Types.ERROR);
        }
        else {
            IField field = type.getField(expr.getFieldName());
            field = _scope.resolveConstant(field, expr.getFieldNameNode());
            // Error types report nothing, so an earlier error does not cascade.
            if (field == null && !type.isErrorType()) {
                _locator.addDiagnostic(expr, "java.type.field.not-exists", type.getDisplayName());
            }

            boolean allowProtected = true;
            if (field != null) {
                // Protected access depends on the qualifier type only for instance fields reached
                // through an expression. Static fields and super access keep it allowed.
                if (!expr.isSuper() && !field.isStatic()) {
                    allowProtected = isProtectedAccessible(type);
                }
            }

            field = _scope.checkField(field, false, true, allowProtected, 3, true, expr.getFieldNameNode());
            if (field != null) {
                checkExternalUse(field);
                IScope.IVariable var = new JavaScope.Variable(field);
                _locator.setNameInfo((NameNode) expr.getFieldNameNode(), JavaScope.toNameInfo(3, var));
            }

            ITypeInfo fieldType = field == null ? IClass.Types.ERROR : field.getType();
            // Capture conversion is applied only when ref is nonzero.
            if (ref != 0) {
                fieldType = ConversionUtils.capture(fieldType);
            }

            _locator.setDeclaredEntity(expr, fieldType);
            // Deprecation is checked after the declared type is set, and only for a resolved
            // field.
            if (field != null) {
                IToken fieldNameToken = expr.getFieldNameNode().getLastToken();
                checkFieldAccessDeprecation(field, fieldNameToken);
            }
        }
    }

    private void checkVariablesInFieldAccess(IFieldAccess expr, int ref, StatementInfo si) {
        if (!expr.isSuper()) {
            IExpression classExpr = expr.getClassExpression();
            checkVariablesInExpression(classExpr, 1, si);
        }
    }

    private void checkAssignment(IExpression expr, StatementInfo si) {
        checkAssignment(expr, si, false);
    }

    /**
     * Checks only the variable write references of an assignment target.
     * 
     * @param expr
     * @param si
     */
    private void checkVariablesInAssignment(IExpression expr, StatementInfo si) {
        checkAssignment(expr, si, true);
    }

    /**
     * With varOnly, only writes through a plain this or a bare name are checked. Writes to fields
     * of other objects are skipped.
     */
    private void checkAssignment(IExpression expr, StatementInfo si, boolean varOnly) {
        if (expr == null) {
            return;
        }

        switch (expr.getNodeType()) {
        case 49: {
            IFieldAccess access = (IFieldAccess) expr;
            ILocator.INameInfo nameInfo = _locator.getNameInfo(access.getFieldNameNode());

            // Only names bound to a variable (name info type 3) are write targets. Unresolved or
            // non-variable targets are ignored.
            if (nameInfo != null && nameInfo.getType() == 3) {
                IScope.IVariable var = (IScope.IVariable) nameInfo.get();

                // A write through an unqualified this counts as a write to the variable itself,
                // for assignment tracking. Any other qualifier is a plain field write.
                if (!access.isSuper() && isSimpleThis(access.getClassExpression())) {
                    checkVariableWriteReference(var, si, access.getFieldNameNode());
                }
                else if (!varOnly) {
                    IField field = var.getField();
                    checkFieldWriteReference(field, access.getFieldNameNode());
                }
            }
            break;
        }
        case 58: {
            INameExpression nameExpr = (INameExpression) expr;
            if (_locator.getNameInfo(nameExpr.getName()) != null) {
                // skip names that were not resolved
                checkVariableWriteReferencesInName(nameExpr.getName(), si);
            }
            break;
        }
        default:
            break;
        }
    }

    private boolean isSimpleThis(IExpression expr) {
        // Only this expressions (node type 45) qualify. Outer.this has a class name and is
        // rejected.
        if (expr.getNodeType() != 45) {
            return false;
        }
        IThisExpression thisExpr = (IThisExpression) expr;
        // no classname
        return thisExpr.getClassName() == null;
    }

    /**
     * Resolves the target of a method call and records its return type as the declared type of the
     * call. Arguments are checked even when the receiver failed, so every argument gets a declared
     * type.
     */
    private void checkMethodInvocation(IMethodInvocation expr, StatementInfo si, IClass assignmentContext) {
        if (expr.getMethodName() == null) {
            _locator.setDeclaredEntity(expr, IClass.Types.ERROR);
            return;
        }

        List<IClass> methodClasses = null;
        IClass scopeClass = getEnclosingClass();

        if (expr.isSuper()) {
            // Interfaces and Object have no superclass method to call through super.
            if (scopeClass.isInterface() || scopeClass.getName() == Name.OBJECT) {
                _locator.addDiagnostic(expr, "java.method-call.no-super");
                _locator.setDeclaredEntity((IAstNode) expr, (ITypeInfo) IClass.Types.ERROR);
                return;
            }
            ILocator.INameInfo nameInfo = JavaScope.toNameInfo(2, scopeClass.getSuperclass());
            _locator.setNameInfo((NameNode) ((MethodInvocation) expr).getSuperNode(), nameInfo);
            IClass methodClass = getInstanceType(expr.getClassName(), true, expr);
            if (methodClass != null) {
                methodClasses = Collections.singletonList(methodClass);
            }
        }
        else {

            if (expr.getClassExpression() != null) {
                IExpression classExpr = expr.getClassExpression();
                checkExpression(classExpr, si);

                IClass classExprType = resolveSuperTypes((ITypeInfo) _locator.getDeclaredEntity(classExpr));
                if (classExprType.isPrimitive()) {
                    // The error type is already reported, so only the ERROR result is recorded for
                    // it.
                    if (classExprType != IClass.Types.ERROR) {
                        _locator.addDiagnostic(expr, "java.method-call.non-reference");
                    }
                    _locator.setDeclaredEntity((IAstNode) expr, (ITypeInfo) IClass.Types.ERROR);
                    return;
                }

                IClass methodClass = classExprType;
                methodClass = JavaScope.resolveToPhase(methodClass, 5);
                if (methodClass != null) {
                    methodClasses = Collections.singletonList(methodClass);
                }
            }
            else {
                // Candidate classes are resolved to phase 5 in place, so the list returned here
                // must be mutable.
                methodClasses = _scope.resolveMethod((NameNode) expr.getMethodName(), getStaticness());
                int size = methodClasses == null ? 0 : methodClasses.size();
                for (int i = 0; i < size; i++) {
                    IClass t = methodClasses.get(i);
                    methodClasses.set(i, JavaScope.resolveToPhase(t, 5));
                }

                if (methodClasses != null) {
                    checkVariableReadReferencesInName(expr.getMethodName(), false, si);
                }
                checkExternalUse(expr.getMethodName().getNext());
            }
        }

        String name = expr.getMethodName().getID();
        List args = expr.getArguments();
        int argLen = args.size();

        List argTypes = new ArrayList(argLen);
        for (int i = 0; i < argLen; i++) {
            IExpression argExpr = (IExpression) args.get(i);
            checkExpression(argExpr, si);
            ITypeInfo argType = (ITypeInfo) _locator.getDeclaredEntity(argExpr);
            assert argType != null : "Null expr type from node type: " + argExpr.getNodeType() + "\n AST Node: " + expr.toString()
                    + "\n arg index: " + i;
            argTypes.add(argType);

            // One erroneous argument drops all candidates. The call then becomes ERROR with no
            // overload diagnostic.
            if (argType == IClass.Types.ERROR) {
                methodClasses = null;
            }
        }

        if (methodClasses == null) {
            _locator.setDeclaredEntity((IAstNode) expr, (ITypeInfo) IClass.Types.ERROR);
            return;
        }

        boolean allowProtected = true;

        if (!expr.isSuper()) {
            if (expr.getClassExpression() != null) {
                // For a qualified call there is exactly one candidate class, the type of the
                // qualifier.
                IClass methodClass = methodClasses.get(0);
                allowProtected = isProtectedAccessible(methodClass);
            }
            else {
                IName qualifier = expr.getMethodName().getNext();
                ILocator.INameInfo qNameInfo = _locator.getNameInfo(qualifier);

                if (qNameInfo != null && qNameInfo.getType() == 3) {
                    IScope.IVariable var = (IScope.IVariable) qNameInfo.get();
                    ITypeInfo varClass = var.getType();
                    // A variable qualifier decides protected access by its own declared type.
                    varClass = JavaScope.resolveToPhase(varClass, 1);
                    allowProtected = isProtectedAccessible((IClass) varClass);
                }
            }
        }

        List methods = new ArrayList();

        // Every candidate class contributes its methods with this name and arity. Overload choice
        // happens in findMatchingCallable.
        for (int i = 0; i < methodClasses.size(); i++) {
            IClass methodClass = methodClasses.get(i);

            methodClass = JavaScope.resolveToPhase(methodClass, 5);

            methods.addAll(methodClass.getMethods(name, argLen, false));
        }

        IMethod method = findMatchingCallable(methodClasses, methods, argTypes, expr.getTypeArguments(), new ApplicableMethod(
                allowProtected, name, getEnclosingClass()), true, expr, assignmentContext);

        // check for super usage
        if (method != null) {
            if (expr.isSuper()) {
                if (method.isAbstract()) {
                    _locator.addDiagnostic(expr, "java.method-call.super.abstract");
                }
            }
            else {
                // An instance method cannot be called through a type-name qualifier (name info
                // type 2). Without a qualifier, the current static context must allow it.
                if (expr.getClassExpression() == null && !method.isStatic()) {
                    IName n = expr.getMethodName();
                    IName next = n.getNext();
                    ILocator.INameInfo ni = _locator.getNameInfo(next);
                    if (next != null) {
                        // a non-static method cannot be called on a type name
                        if (ni.getType() == 2) {
                            _locator.addDiagnostic(expr, "java.resolve.method.not-static");
                        }
                    } else if (!_scope.isNonStaticAccessible(method, getStaticness())) {
                        _locator.addDiagnostic(expr, "java.resolve.method.not-static");
                    }
                }
            }

        }

        ITypeInfo returnType;

        if (method != null) {
            checkExternalUse(method, null);
            // getClass() on a single receiver type returns Class<? extends |T|>, using the erasure
            // of the receiver, then captured. For a receiver of type List<String> this gives
            // Class<? extends List>.
            if (methodClasses.size() == 1 && argLen == 0 && name.equals("getClass")) {
                IClass c = resolveSuperTypes(_scope.resolveTypeDeclaration(NameNode.CLASS, getStaticness(), 128));
                IClass arg = new WildcardType(IWildcardType.BoundKind.EXTENDS, TypeUtils.erasure(methodClasses.get(0)));
                returnType = ConversionUtils.capture(c.reify(false, arg));
            }
            else {
                returnType = ConversionUtils.capture(resolveSuperTypes(method.getReturnType()));
            }

            ILocator.INameInfo methodInfo = JavaScope.toNameInfo(5, method);
            _locator.setNameInfo((NameNode) expr.getMethodName(), methodInfo);
        }
        else {
            // No match is found, so the name records the candidate classes (info type 4) instead
            // of a method.
            ILocator.INameInfo methodInfo = JavaScope.toNameInfo(4, methodClasses);
            _locator.setNameInfo((NameNode) expr.getMethodName(), methodInfo);
            returnType = IClass.Types.ERROR;
        }

        _locator.setDeclaredEntity(expr, returnType);

        if (method != null) {
            IToken methodName = expr.getMethodName().getLastToken();
            IName next = expr.getMethodName().getNext();
            ILocator.INameInfo ni = _locator.getNameInfo(next);
            // A type-name qualifier is checked for deprecation as well as the method.
            if (ni != null && ni.getType() == 2) {
                checkTypeRefDeprecation((ITypeInfo) ni.get(), next.getLastToken());
            }
            checkMethodInvocationDeprecation(method, methodName);
        }
    }

    private void checkVariablesInMethodInvocation(IMethodInvocation expr, StatementInfo si) {
        if (!expr.isSuper()) {
            if (expr.getClassExpression() != null) {
                checkVariablesInExpression(expr.getClassExpression(), si);
            }
            else {
                ILocator.INameInfo nameInfo = _locator.getNameInfo(expr.getMethodName());
                // Unresolved calls stop here, so their arguments are not checked for variable use
                // either.
                if (nameInfo == null) {
                    return;
                }
                if (nameInfo.getType() == 5) {
                    checkVariableReadReferencesInName(expr.getMethodName(), false, si);
                }
            }
        }
        List args = expr.getArguments();
        int size = args.size();
        for (int i = 0; i < size; i++) {
            IExpression arg = ((IExpression) args.get(i));
            checkVariablesInExpression(arg, si);
        }
    }

    /**
     * Marks the fields referenced along a qualified name as accessed.
     * 
     * @param name
     */
    private void checkExternalUse(IName name) {
        // Walks the qualifier chain outward and stops at the first link that is not a resolved
        // variable.
        for (; name != null; name = name.getNext()) {
            ILocator.INameInfo info = _locator.getNameInfo(name);
            if (info == null || info.getType() != 3) {
                break;
            }
            IScope.IVariable var = (IScope.IVariable) info.get();
            if (var == null) {
                break;
            }
            if (var.isField()) {
                checkExternalUse(var.getField());
            }
        }
    }

    /**
     * Marks a method as accessed when it belongs to another type declared in the same file as the enclosing class.
     * 
     * @param method
     */
    private void checkExternalUse(IMethod method, IClass enclosingClass) {
        ITypeInfo outerType = method.getOuterType();
        if (enclosingClass == null) {
            enclosingClass = getEnclosingClass();
        }
        // Only members of another type declared in the same file as the enclosing class are
        // marked. Members of the enclosing class itself and members with no outer type are
        // skipped.
        if (outerType.isNoType() || outerType.equals(enclosingClass) || !outerType.getDeclaringFile().equals(enclosingClass.getDeclaringFile())) {
            return;
        }
        _locator.markAsAccessed(method);
    }

    private void checkExternalUse(IField field) {
        ITypeInfo outerType = field.getOuterType();
        IClass enclosingClass = getEnclosingClass();
        if (enclosingClass == null) {
            return;
        }
        if (outerType.isNoType() || outerType.equals(enclosingClass) || !outerType.getDeclaringFile().equals(enclosingClass.getDeclaringFile())) {
            return;
        }
        _locator.markAsAccessed(field);
    }

    /**
     * Checks a this(...) or super(...) call. The flag for being inside a constructor invocation
     * stays set while the qualifier and arguments are checked.
     */
    private void checkConstructorInvocation(IConstructorInvocation expr, StatementInfo si) {
        ITypeInfo retType = IClass.Types.VOID;

        _scope.setInsideCtrInvoc(true);
        boolean errors = false;

        IClass enclosingClass = getEnclosingClass();
        IClass locType;

        if (expr.isSuper()) {
            // Enum constructors cannot call super(...) explicitly. The call is still resolved
            // after the diagnostic.
            if (enclosingClass.isEnum()) {
                _locator.addDiagnostic(expr, "java.enum.super-constructor-call");
            }
            locType = JavaScope.resolveToPhase(enclosingClass.getSuperclass(), 5);
        }
        else {
            locType = enclosingClass;
        }

        IClass qualType = null;
        if (expr.isSuper() && expr.getClassExpression() != null) {
            checkExpression(expr.getClassExpression(), si);
            ITypeInfo classExprType = (ITypeInfo) _locator.getDeclaredEntity(expr.getClassExpression());
            qualType = JavaScope.resolveToPhase(classExprType, 5);
            if (classExprType.isErrorType()) {
                errors = true;
            }
        }

        // make sure we have assigned blank finals
        if (!expr.isSuper()) {
            assignBlankFinals(getBodyDeclarations(), si);
        }

        List args = expr.getArguments();
        int argLen = args.size();
        List argTypes = new ArrayList(argLen);
        for (int i = 0; i < argLen; i++) {
            IExpression argExpr = (IExpression) args.get(i);
            checkExpression(argExpr, si);
            ITypeInfo argType = (ITypeInfo) _locator.getDeclaredEntity(argExpr);

            assert argType != null;
            argTypes.add(argType);

            if (argType == IClass.Types.ERROR) {
                errors = true;
            }
        }

        // The constructor, the declared type and the name info are recorded only when the
        // qualifier and all arguments are free of errors.
        if (!errors) {
            IMethod constr = checkConstructorInvocation(expr.isSuper(), qualType, locType, argTypes, expr.getTypeArguments(), expr, false);
            _locator.setDeclaredEntity(expr, retType);

            ILocator.INameInfo nameInfo = JavaScope.toNameInfo(5, constr);
            NameNode superOrThisNode;
            if (expr.isSuper()) {
                superOrThisNode = ((ConstructorInvocation) expr).getSuperNode();
            }
            else {
                superOrThisNode = ((ConstructorInvocation) expr).getThisNode();
            }
            _locator.setNameInfo(superOrThisNode, nameInfo);
        }

        _scope.setInsideCtrInvoc(false);
    }

    /**
     * Finds and checks the constructor invoked with the given argument types.
     * 
     * @param checkQualifier
     * @param qualType
     * @param locType
     * @param argTypes
     * @param typeArgs
     * @param node
     * @param defaultConstructor
     * @return the matching constructor, or null
     */
    private IMethod checkConstructorInvocation(boolean checkQualifier, IClass qualType, IClass locType, List argTypes, List typeArgs, IAstNode node,
            boolean defaultConstructor) {
        if (locType == null || locType.isErrorType()) {
            return null;
        }
        
        _scope.setInsideCtrInvoc(true);
        
        // The qualifier is checked only when the caller asks for it. checkConstructorInvocation
        // passes true only for super(...) calls.
        if (checkQualifier) {
            checkEnclosingInstance(qualType, locType, node);
        }
        // Constructors are always matched with protected access allowed.
        IMethod constructor = findMatchingCallable(locType, locType.getConstructors(), argTypes, typeArgs, new Applicable(true,
                getEnclosingClass()), false, node, null);

        if (constructor != null) {
            checkExternalUse(constructor, null);
        }

        // Implicit default constructor calls are resolved without a deprecation diagnostic.
        if (constructor != null && !defaultConstructor) {
            checkConstructorDeprecation(constructor, node);
        }
        
        _scope.setInsideCtrInvoc(false);
        
        return constructor;
    }


    /**
     * Checks that an inner class being constructed has a usable enclosing instance, whether it is
     * given by a qualifier or found in the enclosing classes.
     */
    private void checkEnclosingInstance(IClass qualType, IClass locType, IAstNode node) {
        if (!locType.isInnerClass()) {
            if (qualType != null) {
                // a non-inner class cannot have a qualified instance creation
                _locator.addDiagnostic(node, "java.constructor-call.qualifier.unexpected", locType.getName());
            }
            return;
        }

        Name requiredOuter = locType.getOuterClass().getName();

        if (qualType != null) {
            // The explicit qualifier must be a subclass of the class directly enclosing the
            // constructed class.
            if (!qualType.isSubclassOf(requiredOuter)) {
                _locator.addDiagnostic(node, "java.constructor-call.qualifier.not-subclass", locType.getName(), qualType.getName(), requiredOuter);
            }
            return;
        }

        // no qualifier, so search for an applicable outer instance
        IClass scopeClass = getEnclosingClass();
        IClass instance;
        // The search goes out through the enclosing classes and takes the first one that is a
        // subclass of the required outer class.
        for (instance = scopeClass; instance != null; instance = resolveSuperTypes(instance.getOuterClass())) {
            if (instance.isSubclassOf(requiredOuter)) {
                break;
            }
        }

        if (instance == null) {
            _locator.addDiagnostic(node, "java.constructor-call.qualifier.missing", locType.getName(), requiredOuter);
        }
        else if (!hasThis(scopeClass.equals(instance)) || !hasOuterThis(scopeClass, instance)) {
            _locator.addDiagnostic(node, "java.outer-this.static", locType.getName(), requiredOuter, instance.getName());
        }
    }

    /**
     * @param clazz
     *           the class from which the outer this is reached
     * @param outer
     *           outer being accessed
     * @return whether an outer this is accessible from a certain static scope
     */
    public static boolean hasOuterThis(IClass clazz, IClass outer) {
        // A static class cuts the chain. For A { static class B { class C } }, going from C to A
        // stops at B and returns false.
        for (; clazz != null; clazz = resolveSuperTypes(clazz.getOuterClass())) {
            if (clazz.equals(outer)) {
                return true;
            }
            if (clazz.isStatic()) {
                return false;
            }
        }
        // The outer class must be on the chain of enclosing classes. With assertions disabled, a
        // missing outer class counts as reachable.
        assert false : "outer not found";
        return true;
    }

    /**
     * @param current
     * @return whether current this exists given a static scope
     */
    public static boolean hasThis(boolean current, int staticness) {
        // The current this needs staticness 3, while an outer this needs only 2 or more. So at
        // staticness 2 an outer this exists but the current one does not.
        return current ? staticness == 3 : staticness >= 2;
    }

    /**
     * @param current
     * @return whether a this is accessible in the current static scope
     */
    private boolean hasThis(boolean current) {
        int staticness = getStaticness();
        return hasThis(current, staticness);
    }

    private class Applicable implements IApplicable {
        protected final boolean _allowProtected;
        protected final IClass _context;

        public Applicable(boolean allowProtected, IClass scopeClass) {
            _allowProtected = allowProtected;
            _context = scopeClass;
        }

        public boolean isApplicable(IMethod callable) {
            return isApplicable(callable, _allowProtected);
        }

        public boolean isApplicable(IMethod callable, boolean allowProtected) {
            int access = callable.getAccess();
            // When protected access is not allowed, access level 1 is checked as level 2.
            if (access == 1 && !allowProtected) {
                access = 2;
            }
            return callable.isAccessibleFrom(_context, access);
        }

        public String describe(String args) {
            return args;
        }
    }

    private class ApplicableMethod extends Applicable {
        private String _name;

        private ApplicableMethod(boolean allowProtected, String name, IClass enclosingClass) {
            super(allowProtected, enclosingClass);
            _name = name;
        }

        @Override
        public boolean isApplicable(IMethod method) {
            // Methods with another name never apply, even if they share the arity.
            if (!_name.equals(method.getID())) {
                return false;
            }
            boolean allowProtected = _allowProtected;
            // Static members ignore the restriction from the qualifier type, the same rule
            // checkFieldAccess applies to fields.
            if (method.isStatic()) {
                allowProtected = true;
            }
            return super.isApplicable(method, allowProtected);
        }

        @Override
        public String describe(String args) {
            // Prefixes the method name to the argument description, while constructors describe
            // the arguments alone.
            return _name + args;
        }
    }

}
