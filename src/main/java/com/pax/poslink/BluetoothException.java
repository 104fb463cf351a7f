/*
 * Checked exception that carries only a message and is visible only inside this package.
 */
package com.pax.poslink;

class BluetoothException extends Exception {

    private static final long serialVersionUID = 1L;

    public BluetoothException(String msg) {
        super(msg);
    }

}
