// Stand-in for the Casio cash register's device library (jp.co.casio.caios.framework.device), which
// we lack: the constants SerialCom.open takes.
package jp.co.casio.caios.framework.device;

public class DeviceCommon {
    public static int DEVICE_MODE_COMMON = 0;
    public static String DEVICE_HOST_LOCALHOST = "localhost";
}
