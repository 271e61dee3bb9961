/*
 * Writes, reads and deletes one private file per name, holding text as UTF-8, so LoadFile returns
 * exactly what SaveFile wrote.
 */
package com.rallerio.helper;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Keeps a notification's data under its actionId in the app's private storage, so that the game
 * can read it after the process has been restarted.
 */
public class Utils {

	public static void SaveFile(Context context, String name, String data) throws IOException
	{
		// MODE_PRIVATE truncates an existing file of that name, so saving again replaces the
		// earlier data.
		try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
			out.write(data.getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Returns what SaveFile kept under name, or null when nothing is kept.
	 */
	public static String LoadFile(Context context, String name)
	{
		try (FileInputStream in = context.openFileInput(name)) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// The loop ends when read returns -1. Bytes are decoded only after all chunks are
			// joined, so a character split across two reads stays intact.
			for (int n; (n = in.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, n);
			}
			return bytes.toString(StandardCharsets.UTF_8.name());
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			// Any read error other than a missing file is rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	public static void DeleteFile(Context context, String name)
	{
		context.deleteFile(name);
	}
}
