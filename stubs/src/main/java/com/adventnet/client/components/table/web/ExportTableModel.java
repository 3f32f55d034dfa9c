// Stand-in for the web client's export table model.
package com.adventnet.client.components.table.web;

public class ExportTableModel {
}
