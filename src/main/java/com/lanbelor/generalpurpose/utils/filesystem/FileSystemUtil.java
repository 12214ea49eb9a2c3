package com.lanbelor.generalpurpose.utils.filesystem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileSystemUtil {

	/**
	 * @return all bytes of the file
	 */
	public static byte[] readFromFile(File f) throws IOException {
		return Files.readAllBytes(f.toPath());
	}

	/**
	 * writes the bytes to the file, an existing file is overwritten
	 */
	public static void writeBytesToFile(File f, byte[] b) throws IOException {
		Files.write(f.toPath(), b);
	}
}
