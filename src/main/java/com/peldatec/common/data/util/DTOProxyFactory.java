/*
 * Builds JDK dynamic proxies whose one handler keeps property values in a map, keyed by the method
 * name minus its get, set or is prefix. Every interface call goes to ValueHandler.invoke. That
 * method answers equals, hashCode and toString itself, stores on one-argument set calls and reads
 * on no-argument get or is calls. Because the handler is Serializable and the proxy also
 * implements Serializable, a value object serializes together with its map.
 */
package com.peldatec.common.data.util;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;

/**
 * Makes value objects for interfaces of plain properties (data transfer objects): setX(v) stores a
 * property, getX() and isX() read it (zero, false or null when never set). The objects are
 * Serializable, so they can travel in events.
 */
public class DTOProxyFactory
{
    /**
     * A new value object implementing the interface.
     */
    public static Object createValueObject(Class<?> type)
    {
        // The interface's own class loader defines the proxy class, and Proxy requires type to be
        // an interface.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type, Serializable.class},
                new ValueHandler());
    }

    private static class ValueHandler implements InvocationHandler, Serializable
    {
        private static final long serialVersionUID = 1L;

        /**
         * Getters and setters share a key: setPrice and getPrice both use "Price", and isActive
         * reads what setActive stored.
         */
        private final HashMap<String, Object> values = new HashMap<String, Object>();

        @Override
        public Object invoke(Object proxy, Method method, Object[] args)
        {
            String name = method.getName();
            int argCount = args == null ? 0 : args.length;
            // Equality is by identity, so two value objects holding the same values are not equal;
            // hashCode matches that.
            if (name.equals("equals") && argCount == 1) {
                return Boolean.valueOf(proxy == args[0]);
            }
            if (name.equals("hashCode") && argCount == 0) {
                return Integer.valueOf(System.identityHashCode(proxy));
            }
            if (name.equals("toString") && argCount == 0) {
                return values.toString();
            }
            // Any one-argument method starting with "set" stores, without checking the value
            // against the getter's type. A mismatched value surfaces as a ClassCastException when
            // the proxy returns it.
            if (name.startsWith("set") && argCount == 1) {
                values.put(name.substring(3), args[0]);
                return null;
            }
            String property = null;
            if (name.startsWith("get") && argCount == 0) {
                property = name.substring(3);
            } else if (name.startsWith("is") && argCount == 0) {
                property = name.substring(2);
            }
            if (property == null) {
                throw new UnsupportedOperationException("Not a property method: " + method);
            }
            Object value = values.get(property);
            // A missing or null entry gives the return type's default, because a proxy cannot
            // return null for a primitive getter.
            return value != null ? value : defaultValue(method.getReturnType());
        }

        private static Object defaultValue(Class<?> type)
        {
            // Object types, wrappers such as Integer included, read as null when unset.
            if (!type.isPrimitive()) {
                return null;
            }
            if (type == boolean.class) {
                return Boolean.FALSE;
            }
            if (type == char.class) {
                return Character.valueOf((char) 0);
            }
            if (type == long.class) {
                return Long.valueOf(0L);
            }
            if (type == double.class) {
                return Double.valueOf(0);
            }
            if (type == float.class) {
                return Float.valueOf(0);
            }
            if (type == short.class) {
                return Short.valueOf((short) 0);
            }
            if (type == byte.class) {
                return Byte.valueOf((byte) 0);
            }
            // int is the remaining case; void lands here too, and the proxy discards its result.
            return Integer.valueOf(0);
        }
    }
}
