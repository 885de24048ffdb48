package de.mibetix.zvt.verifone.apdu;

import de.mibetix.zvt.verifone.apdu.api.AbortAPDU;
import de.mibetix.zvt.verifone.apdu.api.CompletionAPDU;
import de.mibetix.zvt.verifone.apdu.api.IntermediateStatusInformationAPDU;
import de.mibetix.zvt.verifone.apdu.api.PrintLineAPDU;
import de.mibetix.zvt.verifone.apdu.api.ResponseAPDU;
import de.mibetix.zvt.verifone.apdu.api.StatusInformationAPDU;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Base type of all APDUs, identified by a command byte and a function byte. Subclasses supply the
 * payload, and apdus collects APDUs added through append().
 */
public abstract class APDU {

	public static final int EVENT_CONNECT = 0;
	public static final int EVENT_DATA = 1;
	public static final int EVENT_IDLE = 2;
	public static final int EVENT_DISCONNECT = 3;
	public static final int EVENT_APDU = 4;

	private final ArrayList<APDU> apdus = new ArrayList<APDU>();

	private byte[] data = null;

	private final int command;
	private final int function;

	public APDU(int command, int function) {
		this.command = command;
		this.function = function;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return this.data;
	}

	/**
	 * The frame is command, function, one length byte, then the payload. For example, an empty
	 * payload with 04 0f gives 04 0f 00. write(int) keeps only the low 8 bits, so the payload must
	 * stay below 256 bytes.
	 */
	public static byte[] buildAPDU(APDU apdu) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(apdu.getCommand());
		baos.write(apdu.getFunction());
		byte[] byteArray = apdu.buildRawAPDU();
		baos.write(byteArray.length);
		baos.write(byteArray);
		return baos.toByteArray();
	}

	public abstract byte[] buildRawAPDU() throws IOException;

	/**
	 * Schreibt einen String in out
	 * 
	 * Je zwei Zeichen werden als Dezimalzahl geparst und als ein Byte
	 * geschrieben, z.B. "4107" wird zu den Bytes 41 07. Ein einzelnes
	 * uebriges Zeichen am Ende wird ignoriert.
	 * 
	 * @param out
	 * @param s
	 * @throws IOException
	 */
	public void write(OutputStream out, String s) throws IOException {
		// A pair that is not a decimal number throws NumberFormatException.
		for (int i = 0; i < s.length() / 2; i++) {
			out.write(Integer.parseInt(s.substring(i * 2, i * 2 + 2)));
		}
	}

	/**
	 * Schreibt eine Long in out
	 * 
	 * Die untersten "digits" Dezimalstellen von n werden als gepackte BCD
	 * geschrieben, beginnend mit der hoechsten Stelle. Jedes write schreibt 2
	 * Stellen; bei ungerader Stellenzahl wird die letzte Stelle nicht
	 * geschrieben.
	 * 
	 * @param out
	 * @param n
	 * @param digits
	 * @throws IOException
	 */
	public void write(OutputStream out, long n, int digits) throws IOException {
		if (digits > 0) {
			int pos = 0;
			int bcd = 0;
			// Example: n=12345 with digits=6 gives 01 23 45, digits=4 gives 23 45 (higher digits
			// are dropped), and n=123 with digits=3 gives 12 30.
			for (int k = digits - 1; k >= 0; k--) {
				long p = (long) Math.pow(10, k);
				long d = (n / p) % 10;
				if (pos == 0) {
					bcd = ((int) d) << 4;
					pos = 1;
				} else {
					bcd += d;
					out.write(bcd);
					pos = 0;
				}
			}
			if (pos == 1) {
				// an odd number of digits: the last one in the high nibble
				out.write(bcd);
			}
		}
	}

	/**
	 * Liest aus is "digits" viele Dezimalstellen (gepackte BCD) und gibt die
	 * zugehoerige Zahl zurueck
	 * 
	 * - Es werden zwei Nibbles pro Byte gelesen, hoechste Stelle zuerst
	 * 
	 * @param is
	 *            {@link InputStream} von dem gelesen werden soll
	 * @param digits
	 *            Anzahl der Dezimalstellen, die gelesen werden sollen
	 * @return gelesener Wert
	 * @throws IOException
	 */
	public long read(InputStream is, int digits) throws IOException {
		// Example: bytes 01 23 45 with digits=6 give 12345. With an odd digit count, the low
		// nibble of the last byte is ignored. End of stream is not detected, so the caller must
		// make sure enough bytes remain.
		long num = 0;
		if (digits > 0) {
			int pos = 0;
			int bcd = 0;

			for (int k = digits - 1; k >= 0; k--) {
				long p = (long) Math.pow(10, k);
				if (pos == 0) {
					bcd = is.read();
					num += (bcd >> 4) * p;
					pos = 1;
				} else {
					num += (bcd & 0xf) * p;
					pos = 0;
				}
			}
		}
		return num;
	}

	/**
	 * Liest aus is bis ein Byte == stop gefunden wurde - Konvertiert alle Bytes
	 * bis zur ersten Stelle, die gleich stop ist in einen String
	 * 
	 * @param is
	 *            {@link InputStream} von dem gelesen werden soll
	 * @param stop
	 *            Endezeichen
	 * @return String, oder null wenn stop nicht gefunden wurde
	 * @throws IOException
	 */
	public String terminate(InputStream is, int stop) throws IOException {
		// Stops when nothing more is available, returning null if stop was never seen. Each byte
		// becomes the char with the same value, 0 to 255, whatever the charset.
		StringBuffer sb = new StringBuffer();		
		while (is.available() > 0) {
			int b = is.read();
			if (b == -1) {
				break;
			} else {
				if (b == stop) {
					return new String( sb);
				} else {
					sb.append( (char) b);					
				}
			}
		}
		return null;
	}

	/**
	 * Liest aus is len Bytes und gibt diese im angegebenen Zeichensatz als
	 * String zurueck
	 * 
	 * @param is
	 *            {@link InputStream} von dem gelesen werden soll
	 * @param len
	 *            Anzahl der zu lesenden Bytes
	 * @param charset
	 *            Zeichensatz
	 * @return String
	 * @throws IOException
	 */

	public String read(InputStream is, int len, Charset charset) throws IOException {
		// Uses a single read call. If it yields fewer than len bytes, EOFException is thrown. A
		// len of zero or less returns null without reading.
		if ( len > 0 ) {
			byte[] buffer = new byte[len];
			int length = is.read(buffer);
			if (length == -1 || length != len) {
				throw new EOFException();
			} else {
				if (length > 0) {
					return new String(buffer,charset);
				} else {
					//leerstring
					return null;
				}
			}
		} else {
			//wenn len = 0 dann kommen keine bytes 
			return null;
		}
	}
	

	/**
	 * APDUs keep the order in which they were appended, and copy() adds them to the caller's
	 * collection in that order.
	 */
	public void append(APDU apdu) {
		this.apdus.add(apdu);
	}

	public void copy(Collection<APDU> collection) {
		collection.addAll(this.apdus);
	}

	public int getCommand() {
		return command;
	}

	public int getFunction() {
		return function;
	}

	/**
	 * Factory Methode, die die passende APDU - Implementierung für command und
	 * function findet
	 * 
	 * @param command
	 * @param function
	 * @return APDU Subtype, oder null wenn keine Implementierung passt
	 */
	public static APDU parseAPDU(int command, int function) {
		// Returns null for any unknown command/function pair, so callers must handle null.
		if (command == ResponseAPDU.COMMAND && function == ResponseAPDU.FUNCTION) {
			return new ResponseAPDU();
		} else if (command == AbortAPDU.COMMAND && function == AbortAPDU.FUNCTION) {
			return new AbortAPDU();
		} else if (command == CompletionAPDU.COMMAND && function == CompletionAPDU.FUNCTION) {
			return new CompletionAPDU();
		} else if (command == PrintLineAPDU.COMMAND && function == PrintLineAPDU.FUNCTION) {
			return new PrintLineAPDU();
		} else if (command == StatusInformationAPDU.COMMAND && function == StatusInformationAPDU.FUNCTION) {
			return new StatusInformationAPDU();
		} else if (command == IntermediateStatusInformationAPDU.COMMAND && function == IntermediateStatusInformationAPDU.FUNCTION) {
			return new IntermediateStatusInformationAPDU();
		}
		return null;
	}

}
