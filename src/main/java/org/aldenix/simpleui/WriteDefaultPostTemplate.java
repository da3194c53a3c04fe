/*
 * Writes a fixed eight-line template to the given file, replacing any earlier content; each line
 * is a leading token, mostly followed by one or more field names.
 */
package org.aldenix.simpleui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

public class WriteDefaultPostTemplate {
	public static void writeDefaultFile(File file) throws IOException {
		// Opening without append truncates an existing file, and the IOException in the signature
		// can only come from this constructor, since PrintWriter's println reports no exceptions.
		FileOutputStream fos = new FileOutputStream(file);
		PrintWriter pw = new PrintWriter(fos);
		pw.println("STRC SUBJECT");
		pw.println("STR KEYWORDS");
		pw.println("NUM RATING");
		pw.println("STRO FLAG CORRUPT INAPPROPRIATE");
		pw.println("COMMENT");
		pw.println("REF PREVIEW");
		pw.println("REF SUMMARY");
		pw.println("REF DUPLICATE");
		// Closing flushes the PrintWriter's buffer; without it the lines might never reach the
		// file.
		pw.close();
	}

}
