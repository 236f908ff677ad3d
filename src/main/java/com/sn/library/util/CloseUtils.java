/*
 * Closes streams in order and skips nulls; each IOException is printed and swallowed, so one
 * failing close never stops the rest.
 */
package com.sn.library.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * 关闭流的工具类
 */
public class CloseUtils {

	/**
	 * 关闭IO，null会被跳过，关闭时的异常只打印
	 * 
	 * @param closeables
	 */
	public static void closeIO(Closeable... closeables) {
		if (closeables == null)
			return;
		for (Closeable closeable : closeables) {
			if (closeable != null) {
				try {
					closeable.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
