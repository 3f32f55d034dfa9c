// Stand-in for the custom view data.
package com.adventnet.customview;

public class ViewData {
}
