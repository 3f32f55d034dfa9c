// Stand-in for the custom view manager context.
package com.adventnet.customview;

public class CustomViewManagerContext {
}
