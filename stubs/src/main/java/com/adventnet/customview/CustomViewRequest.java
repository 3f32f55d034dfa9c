// Stand-in for the custom view request.
package com.adventnet.customview;

public class CustomViewRequest {
}
