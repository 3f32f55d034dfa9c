// Stand-in for the web client's look-ups.
package com.adventnet.client.util;

public class LookUpUtil {
}
