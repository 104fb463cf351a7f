// Stand-in for the AIR runtime's com.adobe.fre.FREInvalidObjectException (AIR is the host we lack here).
package com.adobe.fre;

public class FREInvalidObjectException extends Exception {
    public FREInvalidObjectException(String message) {
        super(message);
    }
}
