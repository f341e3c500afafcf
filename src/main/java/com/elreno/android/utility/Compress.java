package com.elreno.android.utility;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes a list of files into one zip archive, each under its own file name.
 */
public class Compress {

	private static final int BUFFER = 2048;

	private String[] files;
	private String zipFile;

	public Compress(String[] files, String zipFile) {
		this.files = files;
		this.zipFile = zipFile;
	}

	/**
	 * 0 when every file went into the archive; 1 when one could not be read (a null or missing
	 * path) or the archive could not be written.
	 */
	public int zip() {
		ZipOutputStream out = null;
		try {
			out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
			byte[] data = new byte[BUFFER];
			for (String file : files) {
				FileInputStream in = new FileInputStream(file);
				out.putNextEntry(new ZipEntry(file.substring(file.lastIndexOf("/") + 1)));
				int count;
				while ((count = in.read(data)) != -1) {
					out.write(data, 0, count);
				}
				in.close();
			}
			out.close();
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException ignored) {
			}
			return 1;
		}
	}
}
