/*
 * Reflection helpers that read a Binder object's descriptor and a transaction field by name.
 */
package com.quanetra.antifake.deviceid;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Aidl Binder
 **/
public class BinderUtil {


    /**
     * 获取interface描述
     **/
    public static String getInterfaceDescriptor(Object binder) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class<?> clazz = binder.getClass();
        // getDeclaredMethod finds only methods declared on the object's own class, not inherited
        // ones.
        Method method = clazz.getDeclaredMethod("getInterfaceDescriptor");
        return (String) method.invoke(binder);
    }


    /*
    * 获取transaction值
     */
    public static int getTransactionId(Object stub, String fieldName) throws IllegalAccessException, NoSuchFieldException {
        // The field is looked up on the class enclosing the object's class, such as Stub for its
        // nested Proxy, and read with the object as receiver.
        Class<?> clazz = stub.getClass().getEnclosingClass();
        Field field = clazz.getDeclaredField(fieldName);
        field.setAccessible(true);
        return (int) field.get(stub);
    }


}
