package cn.gov.gallador.tsm.tool.cap.component;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Unpacks and packs CAP (zip) files.
 */
public class ZipUtil {

	/** Unpacks the zip into the folder; returns the paths of the files written. */
	public static List<String> unZipFiles(String zipPath, String destDir) throws IOException {
		List<String> files = new ArrayList<String>();
		ZipFile zip = new ZipFile(zipPath);
		try {
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				File out = new File(destDir, entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				out.getParentFile().mkdirs();
				InputStream in = zip.getInputStream(entry);
				Files.copy(in, out.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				in.close();
				files.add(out.getPath());
			}
		} finally {
			zip.close();
		}
		return files;
	}

	/**
	 * Packs the file or folder src into the zip, its entries named from src's own name on, under
	 * the folder path inside the zip (none when null).
	 */
	public static void ZipFiles(File zip, String path, File src) throws IOException {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		try {
			add(out, path == null ? "" : path, src);
		} finally {
			out.close();
		}
	}

	private static void add(ZipOutputStream out, String prefix, File f) throws IOException {
		String name = prefix + f.getName();
		if (f.isDirectory()) {
			File[] children = f.listFiles();
			java.util.Arrays.sort(children);
			for (File c : children)
				add(out, name + "/", c);
			return;
		}
		out.putNextEntry(new ZipEntry(name));
		Files.copy(f.toPath(), out);
		out.closeEntry();
	}
}
