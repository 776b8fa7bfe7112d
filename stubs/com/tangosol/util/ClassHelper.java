/*
 * Stand-in for the cache library's reflection helper: only the members this project calls.
 */
package com.tangosol.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflection helpers that pick the public member whose parameters accept the arguments.
 */
public abstract class ClassHelper
    {
    /**
     * Invoke the named public method of the target.
     *
     * @param oTarget  the object to call
     * @param sName    the method name
     * @param aoParam  the arguments, null for none
     *
     * @return the method's result
     */
    public static Object invoke(Object oTarget, String sName, Object[] aoParam)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
        {
        Object[] aoArg = aoParam == null ? new Object[0] : aoParam;
        for (Method method : oTarget.getClass().getMethods())
            {
            if (method.getName().equals(sName) && isApplicable(method, aoArg))
                {
                return method.invoke(oTarget, aoArg);
                }
            }
        throw new NoSuchMethodException(oTarget.getClass().getName() + '.' + sName);
        }

    /**
     * Create an instance through the public constructor that accepts the arguments.
     *
     * @param clz      the class to instantiate
     * @param aoParam  the arguments, null for none
     *
     * @return the new instance
     */
    public static Object newInstance(Class clz, Object[] aoParam)
            throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException
        {
        Object[] aoArg = aoParam == null ? new Object[0] : aoParam;
        for (Constructor constructor : clz.getConstructors())
            {
            if (isApplicable(constructor, aoArg))
                {
                return constructor.newInstance(aoArg);
                }
            }
        throw new NoSuchMethodException(clz.getName() + ".<init>");
        }

    /**
     * Check whether each argument can be passed to the matching parameter.
     */
    private static boolean isApplicable(Executable method, Object[] aoArg)
        {
        Class[] aclzParam = method.getParameterTypes();
        if (aclzParam.length != aoArg.length)
            {
            return false;
            }
        for (int i = 0; i < aoArg.length; i++)
            {
            Class clzParam = aclzParam[i];
            if (aoArg[i] == null ? clzParam.isPrimitive() : !box(clzParam).isInstance(aoArg[i]))
                {
                return false;
                }
            }
        return true;
        }

    /**
     * Return the wrapper class of a primitive type, or the class itself.
     */
    private static Class box(Class clz)
        {
        return clz.isPrimitive() ? java.lang.invoke.MethodType.methodType(clz).wrap().returnType() : clz;
        }
    }
