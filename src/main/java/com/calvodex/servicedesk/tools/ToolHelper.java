/*
 * Decides whether the current OS user may operate on the server install. The user qualifies by
 * owning the directory named by the server.home system property, or, on Windows only, by belonging
 * to a fixed administrator group SID. Progress and failures are printed to System.out.
 */
package com.calvodex.servicedesk.tools;

import com.sun.security.auth.module.NTSystem;

import java.io.PrintStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.UserPrincipal;
import java.util.Locale;

public class ToolHelper {
	private static final PrintStream OUT = System.out;

	public static boolean checkPermission() {
		// Lower-casing with Locale.ENGLISH keeps the "windows" check stable under any default
		// locale.
		String osName = System.getProperty("os.name").trim().toLowerCase(Locale.ENGLISH);
		boolean isWindows = osName.contains("windows");
		String serverHome = System.getProperty("server.home");
		if (isCurrentUserOwner(serverHome, isWindows)) {
			OUT.println("Current User is the owner of the server home");
			return true;
		}
		// The admin fallback is only tried on Windows, since NTSystem reads Windows account data.
		if (isWindows && isCurrentUserAdmin()) {
			OUT.println("Current User is an administrator");
			return true;
		}
		return false;
	}

	public static boolean isCurrentUserAdmin() {
		try {
			OUT.println("Checking whether the current user is an administrator...");
			NTSystem ntSystem = new NTSystem();
			String[] groupSIDs = ntSystem.getGroupIDs();
			for (String groupSID : groupSIDs) {
				// The fixed group SID is compared case-insensitively; any matching group returns
				// true at once.
				if (groupSID.equalsIgnoreCase("S-1-5-32-544")) {
					return true;
				}
			}
		} catch (Exception e) {
			OUT.println("Exception while checking whether the current user is an administrator");
			e.printStackTrace();
			OUT.println(e.getMessage());
		}
		OUT.println("Current user is not an administrator");
		return false;
	}
	/**
	 * On Windows, the hash code of the owner principal is compared with the hash code of the
	 * current user's SID string. Elsewhere, the owner name is compared with user.name, ignoring
	 * case. Any exception returns false, including a null path when server.home is unset.
	 */
	private static boolean isCurrentUserOwner(String folderPath, boolean isWindows) {
		try {
			OUT.println("Checking whether the current user is the owner of the server home...");
			Path path = FileSystems.getDefault().getPath(folderPath);
			UserPrincipal owner = Files.getOwner(path);
			if (isWindows) {
				NTSystem ntSystem = new NTSystem();
				String userSID = ntSystem.getUserSID();
				int ownerHashCode = owner.hashCode();
				int userSIDHashCode = userSID.hashCode();
				return ownerHashCode == userSIDHashCode;
			} else {
				String currentUserName = System.getProperty("user.name");
				String ownerName = owner.getName();
				return currentUserName.equalsIgnoreCase(ownerName);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
