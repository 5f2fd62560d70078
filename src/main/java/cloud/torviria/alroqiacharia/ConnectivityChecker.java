package cloud.torviria.alroqiacharia;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether the device has a network connection: an interface other than loopback that is up.
 */
public class ConnectivityChecker {
    public static boolean isNetworkAvailable() {
        try {
            // getNetworkInterfaces can return null when there are none, and Collections.list then
            // throws; that is caught below and read as no network.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Any one such interface is enough, even one with no route out.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) return true;
            }
        } catch (SocketException | NullPointerException e) {
            // no interfaces to read
        }
        return false;
    }
}
