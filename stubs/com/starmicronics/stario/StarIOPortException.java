// Stand-in for the Star printer SDK's com.starmicronics.stario.StarIOPortException.
package com.starmicronics.stario;

public class StarIOPortException extends Exception {
    public StarIOPortException(String message) {
        super(message);
    }
}
