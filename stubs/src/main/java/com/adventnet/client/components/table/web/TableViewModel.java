// Stand-in for the web client's table view model.
package com.adventnet.client.components.table.web;

public class TableViewModel {
}
