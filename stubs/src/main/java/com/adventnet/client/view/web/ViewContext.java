// Stand-in for the web client's view context.
package com.adventnet.client.view.web;

public class ViewContext {
}
