/*
 * Backs java.lang.reflect.Proxy instances that stand in for a runtime annotation interface,
 * answering calls from a compile-time annotation. invoke answers hashCode, toString,
 * annotationType and equals directly, and treats every other no-argument call as a read of the
 * element with that method name. Class-valued elements cannot become Class objects here, so they
 * are reported by throwing MirroredTypeException or MirroredTypesException, which carry type
 * mirrors. All other values pass through getReturnValue, which recurses into lists and nested
 * annotations to match the proxy method's return type. Classes named in values are loaded through
 * the annotation interface's class loader, without being initialised.
 */
package javelin.mirror;

import com.sun.mirror.type.MirroredTypeException;
import com.sun.mirror.type.MirroredTypesException;
import com.sun.mirror.type.TypeMirror;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javelin.java.Utils;
import javelin.java.typesystem.IAnnotation;
import javelin.java.typesystem.IAnnotationValue;
import javelin.java.typesystem.IField;
import javelin.java.typesystem.ITypeInfo;

public class AnnotationInvocationHandler implements InvocationHandler
{
    private final AnnotationMirrorImpl _instance;
    /**
     * The annotation interface the proxy implements. annotationType returns it, and its class
     * loader resolves the classes named in values.
     */
    private final Class _clazz;

    public AnnotationInvocationHandler(AnnotationMirrorImpl annotation, Class clazz)
    {
        _instance = annotation;
        _clazz = clazz;
    }

    public Object invoke(Object proxy, Method method, Object[] args ) throws Throwable
    {
        String methodName = method.getName();

        // handle these methods locally
        if (args == null || args.length == 0)
        {
            if (methodName.equals("hashCode"))
                return new Integer(_instance.getAnnotationInstance().hashCode());
            else if (methodName.equals("toString"))
                return _instance.getAnnotationInstance().toString();
            else if (methodName.equals("annotationType"))
                return _clazz;
        }
        else if (args.length == 1 && methodName.equals("equals"))
        {
            Object other = args[0];
            if (other != null && Proxy.isProxyClass(other.getClass())
                    && Proxy.getInvocationHandler(other) instanceof AnnotationInvocationHandler)
                other = ((AnnotationInvocationHandler) Proxy.getInvocationHandler(other))._instance.getAnnotationInstance();
            return new Boolean(_instance.getAnnotationInstance().equals(other));
        }

        // else delegate the invocation
        if (args != null && args.length != 0)
            throw new NoSuchMethodException("method " + method.getName() + formatArgs(args) + " does not exists");

        // The element is looked up by the invoked method's name; when no member matches,
        // NoSuchMethodException is thrown.
        IAnnotationValue value = _instance.getAnnotationInstance().getAnnotationMember(method.getName());

        if (value == null)
            throw new NoSuchMethodException("method " + method.getName() + "() does not exists");

        // A Class-valued element throws MirroredTypeException carrying its type mirror instead of
        // returning, and the caller reads the type from that exception.
        if (value.getValue() instanceof ITypeInfo)
        {
            ITypeInfo valueType = (ITypeInfo) value.getValue();
            TypeMirror mirrorType = Utilities.createMirrorType(valueType, _instance.getToolEnvironment());
            throw new MirroredTypeException(mirrorType);
        }
        else if (value.getValue() instanceof ITypeInfo[])
        {
            ITypeInfo[] types = (ITypeInfo[]) value.getValue();
            Collection<TypeMirror> mirrorTypes = new ArrayList<TypeMirror>(types.length);

            for (int i = 0; i < types.length; i++)
            {
                TypeMirror mirrorType = Utilities.createMirrorType(types[i], _instance.getToolEnvironment());
                mirrorTypes.add(mirrorType);
            }

            throw new MirroredTypesException(mirrorTypes);
        }

        return getReturnValue(value, method);
    }

    private Object getReturnValue(IAnnotationValue annotationValue, Method method) throws Throwable
    {
        Object value = annotationValue.getValue();
        // The target is the proxy method's declared return type, which guides every conversion
        // below.
        return getReturnValue(value, method.getReturnType());
    }

    /**
     * Converts a stored value to its runtime form. An IField becomes the static field's value, an
     * IAnnotation a nested proxy, a List an array of targetType's component type, and a byte or
     * short value, which is stored as an Integer, a Byte or Short. Anything else is returned
     * unchanged.
     */
    private Object getReturnValue(Object value, Class targetType) throws Throwable
    {
        if (value instanceof IField)
        {
            IField field = (IField) value;

            // A field with no outer class yields null, because there is no class to load it from.
            if (field.getOuterClass() == null)
                return null;

            String className = Utils.createClassLiteralName(field.getOuterClass());
            // The class is loaded through the annotation type's loader. getField finds only
            // public fields. The field's declared type must be exactly targetType, or
            // ClassCastException is thrown.
            Class clazz = Class.forName(className, false, _clazz.getClassLoader());
            // The IField's ID is used as the reflective field name.
            Field returnedField = clazz.getField(field.getID());

            if (returnedField.getType() != targetType)
                throw new ClassCastException(targetType.getName());

            return returnedField.get(null);
        }
        else if (value instanceof IAnnotation)
        {
            IAnnotation valueInstance = (IAnnotation) value;

            // A nested annotation becomes a new proxy with its own handler, so its elements are
            // also converted only when they are read.
            AnnotationMirrorImpl annoMirror = new AnnotationMirrorImpl(valueInstance, _instance.getToolEnvironment());
            String annotationTypeName = Utils.createClassLiteralName(valueInstance.getAnnotationType());
            Class annotationType = Class.forName(annotationTypeName, false, _clazz.getClassLoader());
            AnnotationInvocationHandler handler = new AnnotationInvocationHandler(annoMirror, annotationType);
            return Proxy.newProxyInstance(annotationType.getClassLoader(), new Class[]{annotationType}, handler);
        }
        else if (value instanceof List)
        {
            List values = (List) value;

            assert targetType.isArray();
            Class componentType = targetType.getComponentType();
            Object array = Array.newInstance(componentType, values.size());
            Object returnObj = null;

            for (int i = 0, size = values.size(); i < size; i++)
            {
                Object element = values.get(i);
                // Each element is converted against the component type. For a List of the Integers
                // 1 and 2 and a target of byte[], the byte branch turns each one into a Byte
                // before Array.setByte stores it.
                returnObj = getReturnValue(element, componentType);

                // Each converted element is unboxed with the setter that matches the primitive
                // component type. A wrapper of another class fails at the cast with
                // ClassCastException.
                if (componentType.isPrimitive())
                {
                    if (componentType == boolean.class)
                    {
                        Boolean bool = (Boolean) returnObj;
                        Array.setBoolean(array, i, bool);
                    }
                    else if (componentType == byte.class)
                    {
                        Byte b = (Byte) returnObj;
                        Array.setByte(array, i, b);
                    }
                    else if (componentType == char.class)
                    {
                        Character c = (Character) returnObj;
                        Array.setChar(array, i, c);
                    }
                    else if (componentType == double.class)
                    {
                        Double d = (Double) returnObj;
                        Array.setDouble(array, i, d);
                    }
                    else if (componentType == float.class)
                    {
                        Float f = (Float) returnObj;
                        Array.setFloat(array, i, f);
                    }
                    else if (componentType == int.class)
                    {
                        Integer integer = (Integer) returnObj;
                        Array.setInt(array, i, integer);
                    }
                    else if (componentType == long.class)
                    {
                        Long l = (Long) returnObj;
                        Array.setLong(array, i, l);
                    }
                    else if (componentType == short.class)
                    {
                        Short s = (Short) returnObj;
                        Array.setShort(array, i, s);
                    }
                    else
                    {
                        throw new IllegalStateException("unrecognized primitive type: " + componentType);
                    }
                }
                else
                {
                    Array.set(array, i, returnObj);
                }
            }
            return array;
        }
        else if (value instanceof Integer && targetType == byte.class)
        {
            return ((Integer) value).byteValue();
        }
        else if (value instanceof Integer && targetType == short.class)
        {
            return ((Integer) value).shortValue();
        }

        return value;
    }

    private String formatArgs(Object[] args)
    {
        // The starting capacity allows about 8 characters per argument plus the two parentheses;
        // the builder grows past that when needed.
        StringBuilder builder = new StringBuilder(args.length * 8 + 2);
        builder.append('(');

        for (int i = 0; i < args.length; i++)
        {
            if (i > 0)
                builder.append(", ");

            builder.append(args[i].getClass().getName());
        }

        builder.append(')');

        return builder.toString();
    }
}
