/*
 * Reads and writes JSON and cache files for the app: JSON files are copied from assets into the
 * internal files directory and parsed with fastjson into maps, and network data is kept as raw
 * bytes in the cache directory. A lazily created singleton holds the context, and every path is
 * built on getContext, which falls back to the global app when no context was given. Reads go
 * through read, which drains and closes the stream, and writes through write, which replaces the
 * file.
 */
package com.pelmelio.huicat.utils;

import android.content.Context;

import com.pelmelio.huicat.Global.Global;
import com.pelmelio.huicat.HuiCatApp;
import com.alibaba.fastjson.JSON;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * 文件工具：界面/数据 JSON（assets 复制到内部存储 files 目录）和网络缓存（cache 目录）
 */
public class FileUtil {

	private static FileUtil instance = null;

	private Context context;

	private FileUtil(Context context) {
		this.context = context;
	}

	/**
	 * 单例；context 取第一次传入的非 null 值，否则用当前应用
	 */
	public static synchronized FileUtil getInstance(Context context) {
		if (instance == null) {
			// Created with no context so that the first non-null context passed is kept, as its
			// application context; later contexts are ignored.
			instance = new FileUtil(null);
		}
		if (instance.context == null && context != null) {
			instance.context = context.getApplicationContext();
		}
		return instance;
	}

	private Context getContext() {
		if (context != null) {
			return context;
		}
		return Global.app != null ? Global.app : HuiCatApp.getApp();
	}

	/**
	 * 把 assets 里的文件复制到内部存储（同名）
	 */
	public void copyJsonFileToStorage(String assetName) throws IOException {
		// The asset is read fully before writing, and an existing file of the same name is
		// overwritten.
		write(new File(getContext().getFilesDir(), assetName),
				read(getContext().getAssets().open(assetName)));
	}

	/**
	 * 内部存储里是否有 name.json
	 */
	public boolean isDataFileExist(String name) {
		return new File(getContext().getFilesDir(), name + ".json").exists();
	}

	/**
	 * 读取内部存储里的 JSON 文件（文件名带 .json）；没有或读不出时返回 null
	 */
	public Map<String, Object> getDicDataFromFile(String fileName) {
		try {
			return parse(new FileInputStream(new File(getContext().getFilesDir(), fileName)));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 读取 assets 里的 JSON 文件；参数可以是文件名或 URL（取最后一段路径）。没有时返回 null
	 */
	public Map<String, Object> getDicDataFromAsset(String nameOrUrl) {
		// With no slash, lastIndexOf gives -1 and the whole string is the name; a URL ending in
		// /home.json opens home.json.
		String name = nameOrUrl.substring(nameOrUrl.lastIndexOf('/') + 1);
		try {
			return parse(getContext().getAssets().open(name));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 缓存目录里是否有该文件
	 */
	public boolean hasFile(String cacheName) {
		return new File(getContext().getCacheDir(), cacheName).exists();
	}

	/**
	 * 读取缓存文件的文本
	 */
	public String readSDFile(String cacheName) throws IOException {
		return new String(read(new FileInputStream(new File(getContext().getCacheDir(), cacheName))), "UTF-8");
	}

	/**
	 * 写缓存文件
	 */
	public void writeStorageFileCache(String fileName, byte[] data) throws IOException {
		write(new File(getContext().getCacheDir(), fileName), data);
	}

	private static Map<String, Object> parse(InputStream in) throws IOException {
		return JSON.parseObject(new String(read(in), "UTF-8"));
	}

	/**
	 * 读出流的全部字节，并关闭它
	 */
	private static byte[] read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static void write(File file, byte[] data) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}
}
