package com.adventnet.servicedesk.tools;

import com.adventnet.mfw.ConsoleOut;
import com.adventnet.servicedesk.server.utils.SDClientUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.framework.utils.crypto.EnDecryptAES256Impl;

import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.util.HashMap;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * The dialog of ChangeDBServer (without --console): the database server's type, host, port, user, password, database
 * name and, for SQL Server, the master key password, shown with the current settings; the server is checked, the
 * database created and the settings switched as the console does.
 */
public class ChangeDBServerGUI {

	public static void main(String[] args) throws Exception {
		if (GraphicsEnvironment.isHeadless()) {
			ConsoleOut.println("No display to show the dialog on: run ChangeDBServer --console");
			return;
		}
		if (new SDClientUtil().isServerAlreadyRunning()) {
			JOptionPane.showMessageDialog(null, "Server is running please shutdown and try again");
			return;
		}
		String active = ChangeDBServer.getActiveDBName();
		HashMap details = ChangeDBServer.getDBDetails(active, false);
		JComboBox<String> type = new JComboBox<String>(new String[] {"PostgreSQL", "MSSQL"});
		type.setSelectedIndex("mssql".equals(active) ? 1 : 0);
		JTextField host = new JTextField((String) details.get("HOST"));
		JTextField port = new JTextField((String) details.get("PORT"));
		JTextField user = new JTextField((String) details.get("USER"));
		JPasswordField password = new JPasswordField((String) details.get("PASSWORD"));
		JTextField dbName = new JTextField((String) details.get("DATABASE"));
		JPasswordField masterKey = new JPasswordField();
		JPanel form = new JPanel(new GridLayout(0, 2));
		Object[] rows = {"Database Server", type, "Host", host, "Port", port, "User", user, "Password", password, "Database Name", dbName,
				"Master Key Password (MSSQL)", masterKey};
		for (int i = 0; i < rows.length; i += 2) {
			form.add(new JLabel((String) rows[i]));
			form.add((java.awt.Component) rows[i + 1]);
		}
		if (JOptionPane.showConfirmDialog(null, form, "DB Server Setup wizard", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
			return;
		}
		String stype = type.getSelectedIndex() == 1 ? "mssql" : "postgres";
		String pwd = new String(password.getPassword());
		String running = ChangeDBServer.isDBServerRunning(stype, host.getText(), port.getText(), dbName.getText(), user.getText(), pwd, false);
		if (!"yes".equals(running)) {
			JOptionPane.showMessageDialog(null, running, "DB Server status : [ Not Available ]", JOptionPane.ERROR_MESSAGE);
			return;
		}
		String message;
		if ("postgres".equals(stype)) {
			new ChangeDBServer().updateDBConfigFile(stype, host.getText(), port.getText(), user.getText(), pwd, dbName.getText(), false);
			message = ChangeDBServer.createDB(stype, host.getText(), port.getText(), user.getText(), pwd, dbName.getText());
		} else {
			CryptoUtil.setEnDecryptInstance(new EnDecryptAES256Impl());
			String masKey = CryptoUtil.encrypt(new String(masterKey.getPassword()));
			message = ChangeDBServer.createDB(stype, host.getText(), port.getText(), user.getText(), pwd, dbName.getText(), masKey, false);
			if (message.indexOf("Database server not configured") < 0 && message.indexOf("Microsoft SQL Server 2005") < 0) {
				new ChangeDBServer().updateDBConfigFile(stype, host.getText(), port.getText(), user.getText(), pwd, dbName.getText(), false);
				new ChangeDBServer().saveMasterKeyPassword(masKey);
			}
		}
		JOptionPane.showMessageDialog(null, message);
	}
}
