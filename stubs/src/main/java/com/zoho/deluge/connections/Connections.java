// Stand-in for the script engine's stored connection (com.zoho.deluge.connections.Connections).
package com.zoho.deluge.connections;

public class Connections implements IConnections {
}
