// Stand-in for the script engine's connection (com.zoho.deluge.connections.IConnections).
package com.zoho.deluge.connections;

public interface IConnections {
}
