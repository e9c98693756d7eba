/*
 * Moves an attachment's file: it copies input to output, then deletes the input and the input's
 * parent folder, and returns the copy.
 */
package com.ralvera;

import java.io.File;
import java.io.IOException;

public final class FileAttachmentProcessor implements AttachmentFile.FileTransform {

	private static final ImageFiles
	fileCopier = new ImageFiles();

	@Override
	public final File transform(File input, File output) throws IOException {
		File copy = ImageFiles.copy(input, output);
		File parent = input.getParentFile();
		FileUtils.delete(input);
		FileUtils.delete(parent);

		return copy;
	}
}
