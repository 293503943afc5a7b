/*
 * Turns brace-nested text resources into short arrays and string tables. On the instance side,
 * parseRoot skips to the first '{' of the wrapped stream, and parseArray recurses once per nested
 * brace to build a Vector tree. The read methods then walk that tree down to short[] leaves and
 * close the reader, so each instance serves one read. On the static side, readResourceText loads a
 * whole resource as UTF-8, and the text is split on quotes into string arrays or tables.
 */
package com.game.level;

import com.emulator.core.ResourceLoader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

public final class ShortTableReader extends InputStreamReader {
	/**
	 * Shared by every recursion level. It holds the last brace seen, so a closing list can tell
	 * whether a nested list closed inside it.
	 */
	private char lastBrace = 123;
	private char currentChar = 0;

	public ShortTableReader(InputStream inputStream) {
		super(inputStream);
	}

	private static Object getElement(Object obj, int index) {
		return ((Vector) obj).elementAt(index);
	}

	private static boolean isNumberChar(char c) {
		return Character.isDigit(c) || c == '-';
	}

	/**
	 * Expects text that starts with {" and separates entries with ",". Example {"ab","cd"}: from
	 * 2, the quote at 4 gives "ab". From 7, the quote at 9 gives "cd", and 12 then passes the
	 * length of 11.
	 */
	protected static String[] parseStringArray(String resourcePath) {
		String text = readResourceText(resourcePath);
		// Trimmed, so whitespace after the closing brace is not read as a further entry.
		text = text.trim();
		Vector vector = new Vector();

		int fromIndex = 2;
		while (fromIndex < text.length()) {
			int cursor = text.indexOf('"', fromIndex);
			vector.addElement(text.substring(fromIndex, cursor).trim());
			// A line break three characters after the quote means two more characters are skipped
			// before the next entry.
			if (cursor + 3 < text.length() && text.charAt(cursor + 3) == '\n') {
				fromIndex = cursor + 5;
			} else {
				fromIndex = cursor + 3;
			}
		}

		String[] result = new String[vector.size()];
		vector.copyInto(result);
		return result;
	}

	private static boolean isOpenBrace(char c) {
		return c == '{';
	}

	/**
	 * Each '}' except the outermost closes one group. Example {{"a","b"},{"c"}}: three braces give
	 * two groups. After "b" the next character is '}', so tableIndex becomes 1 and "c" is read.
	 * With no quote left, start jumps past the end.
	 */
	public static String[][] parseStringTable(String resourcePath) {
        String content = readResourceText(resourcePath).trim();
        int braceCount = 0;
        for (int i = 0; i < content.length(); i++) {
            if (content.charAt(i) == '}') {
                braceCount++;
            }
        }
        Vector[] vectors = new Vector[braceCount - 1];
        for (int i = 0; i < vectors.length; i++) {
            vectors[i] = new Vector();
        }
        int start = 1 + content.indexOf('\"');
        int tableIndex = 0;
        while (start < content.length()) {
            int end = content.indexOf('\"', start);
            vectors[tableIndex].addElement(content.substring(start, end).trim());
            if (content.charAt(end + 1) == '}') {
                tableIndex++;
                start = content.indexOf('\"', end + 1);
                if (start != -1) {
                    start++;
                } else {
                    // A start beyond the length ends the while loop.
                    start = content.length() + 1;
                }
            } else if (end + 3 < content.length() && content.charAt(end + 3) == '\n') {
                start = end + 5;
            } else {
                start = end + 3;
            }
        }
        String[][] result = new String[braceCount - 1][];
        for (int i = 0; i < vectors.length; i++) {
            result[i] = new String[vectors[i].size()];
            vectors[i].copyInto(result[i]);
        }
        return result;
    }

	private static String readResourceText(String resourcePath) {
        InputStream stream = ResourceLoader.open(resourcePath);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            int oneByte;
            while ((oneByte = stream.read()) != -1) {
                buffer.write(oneByte);
            }
            stream.close();
            // The whole resource is buffered before decoding so multi-byte UTF-8 characters are
            // not split; a failure is thrown on with its cause.
            return new String(buffer.toByteArray(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

	private static boolean isCloseBrace(char c) {
		return c == '}';
	}

	/**
	 * Text before the first '{' is ignored, and lastBrace is reset so the parse starts as if a
	 * brace had just opened.
	 */
	private Object parseRoot() throws IOException {
		currentChar = 0;
		currentChar = (char) this.read();

		for (lastBrace = '{'; currentChar != '{';
				currentChar = (char) this.read()) {
			;
		}

		return parseArray();
	}

	/**
	 * Reads up to the matching '}' and returns a short[] for a list of numbers or a Vector for a
	 * list of lists. A number is stored, wrapped in a Slot, once a non-number character follows
	 * it.
	 */
	private Object parseArray() throws IOException {
		boolean inNumber = false;
		int num = 0;
		int sign = 1;
		Vector items = new Vector();

		while (true) {
			if (isCloseBrace(currentChar) || isOpenBrace(currentChar)) {
				lastBrace = currentChar;
			}

			currentChar = (char) read();

			if (!isNumberChar(currentChar)) {
				if (inNumber) {
					items.addElement(new Slot(this, num));
				}
				inNumber = false;
			}

			// A comma, full-width comma or '}' resets num and sign; the finished number was
			// already added above.
			if (currentChar == ',' || currentChar == '，' || isCloseBrace(currentChar)) {
				sign = 1;
				num = 0;
			}

			if (isNumberChar(currentChar)) {
				if (currentChar != '-') {
					// Each digit is scaled by sign, so "-12" gives -1, then -1·10 + 2·-1 = -12.
					num = num * 10 + (Character.digit(currentChar, 10) * sign);
					inNumber = true;
				} else {
					sign = -1;
				}
			}

			if (isOpenBrace(currentChar)) {
				items.addElement(parseArray());
			} else if (isCloseBrace(currentChar)) {
				// lastBrace still holding '{' means no nested list was closed inside this one, so
				// this is a leaf list converted to short[] with each value truncated to 16 bits.
				if (isOpenBrace(lastBrace)) {
					short[] values = new short[items.size()];
					for (int i = 0; i < values.length; i++) {
						values[i] = (short) ((Slot) items.elementAt(i)).value;
					}
					return values;
				}

				return items;
			}
		}
	}

	/**
	 * Expects three nesting levels, so {{{1,2},{3}}} gives one group of two rows. A failure is
	 * printed and not rethrown.
	 */
	public final short[][][] readShortCube() {
		short[][][] result = null;
		try {
			Object root = parseRoot();
			result = new short[((Vector) root).size()][][];
			for (short i = 0; i < result.length; i++) {
				result[i] = new short[((Vector) getElement(root, i)).size()][];
				for (short j = 0; j < result[i].length; j++) {
					result[i][j] = (short[]) getElement(getElement(root, i), j);
				}
			}
			this.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Walks the tree the same way as readShortCube, but rethrows a failure as RuntimeException.
	 */
	public final short[][] readShortMatrix() {
		short[][][] cube = null;
		try {
			Object root = parseRoot();
			cube = new short[((Vector) root).size()][][];
			for (short i = 0; i < cube.length; i++) {
				cube[i] = new short[((Vector) getElement(root, i)).size()][];
				for (short j = 0; j < cube[i].length; j++) {
					cube[i][j] = (short[]) getElement(getElement(root, i), j);
				}
			}
			this.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		// Only the first outer group is returned.
		return cube[0];
	}

	/**
	 * Returns the first row of the first group, so {{{1,-2},{3}}} gives {1,-2}.
	 */
	public final short[] readShortVector() {
		short[][][] cube = null;
		try {
			Object root = parseRoot();
			cube = new short[((Vector) root).size()][][];
			for (short i = 0; i < cube.length; i++) {
				cube[i] = new short[((Vector) getElement(root, i)).size()][];
				for (short j = 0; j < cube[i].length; j++) {
					cube[i][j] = (short[]) getElement(getElement(root, i), j);
				}
			}
			this.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return cube[0][0];
	}
}
