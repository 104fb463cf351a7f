/*
 * Prints a fixed dotted version string, built from literal parts, to standard output.
 */
package air.com.qwickserve.mobile.kdu;

public class GetVersionCode {

    public static void main(String[] args) {
        final String version = new StringBuilder()
                .append("").append(6).append(".")
                .append("0").append(".")
                .append("270").toString();
        System.out.println(version);
    }
}
