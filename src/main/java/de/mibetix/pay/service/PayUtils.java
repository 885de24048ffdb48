/*
 * Two static helpers write a whole string to a file and read a whole file back as a string. Both
 * close their streams in a finally block and swallow errors from closing, so only errors from
 * opening, writing or reading reach the caller.
 */
package de.mibetix.pay.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;

/**
 * File helpers of the pay threads
 */
public class PayUtils {

	/**
	 * Replaces any earlier content of the file and creates missing parent folders first.
	 */
	public static void write(
	  final File file,
	  final String content
	) throws IOException {

	  file.getParentFile().mkdirs();
	  
	  PrintWriter w = null;
    FileOutputStream out = null;

    try {
      
      out = new FileOutputStream(file);
      w = new PrintWriter(out);
      
      w.print(content);
      w.flush();
      // Closing here and then clearing both references keeps the finally block from closing the
      // streams a second time after success.
      w.close();
      w = null;
      out = null;

    } finally {
      if (w != null) {
        try {
          w.close();
        } catch (Exception ignore) {
        }
      }
      if (out != null) {
        try {
          out.close();
        } catch (Exception ignore) {
        }
      }
    }
	}

	public static String read(
    final File file
	) throws IOException {
    
    LineNumberReader rdr = null;
    FileInputStream in = null;
    
		try {
		  in = new FileInputStream(file);
			// Bytes are decoded with the platform's default charset, just as PrintWriter in write
			// encodes with it.
			rdr = new LineNumberReader(new InputStreamReader(in));
			StringBuffer buf = new StringBuffer();
			String l;
			// Each line is ended with CRLF whatever its original ending was, so a last line
			// without a line break gains one, and an empty file gives "".
			while ((l = rdr.readLine()) != null) {
				buf.append(l);
				buf.append("\r\n");
			}
			return buf.toString();

		} finally {
			if (rdr != null) {
				try {
					rdr.close();
				} catch (Exception ignore) {
				}
			}
	    if (in != null) {
	      try {
	        in.close();
	      } catch (Exception ignore) {
	      }
	    }

		}
	}
}
