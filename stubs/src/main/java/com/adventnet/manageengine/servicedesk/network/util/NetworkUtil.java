// Stand-in for the network helper (com.adventnet.manageengine.servicedesk.network.util.NetworkUtil): the host name
// of an address, by a reverse lookup.
package com.adventnet.manageengine.servicedesk.network.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetworkUtil {
    public String getDNSName(String address) throws UnknownHostException {
        return InetAddress.getByName(address).getCanonicalHostName();
    }
}
