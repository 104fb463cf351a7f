/*
 * Pairs a class loader with a connection kind and keeps one static HashMap, shared by all callers,
 * from each kind to a single loader. addExtClass replaces any loader already held for that kind
 * and returns the previous one or null. getExtClass and delExtClass return null when nothing is
 * registered for the kind.
 */
package com.pax.poslink;

import java.util.HashMap;
import java.util.Map;

public class ExternalClass {
    private CLASSTYPE type = null;
    private ClassLoader classLoader;
    private static Map<CLASSTYPE, ClassLoader> extClass = new HashMap<CLASSTYPE, ClassLoader>();
    
    public enum CLASSTYPE {
        UART_CASIO_VR100, UART_CASIO_VR7000, BT
    }

    public ExternalClass(ClassLoader classloader, CLASSTYPE classType) {
        this.classLoader = classloader;
        this.type = classType;
    }

    public ClassLoader getClassLoader() {
        return this.classLoader;
    }

    public CLASSTYPE getClassType() {
        return this.type;
    }

    public static ClassLoader addExtClass(ExternalClass extClazz) {
        ClassLoader cl = extClass.put(extClazz.getClassType(),
                extClazz.getClassLoader());
        return cl;
    }

    public static ClassLoader getExtClass(CLASSTYPE clazzType) {
        return extClass.get(clazzType);
    }

    public static ClassLoader delExtClass(CLASSTYPE clazzType) {
        return extClass.remove(clazzType);
    }

}
