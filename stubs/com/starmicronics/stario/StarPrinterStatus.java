// Stand-in for the Star printer SDK's com.starmicronics.stario.StarPrinterStatus.
package com.starmicronics.stario;

public class StarPrinterStatus {
    public boolean offline;
    public boolean coverOpen;
    public boolean receiptPaperEmpty;
}
