/*
 * File helpers built on java.io.File: the create helpers make missing parent directories, copyFile
 * and readFile2String stream through copy, and caught failures are printed and turned into a false
 * or null result instead of thrown.
 */
package com.sn.library.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件工具类
 */
public class FileUtils {

	/**
	 * 目录已存在或者创建成功时为true，同名文件存在时为false
	 * 
	 * @param dirPath
	 * @return
	 */
	public static boolean createOrExistsDir(String dirPath) {
		File dir = new File(dirPath);
		// mkdirs also creates missing parents; an existing plain file at dirPath gives false
		// rather than being replaced.
		return dir.exists() ? dir.isDirectory() : dir.mkdirs();
	}

	/**
	 * 文件已存在或者创建成功时为true，缺少的父目录一并创建
	 * 
	 * @param filePath
	 * @return
	 */
	public static boolean createOrExistsFile(String filePath) {
		return createOrExistsFile(new File(filePath));
	}

	public static boolean createOrExistsFile(File file) {
		// An existing directory at that path gives false.
		if (file.exists())
			return file.isFile();
		// The absolute form gives a relative name such as "a.txt" a parent directory; the parent
		// is null only at the file-system root.
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !createOrExistsDir(parent.getPath()))
			return false;
		try {
			return file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 复制文件，目标文件已存在时被覆盖
	 * 
	 * @param srcFilePath
	 * @param destFilePath
	 * @return 是否复制成功
	 */
	public static boolean copyFile(String srcFilePath, String destFilePath) {
		File srcFile = new File(srcFilePath);
		File destFile = new File(destFilePath);
		// The destination is created, with its parents, before copying; an existing destination is
		// truncated when opened.
		if (!srcFile.isFile() || !createOrExistsFile(destFile))
			return false;
		InputStream is = null;
		OutputStream os = null;
		try {
			is = new FileInputStream(srcFile);
			os = new FileOutputStream(destFile);
			copy(is, os);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			CloseUtils.closeIO(is, os);
		}
	}

	/**
	 * 文件不存在或者删除成功时为true
	 * 
	 * @param file
	 * @return
	 */
	public static boolean deleteFile(File file) {
		// A directory gives false, because only plain files pass isFile.
		return !file.exists() || (file.isFile() && file.delete());
	}

	/**
	 * 删除目录及其中所有内容，目录不存在时为true
	 * 
	 * @param dirPath
	 * @return
	 */
	public static boolean deleteDir(String dirPath) {
		return deleteDir(new File(dirPath));
	}

	private static boolean deleteDir(File dir) {
		if (!dir.exists())
			return true;
		if (!dir.isDirectory())
			return false;
		// listFiles returns null on an I/O error; the final delete then fails for a non-empty
		// directory.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				// Depth-first: a subdirectory is emptied before it is deleted. The first failure
				// stops the walk and leaves what was already deleted gone.
				if (file.isFile() ? !file.delete() : !deleteDir(file))
					return false;
			}
		}
		return dir.delete();
	}

	/**
	 * 以charsetName编码读取整个文件，文件不存在或者读取失败时为null
	 * 
	 * @param filePath
	 * @param charsetName
	 * @return
	 */
	public static String readFile2String(String filePath, String charsetName) {
		File file = new File(filePath);
		if (!file.isFile())
			return null;
		InputStream is = null;
		try {
			is = new FileInputStream(file);
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			copy(is, os);
			// An unknown charsetName throws UnsupportedEncodingException, an IOException, so the
			// result is null.
			return new String(os.toByteArray(), charsetName);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			CloseUtils.closeIO(is);
		}
	}

	/**
	 * 把is的内容全部写入os，两个流都不关闭
	 */
	public static void copy(InputStream is, OutputStream os) throws IOException {
		// read may return fewer bytes than the buffer holds, so only len bytes are written.
		// Example: a 20000-byte stream is written as 8192, 8192 and 3616.
		byte[] buffer = new byte[8192];
		int len;
		while ((len = is.read(buffer)) != -1) {
			os.write(buffer, 0, len);
		}
	}
}
