// Stand-in for the custom view manager context (com.adventnet.customview.CustomViewManagerContext): the settings a
// manager's service providers share; the stand-in's manager has none.
package com.adventnet.customview;

public class CustomViewManagerContext {
}
