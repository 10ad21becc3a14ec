package com.dorlarel.qride.persistence;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public abstract class DataLoaded {
	
	public abstract void onDataLoaded();
	public abstract void onDataFailed();

	/**
	 * The bytes of an icon that the loaders saved in the app's files under the name that their
	 * icon columns hold; null when there is no name or no such file.
	 */
	protected static byte[] readIconFile(Context context, String fileName) {
		if (fileName == null) {
			return null;
		}
		File file = new File(context.getFilesDir(), fileName);
		byte[] data = new byte[(int) file.length()];
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			in.readFully(data);
			return data;
		} catch (IOException e) {
			return null;
		}
	}
}
