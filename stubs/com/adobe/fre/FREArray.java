// Stand-in for the AIR runtime's com.adobe.fre.FREArray: an ActionScript Array.
package com.adobe.fre;

import java.util.ArrayList;
import java.util.List;

/**
 * setObjectAt pads the list with nulls up to its index; getObjectAt past the end throws
 * IndexOutOfBoundsException.
 */
public class FREArray extends FREObject {

    private final List<FREObject> items = new ArrayList<FREObject>();

    private FREArray() {
        super(null);
    }

    public static FREArray newArray(int numElements) throws FREASErrorException, FREWrongThreadException {
        FREArray array = new FREArray();
        for (int i = 0; i < numElements; i++) {
            array.items.add(null);
        }
        return array;
    }

    public long getLength() throws FREInvalidObjectException, FREWrongThreadException {
        return items.size();
    }

    public FREObject getObjectAt(long index) throws FREInvalidObjectException, FREWrongThreadException {
        return items.get((int) index);
    }

    public void setObjectAt(long index, FREObject value)
            throws FREInvalidObjectException, FRETypeMismatchException, FREWrongThreadException {
        while (items.size() <= index) {
            items.add(null);
        }
        items.set((int) index, value);
    }

    @Override
    public String toString() {
        return items.toString();
    }
}
