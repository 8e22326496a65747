/*
 * Resolves a named file inside a fixed subfolder of the app's internal files directory, creating
 * that subfolder first when it is absent.
 */
package com.quametia.maxxis.app.util;

import android.content.Context;

import java.io.File;

public class FileUtils {
	private static final String ZIP_PATH = "imageszip";

	public static File getZipFile(final Context context, final String name){
		File folder = new File(context.getFilesDir(),ZIP_PATH);
		if(!folder.exists())
			folder.mkdirs();
		return new File(folder,name);
	}



}
