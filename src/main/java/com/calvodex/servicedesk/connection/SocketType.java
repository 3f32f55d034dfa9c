/*
 * Names the three ways a connection can be opened: plain, TLS from the start, or upgraded with
 * STARTTLS.
 */
package com.calvodex.servicedesk.connection;

public enum SocketType {
    PLAIN, SSL, STARTTLS
}
