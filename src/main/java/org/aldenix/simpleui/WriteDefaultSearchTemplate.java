/*
 * Writes a fixed seventeen-line template to the given file, replacing any earlier content; some
 * lines are bare tokens, others name a field after the token.
 */
package org.aldenix.simpleui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import org.aldenix.filehander.FileHandler;

public class WriteDefaultSearchTemplate {
	public static void writeDefaultFile(File file) throws IOException {
		FileOutputStream fos = new FileOutputStream(file);
		PrintWriter pw = new PrintWriter(fos);
		pw.println("DATES");
		pw.println("PDATES");
		pw.println("ORS SUBJECT");
		pw.println("ORS COMMENT");
		pw.println("ORS KEYWORDS");
		pw.println("ANDS KEYWORDS");
		// The field name is taken from FileHandler.FILENAME, so this line follows that constant
		// rather than a literal.
		pw.println("ORS " + FileHandler.FILENAME);
		pw.println("LESS RATING");
		pw.println("GREATER RATING");
		pw.println("EXCLUDEO FLAG CORRUPT INAPPROPRIATE");
		pw.println("EXCLUDEREF DUPLICATE");
		pw.println("HASREF PREVIEW");
		pw.println("HASREF SUMMARY");
		pw.println("HASREF DUPLICATE");
		pw.println("REF");
		pw.println("INCPEERS");
		pw.println("EXPEERS");
		// Closing flushes the buffered lines to the file.
		pw.close();
	}
	
}
