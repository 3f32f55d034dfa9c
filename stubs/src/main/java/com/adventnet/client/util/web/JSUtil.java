// Stand-in for the web client's JavaScript string helpers.
package com.adventnet.client.util.web;

public class JSUtil {
}
