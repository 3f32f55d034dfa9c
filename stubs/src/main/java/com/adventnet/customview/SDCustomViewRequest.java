// Stand-in for the custom view request with a base table key.
package com.adventnet.customview;

public class SDCustomViewRequest extends CustomViewRequest {
}
