package com.calvodex.servicedesk.actionplugin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.Callable;

/**
 * Waits for a script's process to end, reading what it prints on the way, so that the caller can
 * give up on it after a time-out. The process comes back once it has ended.
 */
public class ExternalProcessWaitThread implements Callable<Process> {

	private final Process process;

	/**
	 * What the process printed, its lines joined as SDPScriptExecutor joins them when it waits
	 * itself.
	 */
	public String output = "";

	public ExternalProcessWaitThread(Process process) {
		this.process = process;
	}

	@Override
	public Process call() throws Exception {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			String line = null;
			while ((line = reader.readLine()) != null) {
				if (("").equals(output)) {
					output = output + line;
				} else {
					output = output + "\n" + line;
				}
			}
		}
		process.waitFor();
		return process;
	}
}
