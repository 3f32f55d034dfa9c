// Stand-in for the custom view manager.
package com.adventnet.customview;

public interface CustomViewManager {
}
