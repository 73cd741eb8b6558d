/*
 * Reverses the drawing direction of SVG path data. toReversedPath first rewrites the path through
 * toAbsolutePath into absolute M, L, Q, C, A and Z commands with coordinates rounded to two
 * decimals, splits that into sub-paths at each M, reverses each with reverseSegments and joins
 * them with spaces, keeping the sub-paths in their original order. splitTokens and
 * normalizeSeparators do the tokenizing for both passes.
 */
package lib.shape;

import java.util.ArrayList;

import lib.log.Logger;

public class SvgPathConverter {
	/**
	 * Every command letter starts a new element, e.g. "M10,20l5-5" becomes ["", "M10 20 ", "l5
	 * -5"]; the first element holds whatever precedes the first letter and is skipped by
	 * toAbsolutePath.
	 */
	private static String[] splitTokens(String paramString) {
		return normalizeSeparators(paramString).replaceAll("([a-zA-Z])\\s?", "|$1").split("\\|");
	}

	private static String normalizeSeparators(String paramString) {
		// Commas and line breaks become spaces, a minus is detached from what precedes it but kept
		// on its number ("5-5" becomes "5 -5"), and each letter gets single spaces around it, so
		// tokens split cleanly on one space.
		return paramString.replaceAll("[,\n\r]", " ").replaceAll("-", " - ").replaceAll("-\\s+", "-").replaceAll("([a-zA-Z])", " $1 ").replaceAll("\\s+", " ").trim();
	}

	public static String toReversedPath(String paramString) {
		// When the absolute path starts with M, element 0 of this split is empty and each later
		// element is one sub-path; exactly two elements means a single sub-path, reversed whole.
		// An empty path yields an empty result.
		paramString = toAbsolutePath(paramString);
		String[] arrayOfString = paramString.replaceAll("M", "|M").split("\\|");
		if (arrayOfString.length == 2)
			return reverseSegments(paramString);
		StringBuilder stringBuilder = new StringBuilder();
		int i = 1;
		while (true) {
			if (i >= arrayOfString.length)
				return stringBuilder.toString();
			if (i > 1)
				stringBuilder.append(" ");
			stringBuilder.append(reverseSegments(arrayOfString[i].trim()));
			++i;
		}
	}

	// Collects the tokens of an absolute sub-path in reverse drawing order
	private static String reverseSegments(String paramString) {
		// Each command pushes its letter and controls before its end point, and points go in as y
		// then x, so reading the list from the back gives every end point followed by the letter
		// and controls that now lead to the previous end point. Example: M 10 20 L 30 20 L 30 40
		// stores 20 10 L 20 30 L 40 30, read back as 30 40 L 30 20 L 10 20 after the leading M.
		String[] arrayOfString = normalizeSeparators(paramString).split(" ");
		int j = arrayOfString.length;
		ArrayList<String> arrayList = new ArrayList<String>();
		for (int i = 0; i < j; i++) {
			String str2 = arrayOfString[i];

			switch (str2) {
				case "M": {
					String str = arrayOfString[++i];
					arrayList.add(arrayOfString[++i]);
					arrayList.add(str);
					break;
				}
				case "L": {
					String str = arrayOfString[++i];
					String str3 = arrayOfString[++i];
					arrayList.add(str2);
					arrayList.add(str3);
					arrayList.add(str);
					break;
				}
				case "Q": {
					String str = arrayOfString[++i];
					String str4 = arrayOfString[++i];
					String str5 = arrayOfString[++i];
					String str3 = arrayOfString[++i];
					// A quadratic control point is the same in both directions, so it is read back
					// unchanged as Q cx cy.
					arrayList.add(str4);
					arrayList.add(str);
					arrayList.add(str2);
					arrayList.add(str3);
					arrayList.add(str5);
					break;
				}
				case "C": {
					String str5 = arrayOfString[++i];
					String str4 = arrayOfString[++i];
					String str6 = arrayOfString[++i];
					String str7 = arrayOfString[++i];
					String str = arrayOfString[++i];
					String str3 = arrayOfString[++i];
					// Read backwards this gives x y C c2x c2y c1x c1y, so the two control points
					// swap roles.
					arrayList.add(str4);
					arrayList.add(str5);
					arrayList.add(str7);
					arrayList.add(str6);
					arrayList.add(str2);
					arrayList.add(str3);
					arrayList.add(str);
					break;
				}
				case "A": {
					String str = arrayOfString[++i];
					String str5 = arrayOfString[++i];
					String str8 = arrayOfString[++i];
					String str4 = arrayOfString[++i];
					String str7 = arrayOfString[++i];
					String str9 = "1";
					// the sweep flag flips when the arc is drawn backwards
					try {
						// Sweep 1 becomes 0; 0, a negative value or an unparseable token becomes
						// 1. Read backwards the arc is x y A rx ry rotation large-arc sweep.
						float f = Float.parseFloat(str7);
						str7 = str9;
						if ((int) f > 0)
							str7 = "0";
					} catch (Throwable localThrowable) {
						str7 = str9;
					}
					String str6 = arrayOfString[++i];
					String str3 = arrayOfString[++i];
					arrayList.add(str7);
					arrayList.add(str4);
					arrayList.add(str8);
					arrayList.add(str5);
					arrayList.add(str);
					arrayList.add(str2);
					arrayList.add(str3);
					arrayList.add(str6);
					break;
				}
				case "Z":
					// The leading space lets a final Z be moved to the end of the output below.
					arrayList.add(" Z");
					break;
				default:
					// Any other token is logged with up to three neighbours on each side, the
					// current one wrapped in >[ ]<, and then skipped on its own.
					paramString = "";
					for (int k = i - 3; k <= i + 3; k++) {
						if ((k >= 0) && (k < j)) {
							if (k == i)
								paramString += ">[";
							paramString = paramString + " " + arrayOfString[k] + " ";
							if (k == i)
								paramString += "]<";
						}
					}

					Logger.error(SvgPathConverter.class, "Expected absolute SVG path command. At vertex " + i + " (" + paramString + "). Either the path command is not an absolute path, or the path has become corrupted. Please check the data string.");
					break;
			}
		}
		int size = arrayList.size();
		if (size <= 0)
			return "";
		StringBuilder localStringBuilder = new StringBuilder();
		localStringBuilder.append("M ");
		paramString = "";
		// Only a final Z is moved to the end so the reversed sub-path stays closed; the remaining
		// entries are written from last to first.
		if (arrayList.get(size - 1).contains("Z")) {
			paramString = arrayList.remove(size - 1);
			size--;
		}
		for (int i = size - 1; i >= 0; i--) {
			String str = arrayList.get(i);
			if (i < size)
				localStringBuilder.append(" ");
			localStringBuilder.append(str);
		}
		return localStringBuilder.append(paramString).toString();
	}

	/**
	 * Example: 12.3456 becomes 12.35.
	 */
	private static float round2(float paramFloat) {
		return (float)(Math.round(paramFloat * 100.0D) / 100.0D);
	}

	// Converts every command of the path into its absolute form (H/V become L, T becomes Q, S becomes C)
	private static String toAbsolutePath(String paramString) {
		// Every coordinate is rounded with round2 before becoming the current point, so later
		// relative values build on rounded positions. Numbers are read in groups of 2 (M, L, T), 1
		// (H, V), 4 (Q, S), 6 (C) or 7 (A), and any that fail to parse count as 0.
		StringBuilder localStringBuilder = new StringBuilder();
		String[] arrayOfString = splitTokens(paramString);
		int k = arrayOfString.length;
		// current point
		float curX = 0.0F;
		float curY = 0.0F;
		// start point of the current sub-path
		float startX = 0.0F;
		float startY = 0.0F;
		// last control points, reflected by T and S
		float ctrlX = 0.0F;
		float ctrlY = 0.0F;
		float ctrl2X = 0.0F;
		float ctrl2Y = 0.0F;
		// lower-case letter of the previous command, which decides whether T and S reflect
		String prevCmd = "";

		for (int j = 1; j < k; j++) {
			String str = arrayOfString[j];
			String str1 = str.substring(0, 1);
			String str2 = str1.toLowerCase();
			String[] values = str.replace(str1, "").trim().split(" ");
			int n = values.length;
			float[] fs = new float[n];
			for (int i = 0; i < n; i++) {
				try {
					fs[i] = Float.parseFloat(values[i]);
				} catch (Throwable localThrowable) {
					fs[i] = 0.0F;
				}
			}

			switch (str2) {
				case "m": {
					float x;
					float y;
					// Relative m offsets from the current point, e.g. from (10,20) m 5 -5 gives
					// M15.0 15.0, which also becomes the start that Z returns to.
					if ("m".equals(str1)) {
						x = curX + fs[0];
						y = fs[1] + curY;
					} else {
						x = fs[0];
						y = fs[1];
					}
					startX = round2(x);
					startY = round2(y);
					localStringBuilder.append(" M" + startX + " " + startY);
					curX = startX;
					curY = startY;
					// further coordinate pairs are implicit line-to commands
					for (int i = 2; i < n; i += 2) {
						float lx;
						float ly;
						if ("m".equals(str1)) {
							lx = curX + fs[i];
							ly = fs[i + 1] + curY;
						} else {
							lx = fs[i];
							ly = fs[i + 1];
						}
						curX = round2(lx);
						curY = round2(ly);
						localStringBuilder.append(" L " + curX + " " + curY);
					}
					break;
				}
				case "l":
					for (int i = 0; i < n; i += 2) {
						float x;
						float y;
						if ("l".equals(str1)) {
							x = curX + fs[i];
							y = fs[i + 1] + curY;
						} else {
							x = fs[i];
							y = fs[i + 1];
						}
						curX = round2(x);
						curY = round2(y);
						localStringBuilder.append(" L " + curX + " " + curY);
					}
					break;
				case "h":
					for (int i = 0; i < n; i++) {
						// H changes only x and V only y; both are written as L.
						curX = round2("h".equals(str1) ? fs[i] + curX : fs[i]);
						localStringBuilder.append(" L " + curX + " " + curY);
					}
					break;
				case "v":
					for (int i = 0; i < n; i++) {
						curY = round2("v".equals(str1) ? fs[i] + curY : fs[i]);
						localStringBuilder.append(" L " + curX + " " + curY);
					}
					break;
				case "q":
					for (int i = 0; i < n; i += 4) {
						float cx;
						float cy;
						float x;
						float y;
						if ("q".equals(str1)) {
							cx = curX + fs[i];
							cy = fs[i + 1] + curY;
							x = curX + fs[i + 2];
							y = curY + fs[i + 3];
						} else {
							cx = fs[i];
							cy = fs[i + 1];
							x = fs[i + 2];
							y = fs[i + 3];
						}
						ctrlX = round2(cx);
						ctrlY = round2(cy);
						curX = round2(x);
						curY = round2(y);
						localStringBuilder.append(" Q " + ctrlX + " " + ctrlY + " " + curX + " " + curY);
					}
					break;
				case "t":
					for (int i = 0; i < n; i += 2) {
						// The control is the previous one mirrored through the current point when
						// the previous command was Q or T or this is a repeated pair; otherwise it
						// is the current point. Example: Q 5 5 10 10 then T gives control (15,15).
						float cx = i > 0 || "q".equals(prevCmd) || "t".equals(prevCmd) ? curX + (curX - ctrlX) : curX;
						float cy = i > 0 || "q".equals(prevCmd) || "t".equals(prevCmd) ? curY + (curY - ctrlY) : curY;
						float x;
						float y;
						if ("t".equals(str1)) {
							x = curX + fs[i];
							y = fs[i + 1] + curY;
						} else {
							x = fs[i];
							y = fs[i + 1];
						}
						ctrlX = round2(cx);
						ctrlY = round2(cy);
						curX = round2(x);
						curY = round2(y);
						localStringBuilder.append(" Q " + ctrlX + " " + ctrlY + " " + curX + " " + curY);
					}
					break;
				case "c":
					for (int i = 0; i < n; i += 6) {
						float cx;
						float cy;
						float c2x;
						float c2y;
						float x;
						float y;
						if ("c".equals(str1)) {
							cx = curX + fs[i];
							cy = curY + fs[i + 1];
							c2x = curX + fs[i + 2];
							c2y = fs[i + 3] + curY;
							x = curX + fs[i + 4];
							y = curY + fs[i + 5];
						} else {
							cx = fs[i];
							cy = fs[i + 1];
							c2x = fs[i + 2];
							c2y = fs[i + 3];
							x = fs[i + 4];
							y = fs[i + 5];
						}
						ctrlX = round2(cx);
						ctrlY = round2(cy);
						ctrl2X = round2(c2x);
						ctrl2Y = round2(c2y);
						curX = round2(x);
						curY = round2(y);
						localStringBuilder.append(" C " + ctrlX + " " + ctrlY + " " + ctrl2X + " " + ctrl2Y + " " + curX + " " + curY);
					}
					break;
				case "s":
					for (int i = 0; i < n; i += 4) {
						// Same rule with the second control of a preceding C or S: from end
						// (30,10) with second control (20,0), the first control is (40,20).
						float cx = i > 0 || "c".equals(prevCmd) || "s".equals(prevCmd) ? curX + (curX - ctrl2X) : curX;
						float cy = i > 0 || "c".equals(prevCmd) || "s".equals(prevCmd) ? curY + (curY - ctrl2Y) : curY;
						float c2x;
						float c2y;
						float x;
						float y;
						if ("s".equals(str1)) {
							c2x = curX + fs[i];
							c2y = fs[i + 1] + curY;
							x = curX + fs[i + 2];
							y = fs[i + 3] + curY;
						} else {
							c2x = fs[i];
							c2y = fs[i + 1];
							x = fs[i + 2];
							y = fs[i + 3];
						}
						ctrlX = round2(cx);
						ctrlY = round2(cy);
						ctrl2X = round2(c2x);
						ctrl2Y = round2(c2y);
						curX = round2(x);
						curY = round2(y);
						localStringBuilder.append(" C " + ctrlX + " " + ctrlY + " " + ctrl2X + " " + ctrl2Y + " " + curX + " " + curY);
					}
					break;
				case "a": {
					// Each group of seven numbers is one arc, so repeated arc groups in one
					// command are all converted.
					for (int i = 0; i < n; i += 7) {
						float rx = fs[i];
						float ry = fs[i + 1];
						float rotation = fs[i + 2];
						// Flags are truncated to int and written as 0 or 1; radii and rotation are
						// never offset, only the end point of a relative a.
						int largeArc = (int) fs[i + 3] > 0 ? 1 : 0;
						int sweep = (int) fs[i + 4] > 0 ? 1 : 0;
						float x;
						float y;
						if ("a".equals(str1)) {
							x = curX + fs[i + 5];
							y = curY + fs[i + 6];
						} else {
							x = fs[i + 5];
							y = fs[i + 6];
						}
						float roundedRx = round2(rx);
						float roundedRy = round2(ry);
						float roundedRotation = round2(rotation);
						float endX = round2(x);
						float endY = round2(y);
						localStringBuilder.append(" A " + roundedRx + " " + roundedRy + " " + roundedRotation + " " + largeArc + " " + sweep + " " + endX + " " + endY);
						curX = endX;
						curY = endY;
					}
					break;
				}
				case "z":
					localStringBuilder.append(" Z");
					curX = startX;
					curY = startY;
					break;
				default:
					break;
			}
			// Stored in lower case so absolute and relative forms both satisfy the T and S
			// reflection tests.
			prevCmd = str2;
		}
		return localStringBuilder.toString().trim();
	}
}
