// Stand-in for the custom view manager (com.adventnet.customview.CustomViewManager): fetches the data of a custom view request.
package com.adventnet.customview;

public interface CustomViewManager {

    ViewData getData(CustomViewRequest customViewRequest) throws CustomViewException;

    CustomViewManagerContext getCustomViewManagerContext();
}
