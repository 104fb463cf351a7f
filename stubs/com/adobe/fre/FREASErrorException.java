// Stand-in for the AIR runtime's com.adobe.fre.FREASErrorException (AIR is the host we lack here).
package com.adobe.fre;

public class FREASErrorException extends Exception {
    public FREASErrorException(String message) {
        super(message);
    }
}
