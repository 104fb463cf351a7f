// Stand-in for the AIR runtime's com.adobe.fre.FREObject: an ActionScript value (String, Number,
// Boolean, or an Object with named properties).
package com.adobe.fre;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds one Java value (String, Boolean or Double from newObject, else null) plus named
 * properties; the getAs methods throw FRETypeMismatchException unless the value is of the asked
 * type.
 */
public class FREObject {

    private final Object value;

    private final Map<String, FREObject> properties = new LinkedHashMap<String, FREObject>();

    protected FREObject(Object value) {
        this.value = value;
    }

    public static FREObject newObject(String value) throws FREWrongThreadException {
        return new FREObject(value);
    }

    public static FREObject newObject(boolean value) throws FREWrongThreadException {
        return new FREObject(value);
    }

    public static FREObject newObject(double value) throws FREWrongThreadException {
        return new FREObject(value);
    }

    /** A new ActionScript object of the class named (only "Object" here), with no properties. */
    public static FREObject newObject(String className, FREObject[] constructorArgs)
            throws FRETypeMismatchException, FREInvalidObjectException, FREASErrorException, FREWrongThreadException {
        // The runtime constructs any ActionScript class by name; this stub builds only a plain
        // Object.
        if (!"Object".equals(className)) {
            throw new FREASErrorException("no class " + className);
        }
        return new FREObject(null);
    }

    public String getAsString()
            throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
        return as(String.class);
    }

    public int getAsInt()
            throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
        return as(Number.class).intValue();
    }

    public boolean getAsBool()
            throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
        return as(Boolean.class);
    }

    public FREObject getProperty(String name)
            throws FRETypeMismatchException, FREInvalidObjectException, FREASErrorException, FREWrongThreadException {
        FREObject property = properties.get(name);
        if (property == null) {
            throw new FREASErrorException("no property " + name);
        }
        return property;
    }

    public void setProperty(String name, FREObject property)
            throws FRETypeMismatchException, FREInvalidObjectException, FREASErrorException, FREWrongThreadException {
        properties.put(name, property);
    }

    private <T> T as(Class<T> type) throws FRETypeMismatchException {
        if (!type.isInstance(value)) {
            throw new FRETypeMismatchException("not a " + type.getSimpleName() + ": " + this);
        }
        return type.cast(value);
    }

    @Override
    public String toString() {
        return value != null ? String.valueOf(value) : properties.toString();
    }
}
