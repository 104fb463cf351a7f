// Stand-in for the Star printer SDK's com.starmicronics.stario.PortInfo: a printer found by a search.
package com.starmicronics.stario;

public class PortInfo {

    private final String portName;

    PortInfo(String portName) {
        this.portName = portName;
    }

    public String getPortName() {
        return portName;
    }

    /** Not known without the printer's own answer. */
    public String getMacAddress() {
        return "";
    }

    /** Not known without the printer's own answer. */
    public String getModelName() {
        return "";
    }
}
