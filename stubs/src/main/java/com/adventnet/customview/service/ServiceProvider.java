// Stand-in for the custom view service provider (com.adventnet.customview.service.ServiceProvider).
package com.adventnet.customview.service;

import com.adventnet.customview.CustomViewException;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;

public interface ServiceProvider {

    ViewData process(CustomViewRequest customViewRequest) throws CustomViewException;
}
