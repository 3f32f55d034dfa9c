package com.calvodex.sdpod.v3api.entity;

/**
 * A file a field's value stands for: its name and where it is stored.
 */
public class FileObject {

	private final String name;
	private final String path;

	public FileObject(String name, String path) {
		this.name = name;
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}
}
