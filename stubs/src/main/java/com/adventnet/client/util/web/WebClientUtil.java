// Stand-in for the web client's helpers.
package com.adventnet.client.util.web;

public class WebClientUtil {
}
