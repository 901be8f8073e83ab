package com.alnoro.wrenda.commonlibrary.tools;

/** The file helpers under the name the network client uses; see {@link FileUtils}. */
public class FileUtil extends FileUtils {
}
