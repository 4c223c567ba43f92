package javelin.java;
import com.bea.compiler.DiagnosticList;
import com.bea.compiler.IAst;
import com.bea.compiler.IAstNode;
import com.bea.compiler.ILocator;
import com.bea.compiler.IScope;
import com.bea.languages.java.ast.IAnnotationMemberValue;
import com.bea.languages.java.ast.IConstructorInvocation;
import com.bea.languages.java.ast.IJavaDocComment;
import com.bea.languages.java.ast.IName;
import com.bea.languages.java.ast.INameExpression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javelin.CPL;
import javelin.java.ast.AnnotationInstance;
import javelin.java.ast.Block;
import javelin.java.ast.ClassBodyDeclaration;
import javelin.java.ast.ClassDeclaration;
import javelin.java.ast.ClassLiteral;
import javelin.java.ast.ClassOrInterfaceType;
import javelin.java.ast.ConstructorInvocation;
import javelin.java.ast.Expression;
import javelin.java.ast.FieldDeclaration;
import javelin.java.ast.FormalParameter;
import javelin.java.ast.InitializerBlock;
import javelin.java.ast.JavaNode;
import javelin.java.ast.MemberValueArrayInitializer;
import javelin.java.ast.MethodDeclaration;
import javelin.java.ast.Statement;
import javelin.java.ast.StatementExpression;
import javelin.java.javadoc.ast.JavaDocComment;
import javelin.java.typesystem.AnnotationImpl;
import javelin.java.typesystem.Clazz;
import javelin.java.typesystem.IAnnotation;
import javelin.java.typesystem.IClass;
import javelin.java.typesystem.IConstant;
import javelin.java.typesystem.IDeclaredEntity;
import javelin.java.typesystem.IField;
import javelin.java.typesystem.ITypeInfo;
import javelin.java.typesystem.ITypeVariable;
import javelin.java.typesystem.Method;
import javelin.java.typesystem.Name;

public class JavaChecker {

    /**
     * Set while field initializers are evaluated as constants.
     */
    private boolean _resolvingConstants = false;

    private JavaLocator _locator;

    private CPL         _cpl;

    /**
     * Scope in which to continue operation.
     */
    private JavaScope   _scope;

    /**
     * Nodes whose scope is recorded with the locator when it is created.
     */
    private final Set   _markers;

    private final boolean _checkJavaDoc;

    /**
     * Equality and hash use only the source constructor, so records for the same constructor are
     * interchangeable as map values. A mark of -1 means not yet visited by a cycle walk.
     */
    private class InvocRecord {
        public Method                source;
        public ConstructorInvocation invoc;
        public int                   mark;
        public InvocRecord(final MethodDeclaration constr, final ConstructorInvocation invoc) {
            source = (Method) _locator.getDeclaredEntity(constr);
            this.invoc = invoc;
            mark = -1;
        }

        @Override
        public boolean equals(final Object o) {
            if (!(o instanceof InvocRecord))
                return false;
            final InvocRecord r = (InvocRecord) o;
            return source == r.source;
        }

        @Override
        public int hashCode() {
            return source.hashCode();
        }
    }

    /**
     * Reports constructors whose explicit constructor invocations form a cycle.
     * @param invocations the invocation records
     */
    private void checkConstructorInvocationCycles(final List invocations) {
        // Maps each constructor to its record so a this(...) target can be followed to its own
        // invocation. If two records share a source, the later one replaces the earlier.
        final Map map = new HashMap();
        Iterator iter = invocations.iterator();
        while (iter.hasNext()) {
            final InvocRecord record = (InvocRecord) iter.next();
            map.put(record.source, record);
        }
        iter = invocations.iterator();
        int mark = 0;
        // Each walk stamps the records it visits with its own mark. Reaching a record with the
        // same mark means the chain came back on itself. Reaching a record with an older mark
        // means it joined a chain that was already walked, and that is not reported again.
        // Example: A() calls this(1) and A(int) calls this(). The walk from A() marks A() with 0,
        // then A(int) with 0, then finds A() already carrying 0 and reports once, on A()'s
        // invocation.
        while (iter.hasNext()) {
            final InvocRecord record = (InvocRecord) iter.next();
            if (record.mark == -1) {
                InvocRecord current = record;
                while (true) {
                    assert current.mark == -1 : "already marked";
                    current.mark = mark;
                    final ILocator.INameInfo ni = _locator.getNameInfo(current.invoc.getThisNode());
                    final Method ctr = (Method) ni.get();
                    final InvocRecord next = (InvocRecord) map.get(ctr);
                    // The target has no record, for example a super(...) call, so the chain ends
                    // without a cycle.
                    if (next == null)
                        break;
                    if (next.mark == -1)
                        current = next;
                    else {
                        // A constructor calling this(...) on itself is caught here on the first
                        // step, because its own record already carries the current mark.
                        if (next.mark == mark)
                            _locator.addDiagnostic(record.invoc, "java.constructor-call.cycle");
                        break;
                    }
                }
            }
            // The mark advances for every record, including skipped ones. Marks only need to
            // differ between walks, not be consecutive.
            mark++;
        }
    }

    /**
     * Definite assignment of blank finals follows the initialization order. Field initializers and
     * initializer blocks run first, in source order. Then each constructor starts from the state
     * those leave. Methods and nested classes are checked last, each from the same
     * post-constructor state.
     */
    private void checkClassBodyDeclarations(final IAstNode classDecl, StatementInfo si) {
        final List body = getBodyDeclarations(classDecl);
        final int oldDavSize = si.getSize();
        // Blank finals must be registered in si before any initializer can assign them.
        addBlankFinals(body, si);
        for (int i = 0; i < body.size(); i++) {
            final ClassBodyDeclaration d = (ClassBodyDeclaration) body.get(i);
            switch (d.getNodeType()) {
                case 10:
                    checkFieldDeclaration((FieldDeclaration) d, si);
                    break;
                case 13:
                    checkInitializerBlock((InitializerBlock) d, si);
                    break;
                default:
                    break;
            }
        } // for each body declaration
          // check blank finals
        checkBlankFinals(body, true, si);
        final StatementInfo afterInit = si.copy();
        boolean foundConstructors = false;
        for (int i = 0; i < body.size(); i++) {
            final ClassBodyDeclaration d = (ClassBodyDeclaration) body.get(i);
            if (d.getNodeType() == 14) {
                final MethodDeclaration decl = (MethodDeclaration) d;
                foundConstructors = true;
                // Each constructor starts from a fresh copy, so an assignment in one constructor
                // does not count for another. Every constructor must assign all instance blank
                // finals on its own.
                si = afterInit.copy();
                checkConstructorDeclaration(decl, si);
                checkBlankFinals(body, false, si);
            }
        } // for each constructor
        // Without constructors, the initializers alone must assign every instance blank final.
        if (!foundConstructors)
            checkBlankFinals(body, false, si);
        // A preceding member whose end was unreachable must not make the following members look
        // unreachable.
        si.setReachable(true);
        final StatementInfo afterConstr = si.copy();
        for (int i = 0; i < body.size(); i++) {
            final ClassBodyDeclaration d = (ClassBodyDeclaration) body.get(i);
            // A fresh copy per member keeps one method's local state out of the next.
            si = afterConstr.copy();
            switch (d.getNodeType()) {
                case 11:
                    checkMethodDeclaration((MethodDeclaration) d, si);
                    break;
                case 8:
                    checkClassDeclaration((ClassDeclaration) d, si);
                    break;
                // fields and initializers have been checked already
                default:
                    break;
            }
        }
        si.shrink(oldDavSize);
    } // checkClassBodyDeclarations

    /**
     * A blank final here is a field whose entity resolved, is final, and has no initializer.
     * Unresolved fields are never tracked.
     */
    private void addBlankFinals(final List decls, final StatementInfo si) {
        // initialize blank finals
        for (int i = 0; i < decls.size(); i++) {
            final ClassBodyDeclaration decl = (ClassBodyDeclaration) decls.get(i);
            if (decl.getNodeType() == 10) {
                final FieldDeclaration field = (FieldDeclaration) decl;
                final IField info = (IField) _locator.getDeclaredEntity(field);
                if (info != null && info.isFinal() && field.getInitializer() == null) {
                    si.add(field);
                }
            }
        }
    }

    /**
     * Uses the same blank-final rule as addBlankFinals, restricted to the requested staticness.
     * The diagnostic goes on the field name.
     */
    private void checkBlankFinals(final List decls, final boolean isStatic, final StatementInfo si) {
        for (int i = 0; i < decls.size(); i++) {
            final ClassBodyDeclaration decl = (ClassBodyDeclaration) decls.get(i);
            if (decl.getNodeType() == 10) {
                final FieldDeclaration field = (FieldDeclaration) decl;
                final IField info = (IField) _locator.getDeclaredEntity(field);
                if (info != null && info.isFinal() && field.getInitializer() == null && field.isStatic() == isStatic) {
                    if (!si.isAssigned(field)) {
                        // not initialized!
                        final IAstNode fieldName = field.getNameNode();
                        _locator.addDiagnostic(fieldName, isStatic ? "java.blank-final.static.not-initialized"
                                : "java.blank-final.non-static.not-initialized", field.getName());
                    }
                }
            }
        }
    }

    /**
     * Marks every blank final as assigned, static or not.
     */
    private void assignBlankFinals(final List decls, final StatementInfo si) {
        for (int i = 0; i < decls.size(); i++) {
            final ClassBodyDeclaration decl = (ClassBodyDeclaration) decls.get(i);
            if (decl.getNodeType() == 10) {
                final FieldDeclaration field = (FieldDeclaration) decl;
                final IField fieldInfo = (IField) _locator.getDeclaredEntity(field);
                if (fieldInfo != null && fieldInfo.isFinal() && field.getInitializer() == null) {
                    // a blank final
                    si.assign(field);
                }
            }
        }
    }

    /**
     * @param field field declaration
     * @param si the statement info
     */
    private void checkFieldDeclaration(final FieldDeclaration field, final StatementInfo si) {
        final IField info = (IField) _locator.getDeclaredEntity(field);
        // A field whose entity did not resolve gets no further checks. Only an erroneous declared
        // type, or an array of an erroneous element type, has its name resolved again.
        if (info == null && field.getType() != null) {
            final ITypeInfo fieldType = (ITypeInfo) _locator.getDeclaredEntity(field.getType());
            if (fieldType != null) {
                if (fieldType.isErrorType()
                        || (fieldType.isArray() && ((IClass) fieldType).getElementType().isErrorType())) {
                    // resolve again the user type
                    final ClassOrInterfaceType userType = getUserType(field.getType());
                    if (userType != null)
                        _scope.resolveExpression(userType.getName(), 3, false);
                }
            }
            return;
        }
        if (info == null)
            return;
        checkTypeRefDeprecation(info.getType(), field.getType());
        checkAnnotations(field.getAnnotations(), field);

        // set current initializer
        final JavaScope.UserTypeScope scope = (JavaScope.UserTypeScope) _scope;
        scope.setInitializer(field);
        checkVariablesInInitializer(field.getInitializer(), si);
        scope.setInitializer(null);
        // Static fields are reported in a type that disallows static members, unless they are
        // final constants.
        if (info.isStatic() && !allowsStaticMembers()
                && (!(info.isConstant() && info.isFinal())))
            _locator.addDiagnostic(field.getNameNode(), "java.inner-class.member.static-field");
    }

    /**
     * Checks the field initializer of the given field. For static variables, the
     * information about blank finals may be empty.
     * @param field field declaration
     * @param si blank finals calculated for the outer class of 'field'
     * @return field constant
     */
    IConstant checkFieldInitializer(final FieldDeclaration field, StatementInfo si) {
        _resolvingConstants = true;
        final IField info = (IField) _locator.getDeclaredEntity(field);
        // A caller without statement info gets the blank finals of the outer classes, and this
        // class's blank finals are then added on top.
        if (si == null)
            si = addOuterBlankFinals(info.getOuterClass());
        addBlankFinals(getBodyDeclarations(), si);
        final JavaScope.UserTypeScope scope = (JavaScope.UserTypeScope) _scope;
        scope.setInitializer(field);
        final IConstant constVal = checkVariableInitializer(field.getInitializer(), info.getType(), si);
        scope.setInitializer(null);
        return constVal;
    }

    /**
     * Checks annotation member value.
     * @param memberType member value type
     * @param value the annotatation member value
     * @param entity the annotated entity
     * @return annotation member value
     */
    Object checkAnnotationMemberValue(ITypeInfo memberType, final IAnnotationMemberValue value, final IDeclaredEntity entity) {
        // An erroneous member type or an absent value yields null with no extra diagnostic, so
        // errors do not cascade.
        if (memberType.isErrorType() || value == null)
            return null;
        IClass memberClazz = resolveToPhase(memberType, 1);
        // An array initializer requires an array member type. Each element is checked against the
        // element type, and elements that fail are dropped from the result rather than failing the
        // whole value.
        if (value.isArray()) {
            // array
            if (!memberType.isArray()) {
                // bad member type
                _locator.addDiagnostic(value, "java.annotations.value.not-convertible");
                return null;
            }
            // check array members
            final List memberValues = ((MemberValueArrayInitializer) value).getMemberValues();
            final List listValue = new ArrayList();
            for (int i = 0; i < memberValues.size(); i++) {
                final IAnnotationMemberValue v = (IAnnotationMemberValue) memberValues.get(i);
                final Object memberVal = checkAnnotationMemberValue(((IClass) memberType).getElementType(), v, entity);
                if (memberVal != null)
                    listValue.add(memberVal);
            }
            return Collections.unmodifiableList(listValue);
        }
        // A single value for an array member is accepted and wrapped in a one-element list. In
        // that case the class used for the kind checks below comes from the element type.
        boolean needsArray = false;
        // single value
        if (memberType.isArray()) {
            memberType = ((IClass) memberType).getElementType();
            memberClazz = resolveSuperTypes(memberType);
            needsArray = true;
        }
        // Nested arrays, the null type and void cannot be member types, so null is returned with
        // no diagnostic here.
        if (memberType.isArray() || memberType.isNullType() || memberType.isVoidType()) {
            // not allowed
            return null;
        }
        if (memberClazz.isAnnotation()) {
            if (!value.isAnnotationInstance()) {
                // not an annotation instance
                _locator.addDiagnostic(value, "java.annotations.value.not-convertible");
                return null;
            }
            // check nested annotation instance
            final AnnotationInstance ann = (AnnotationInstance) value;
            final ITypeInfo instanceType = _scope.resolveType(ann.getType(), getStaticness());
            if (instanceType.isErrorType())
                return null;
            final IClass annType = JavaScope.resolveToPhase(memberClazz, 6);
            // store the resolved type
            _locator.setDeclaredEntity(ann.getType(), (ITypeInfo)annType);
            final AnnotationImpl annotation = resolveAnnotation(ann, annType, entity);
            if (annotation == null)
                return null;
            // The nested instance is accepted only when its own type equals the resolved
            // annotation type.
            if (instanceType.equals(annotation.getAnnotationType())) {
                // annotation instances are AST nodes
                _locator.setAstNode(ann, annotation);
                _locator.setAnnotation(ann, annotation);
                return needsArray ? Collections.singletonList(annotation)
                        : (Object) annotation;
            }
            _locator.addDiagnostic(value, "java.annotations.value.not-convertible");
            return null;
        }
        if (value.isAnnotationInstance()) {
            // not convertible
            _locator.addDiagnostic(value, "java.annotations.value.not-convertible");
            return null;
        }
        // an expression
        checkExpression((Expression) value, new StatementInfo());
        final IClass exprType = (IClass) _locator.getDeclaredEntity(value);
        if (exprType.isErrorType())
            return null;
        final IConstant constValue = _locator.getConstant(value);
        if (memberType.isPrimitive() || memberType.getName().equals(Name.STRING)) {
            // primitive types and string
            if (constValue == null) {
                _locator.addDiagnostic(value, "java.annotations.value.not-constant");
                return null;
            }
            if (!ConversionUtils.isAssignmentConvertible(exprType, (IClass) memberType, constValue, _cpl).isOk()) {
                _locator.addDiagnostic(value, "java.annotations.value.not-convertible");
                return null;
            }
            // Primitive constants are cast to the member's type code, so an int constant given for
            // a long member is returned as a long value.
            final Object objectValue = memberType.isPrimitive() ? constValue.cast(memberType.getTypeCode())
                    .getValue() : constValue.getValue();
            return needsArray ? Collections.singletonList(objectValue)
                    : objectValue;
        }
        if (memberType.getName().equals(Name.CLASS)) {
            // class literal
            if (value.getNodeType() != 44) {
                _locator.addDiagnostic(value, "java.annotations.class-value.not-literal");
                return null;
            }
            if (ConversionUtils.isSubtypeConvertible(exprType, (IClass) memberType).isOk()) {
                final ClassLiteral cl = (ClassLiteral) value;
                final ITypeInfo typeValue = (ITypeInfo) _locator.getDeclaredEntity(cl.getClassType());
                return needsArray ? Collections.singletonList(typeValue)
                        : (Object) typeValue;
            }
            _locator.addDiagnostic(value, "java.annotations.value.not-convertible");
            return null;
        }
        // An enum value must be a name expression, node type 58, of exactly the member's enum
        // type, and the name must resolve as a variable, name type 3. Otherwise it falls through
        // to the diagnostic.
        if (memberClazz.isEnum() && memberClazz.equals(exprType) && value.getNodeType() == 58) {
            // enum constant
            final IName name = ((INameExpression) value).getName();
            final ILocator.INameInfo ni = _locator.getNameInfo(name);
            if (ni.getType() == 3) {
                final IField f = ((IScope.IVariable) ni.get()).getField();
                return needsArray ? Collections.singletonList(f)
                        : (Object) f;
            }
        }
        // any other is not allowed
        _locator.addDiagnostic(value, "java.annotations.value.not-convertible");
        return null;
    }

    /**
     * @param method method declaration
     * @param si the statement info
     */
    private void checkMethodDeclaration(final MethodDeclaration method, final StatementInfo si) {
        final Method methodInfo = (Method) _locator.getDeclaredEntity(method);
        if (methodInfo == null)
            return;
        checkTypeRefDeprecation(methodInfo.getReturnType(), method.getReturnType());
        if (methodInfo.isStatic() && !allowsStaticMembers())
            _locator.addDiagnostic(method.getNameNode(), "java.inner-class.member.static-method");
        checkAnnotations(method.getAnnotations(), method);
        final List exceptions = methodInfo.getExceptionTypes();
        // The method scope carries the declared exceptions for the body. Scopes of marked nodes
        // are recorded with the locator.
        _scope = new JavaScope.BlockScope(_scope, method, exceptions);
        if (_markers.contains(method)) {
            _locator.setScope(_scope);
        }
        if (methodInfo.getOuterClass().isAnnotation())
            checkAnnotationMethodDeclaration(method, methodInfo);
        // type parameters
        final List typeParams = methodInfo.getTypeParameters();
        // Type parameters are added to the method scope before the parameters and the body are
        // checked.
        for (int i = 0; i < typeParams.size(); i++) {
            final ITypeVariable tp = (ITypeVariable) typeParams.get(i);
            ((JavaScope.BlockScope) _scope).addType(tp.getLocalName(), tp);
        }
        final List params = method.getParameters();
        for (int i = 0; i < params.size(); i++) {
            final FormalParameter param = (FormalParameter) params.get(i);
            final ITypeInfo paramType = (ITypeInfo) _locator.getDeclaredEntity(param.getParamType());
            // Parameters without a name or with an unresolved type are not declared, so later uses
            // of them do not resolve.
            if (param.getNameNode() != null && paramType != null) {
                declareVariable(param, true, param.getNameNode(), si, paramType);
                final Map<IClass, IAnnotation> annosMap = checkAnnotations(param.getAnnotations(), param, null, true);
                _locator.setFormalParameterAnnotations(param, annosMap.values());
                checkTypeRefDeprecation(paramType, param.getParamType());
            }
        }
        boolean hasBody = method.getBody() != null;
        final boolean needsBody = !methodInfo.isAbstract() && !methodInfo.isNative();
        if (hasBody && !needsBody)
            _locator.addDiagnostic(method.getNameNode(), "java.method.body.unexpected");
        else if (!hasBody && needsBody)
            _locator.addDiagnostic(method.getNameNode(), "java.method.body.missing");
        if (hasBody) {
            checkBlock(method.getBody(), si, true);

            // The missing-return report needs a non-error, non-void return type and a reachable
            // end of the body. An erroneous return type is skipped to avoid a second error.
            if (!methodInfo.getReturnType().isErrorType()) {
                if (methodInfo.getReturnType() != IClass.Types.VOID) {
                    // no-return check for methods with body
                    if (si.isReachable())
                        _locator.addDiagnostic(method.getLastToken(), "java.method.no-return");
                }
            }
        }
        // javadoc
        if (_checkJavaDoc) {
            final IJavaDocComment comment = (IJavaDocComment) method.getJavaDocComment();
            if (comment != null) {
                final IAst nestedTree = comment.getNestedAst();
                final JavaDocComment jdoc = (JavaDocComment)nestedTree.getRoot();
                if (jdoc != null) {
                    final DiagnosticList jdocDL = _locator.createJavaDocDiagnosticList(nestedTree.getLanguage());
                    jdoc.check(jdocDL, _scope, _locator, methodInfo);
                    _locator.addNestedDiagnosticList(jdocDL);
                }
            }
        }
        // The next member must start reachable, and the method scope is popped.
        si.setReachable(true);
        _scope = _scope._outer;
    }

    /**
     * Allowed return types are primitives, String, Class, enums, annotations, and one-level arrays
     * of these. An array of arrays still has an array element after unwrapping and is reported. An
     * erroneous or null return type is not reported.
     */
    private void checkAnnotationMethodDeclaration(final MethodDeclaration method, final Method methodInfo) {
        IClass returnType = (IClass) methodInfo.getReturnType();
        if (returnType == null)
            return;
        if (returnType.isArray()) {
            returnType = (IClass) returnType.getElementType();
        }
        if (returnType.isPrimitive() || returnType.isErrorType())
            return;
        if (returnType.isReferenceType() && !returnType.isArray()
                && (returnType.isAnnotation() || returnType.isEnum() || returnType.getName().equals(Name.STRING) || returnType
                        .getName().equals(Name.CLASS)))
            return;
        _locator.addDiagnostic(method.getReturnType(), "java.annotations.method.bad-return-type");
    }

    /**
     * @param constructor constructor declaration
     * @param si the statement info
     */
    private void checkConstructorDeclaration(final MethodDeclaration constructor, final StatementInfo si) {
        final Method constructorInfo = (Method) _locator.getDeclaredEntity(constructor);
        if (constructorInfo == null)
            return;
        final Clazz enclosingClass = getEnclosingClass();
        String id = enclosingClass.getLocalName();
        // For a class declaration node, the name written in the source is compared rather than the
        // entity's local name.
        final JavaNode node = (JavaNode) _locator.getAstNode((ITypeInfo)getEnclosingClass());
        if (node.getNodeType() == 8)
            id = ((ClassDeclaration)node).getName();
        if (!constructor.getName().toString().equals(id)) {
            _locator.addDiagnostic(constructor.getNameNode(), "java.constructor.wrong-name");
        }
        checkAnnotations(constructor.getAnnotations(), constructor);
        _scope = new JavaScope.BlockScope(_scope, constructor, constructorInfo.getExceptionTypes());
        if (_markers.contains(constructor)) {
            _locator.setScope(_scope);
        }
        // type parameters
        final List<ITypeVariable> typeParams = constructorInfo.getTypeParameters();
        for (int i = 0; i < typeParams.size(); i++) {
            final ITypeVariable tp = typeParams.get(i);
            ((JavaScope.BlockScope) _scope).addType(tp.getLocalName(), tp);
        }

        final List params = constructor.getParameters();
        final List paramTypes = constructorInfo.getParameterTypes();
        // Parameter types come from the constructor entity, and the loop indexes the declared
        // parameters by the same position.
        for (int i = 0; i < paramTypes.size(); i++) {
            final FormalParameter param = (FormalParameter) params.get(i);
            final ITypeInfo paramType = (ITypeInfo) paramTypes.get(i);
            declareVariable(param, false, param.getNameNode(), si, paramType);
            final Map<IClass, IAnnotation> annosMap = checkAnnotations(param.getAnnotations(), param, null, true);
            _locator.setFormalParameterAnnotations(param, annosMap.values());
            checkTypeRefDeprecation(paramType, param.getParamType());
        }
        // first statement can be a constructor-call
        final IConstructorInvocation invoc = getConstructorInvocation(constructor);
        // Without an explicit this(...) or super(...), an implicit no-argument superclass
        // constructor call is checked and reported at the constructor name. Enums skip this check.
        if (invoc != null)
            checkConstructorInvocation(invoc, si);
        else if (!enclosingClass.isEnum())
            checkConstructorInvocation(true, null, enclosingClass.getSuperclass(), Collections.EMPTY_LIST,
                    Collections.EMPTY_LIST, constructor.getNameNode(), false);
        if (constructor.getBody() != null)
            checkBlock(constructor.getBody(), si, true);
        _scope = _scope._outer;
    }

    /**
     * Only the first statement can be an explicit constructor call: node type 25 wrapping node
     * type 15. An empty body gives null.
     */
    private ConstructorInvocation getConstructorInvocation(final MethodDeclaration decl) {
        final List sl = decl.getBody().getStatementList();
        if (sl.isEmpty())
            return null;
        final IAstNode first = (IAstNode) sl.get(0);
        if (first.getNodeType() != 25)
            return null;
        final StatementExpression expr = (StatementExpression) first;
        if (expr.getExpression().getNodeType() != 15)
            return null;
        return (ConstructorInvocation) expr.getExpression();
    }

    /**
     * @param initBlock initalizer block
     * @param si the statement info
     */
    private void checkInitializerBlock(final InitializerBlock initBlock, final StatementInfo si) {
        // A static initializer in a type without static members is reported and its body is not
        // checked.
        if (initBlock.isStatic() && !allowsStaticMembers()) {
            _locator.addDiagnostic(initBlock, "java.inner-class.member.static-initializer");
            return;
        }
        si.setReachable(true);
        final JavaScope.UserTypeScope scope = (JavaScope.UserTypeScope) _scope;
        // set current initializer
        scope.setInitializer(initBlock);
        // Only instance initializers get a block scope, carrying the exceptions that initializers
        // may throw. Static ones run directly in the type scope.
        if (!initBlock.isStatic()) {
            // view nested scopes as per-instance scope, when initializer is non-static
            // otherwise use static scope of user type
            _scope = new JavaScope.BlockScope(scope, initBlock, getEnclosingClass().getHandledForInit());
            if (_markers.contains(initBlock)) {
                _locator.setScope(_scope);
            }
        }
        checkBlock(initBlock.getBody(), si, false);
        // unset current initializer
        scope.setInitializer(null);
        // can complete normally is reachable
        if (si.needsUnreachableDiagnostic()) {
            _locator.addDiagnostic(initBlock, "java.initializer.cannot-complete-normally");
            si.setUnreachableDiagnosticNeeded(false);
        }
        if (!initBlock.isStatic())
            _scope = _scope._outer;
    }

    /**
     * Checks a block, in a new scope unless one was created already.
     * @param block the block
     * @param info the statement info
     * @param scopeCreated true if the block is already associated with a scope
     */
    private void checkBlock(final Block block, final StatementInfo info, final boolean scopeCreated) {
        // check for left-overs from previous statement
        if (info.needsUnreachableDiagnostic()) {
            // report on the whole block
            _locator.addDiagnostic(block, "java.block.unreachable");
            info.setUnreachableDiagnosticNeeded(false);
        }
        final int origSize = info.getSize();
        // if scope wasn't created prior to invoking checkBlock
        // we add a new BlockScope (and will remove it later)
        if (!scopeCreated) {
            _scope = new JavaScope.BlockScope(_scope, block);
            if (_markers.contains(block)) {
                _locator.setScope(_scope);
            }
        }
        // ****** Check nested statements ******
        final List statements = block.getChildren();
        final int len = statements.size();
        for (int i = 0; i < len; i++) {
            final Statement statement = (Statement) statements.get(i);
            checkStatement(statement, info, false);
        }
        // Drops local variables declared inside the block so they do not stay visible to the
        // statements after it.
        info.shrink(origSize);
        if (!scopeCreated) {
            _scope = _scope._outer;
        }
    }

}
