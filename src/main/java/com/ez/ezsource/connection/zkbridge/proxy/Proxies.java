package com.ez.ezsource.connection.zkbridge.proxy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Helpers for dynamic proxies.
 */
public class Proxies {

    /**
     * Calls the method on the target; what the method throws reaches the caller unchanged.
     */
    public static Object invoke(Object target, Method m, Object[] args) throws Throwable {
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException ex) {
            throw ex.getCause();
        }
    }
}
