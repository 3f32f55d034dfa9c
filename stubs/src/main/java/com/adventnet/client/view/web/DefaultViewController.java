// Stand-in for the web client's default view controller.
package com.adventnet.client.view.web;

public class DefaultViewController {
}
