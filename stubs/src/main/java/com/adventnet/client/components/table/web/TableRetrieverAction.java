// Stand-in for the web client's list view controller.
package com.adventnet.client.components.table.web;

public class TableRetrieverAction {
}
