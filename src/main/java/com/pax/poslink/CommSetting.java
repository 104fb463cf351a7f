/*
 * Holds connection settings for one link: its kind, timeout, serial port and baud rate,
 * destination address and port, and Bluetooth device address. Each setter checks its input and, if
 * it is valid, stores the string as given and returns true. If the input is rejected, it returns
 * false and leaves the earlier value in place. Getters return these private values, which start as
 * empty strings.
 */
package com.pax.poslink;

public class CommSetting {

    public CommSetting (){
    }

    public CommSetting (String strCommSettingFilePath){
    }

    public final static String UART = "UART";
    public final static String TCP = "TCP";
    public final static String SSL = "SSL";
    public final static String HTTP = "HTTP";
    public final static String HTTPS = "HTTPS";
    public final static String BT = "BLUETOOTH";

    /**
     * These lists are the only accepted values, and matching is exact and case-sensitive, so
     * Bluetooth needs "BLUETOOTH", while "BT" or "uart" returns false.
     */
    private static final String[] commTypeList = new String[] { UART, TCP, SSL, HTTP, HTTPS, BT};
    private static final String[] baudRateList = new String[] {
            "1200",
            "2400",
            "4800",
            "9600",
            "14400",
            "19200",
            "38400",
            "115200"};

    private String commtype = "";
    private String timeout = "";
    private String serialport = "";
    private String baudrate = "";
    private String destip = "";
    private String destport = "";
    private String macaddr = "";

    public String CommType;
    public String TimeOut;
    public String SerialPort;
    public String DestIP;
    public String DestPort;
    public String MacAddr;

    private static boolean isValidType(String strType) {
        boolean bValid = false;

        for (String s : commTypeList) {
            if (strType.equals(s)) {
                bValid = true;
                break;
            }
        }
        return bValid;
    }

    private static boolean isValidBaudRate(String strBaudRate) {
        boolean bValid = false;

        for (String s : baudRateList) {
            if (strBaudRate.equals(s)) {
                bValid = true;
                break;
            }
        }
        return bValid;
    }

    public boolean setType(String strType){
        boolean bValid = false;

        // The isEmpty call runs first, so a null argument throws NullPointerException instead of
        // returning false.
        if (!strType.isEmpty() && isValidType(strType)) {
            commtype = strType;
            bValid = true;
        }

        return bValid;
    }

    public String getType() {
        return this.commtype;
    }

    /**
     * Accepts any integer text of -1 or above, such as "-1", "0" or "30000", while "-2" returns
     * false. Text that does not parse, including null or " 5", is logged and returns false.
     */
    public boolean setTimeOut(String strTimeout){
        boolean bValid = false;
        try {
            if(Integer.parseInt(strTimeout) < -1)
                return bValid;
        } catch (NumberFormatException e) {
            Log.exceptionLog(e.getMessage());
            return bValid;
        }
        this.timeout = strTimeout;
        bValid = true;

        return bValid;
    }

    public String getTimeOut(){ return this.timeout; }

    public boolean setSerialPort(String strSerialPort){
        boolean bValid = false;

        if (!strSerialPort.isEmpty()) {
            // Only the prefix is checked: "COM3" and "com10" pass, "Com3" fails, and nothing after
            // the prefix is validated.
            if (strSerialPort.startsWith("com") || strSerialPort.startsWith("COM")) {
                this.serialport = strSerialPort;
                bValid = true;
            }
        }

        return bValid;
    }

    public String getSerialPort(){ return this.serialport; }

    public boolean setBaudRate(String strBaudRate){
        boolean bValid = false;

        // Must equal one of the eight listed rates: "9600" passes, while "57600" or "9600 " fails.
        if (!strBaudRate.isEmpty() && isValidBaudRate(strBaudRate)) {
            this.baudrate = strBaudRate;
            bValid = true;
        }

        return bValid;
    }

    public String getBaudRate(){ return this.baudrate; }

    public boolean setDestIP(String strDestIP){
        boolean bValid = false;

        if (!strDestIP.isEmpty()) {
            if (strDestIP.matches("((2[0-4]\\d|25[0-5]|[01]?\\d\\d?)\\.){3}(2[0-4]\\d|25[0-5]|[01]?\\d\\d?)")) {
                this.destip = strDestIP;
                bValid = true;
            }
        }

        return bValid;
    }

    public String getDestIP(){ return this.destip; }

    public boolean setDestPort(String strDestPort){
        boolean bValid = false;

        if (!strDestPort.isEmpty()) {
            try {
                int nPort = Integer.parseInt(strDestPort);
                // Valid ports are 1 to 65535, so "0" and "70000" return false. Empty text returns
                // false without logging.
                if(nPort < 1 || nPort > 65535)
                    return bValid;
            } catch (NumberFormatException e) {
                Log.exceptionLog(e.getMessage());
                return bValid;
            }
            this.destport = strDestPort;
            bValid = true;
        }

        return bValid;
    }

    public String getDestPort(){ return this.destport; }

    public boolean setMacAddr(String MacAddr) {
        boolean bValid = false;

        // Six colon-separated hex pairs in either case are required, such as "00:1A:2b:3C:4d:5E",
        // and dash separators fail.
        if (!MacAddr.isEmpty() && MacAddr.matches("([0-9a-fA-F]{2}:){5}([0-9a-fA-F]{2})")) {
            this.macaddr = MacAddr;
            bValid = true;
        }

        return bValid;
    }

    public String getMacAddr() {
        return this.macaddr;
    }

    public int SaveCommSettingFile() {
        return 0;
    }
}
