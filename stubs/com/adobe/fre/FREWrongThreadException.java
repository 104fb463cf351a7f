// Stand-in for the AIR runtime's com.adobe.fre.FREWrongThreadException (AIR is the host we lack here).
package com.adobe.fre;

public class FREWrongThreadException extends Exception {
    public FREWrongThreadException(String message) {
        super(message);
    }
}
