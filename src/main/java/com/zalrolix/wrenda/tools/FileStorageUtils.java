/*
 * Stores one Serializable object per file in the app's private internal storage using Java
 * serialization, reads it back, and deletes it. Every failure is printed and swallowed, so callers
 * only ever see a null read or a silent no-op.
 */
package com.zalrolix.wrenda.tools;

import android.content.Context;

import com.zalrolix.wrenda.PurpleRainApp;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class FileStorageUtils {
	/**
	 * save serializable object to file on internal storage
	 */
	public static void saveSerializableObjectToFile(Serializable obj, String fileName) {
		FileOutputStream fos = null;
		ObjectOutputStream out = null;
		try {
			// MODE_PRIVATE replaces any existing file with this name, so each save overwrites the
			// previous object instead of appending to it.
			fos = PurpleRainApp.getLastInstance().openFileOutput(fileName, Context.MODE_PRIVATE);
			out = new ObjectOutputStream(fos);
			out.writeObject(obj);
			fos.getFD().sync();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					// Closing the object stream also closes the FileOutputStream it wraps.
					out.close();
				} catch (IOException e) {
				}
			}
		}

	}

	/**
	 * read object from file on internal storage
	 */
	public static Serializable readSerializableObjectFromFile(String fileName) {
		Serializable obj = null;
		ObjectInputStream in = null;
		try {
			FileInputStream fis = PurpleRainApp.getLastInstance().openFileInput(fileName);
			in = new ObjectInputStream(fis);
			// A missing file, bytes that are not serialized data, or a class this build cannot
			// load each end in a catch below and leave obj null.
			obj = (Serializable) in.readObject();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}

		// A null return cannot tell "nothing usable stored" apart from a stored null.
		return obj;
	}

	/**
	 * delete file
	 * @param fileName the name of the file on internal storage
	 */
	public static void deleteFile(String fileName){
		try {
			// Context.deleteFile returns false when no such file exists; the result is ignored, so
			// deleting a missing name does nothing.
			PurpleRainApp.getLastInstance().deleteFile(fileName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
