// Stand-in for the custom view exception.
package com.adventnet.customview;

public class CustomViewException extends Exception {
}
