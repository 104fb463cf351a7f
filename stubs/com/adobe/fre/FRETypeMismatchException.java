// Stand-in for the AIR runtime's com.adobe.fre.FRETypeMismatchException (AIR is the host we lack here).
package com.adobe.fre;

public class FRETypeMismatchException extends Exception {
    public FRETypeMismatchException(String message) {
        super(message);
    }
}
