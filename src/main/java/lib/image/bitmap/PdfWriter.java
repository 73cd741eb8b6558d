/*
 * Streams a PDF 1.3 document made of one bitmap per page. open writes the header, each
 * addImagePage compresses a bitmap to JPEG and appends five numbered objects, and finish writes
 * the outline tree, catalog, page tree, cross-reference table and trailer. Calls must go open,
 * then addImagePage any number of times, then finish; setOutlineTitles must come before the pages
 * whose titles should land in the outline. Every writer shares the running byte offset and object
 * counter, so each written byte must be added to offset for the xref entries to stay correct.
 */
package lib.image.bitmap;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lib.error.CodedException;

public class PdfWriter {

	/**
	 * One named outline group; pageNumbers and childTitles are parallel lists where index i holds
	 * a page object number and the title shown for it.
	 */
	private static class OutlineNode {
		public String title;
		public ArrayList<Integer> pageNumbers;
		public ArrayList<String> childTitles;
		
		public OutlineNode(final String title) {
			this.title = title;
			pageNumbers = new ArrayList<Integer>();
			childTitles = new ArrayList<String>();
		}
		
		public void addEntry(final int pageNumber, final String title) {
			pageNumbers.add(pageNumber);
			childTitles.add(title);
		}
	}
	
	/**
	 * 목차를 출력하는 경우 실행한다.
	 * 대목차 제목은 빈 문자열로 설정한다.
	 * 
	 * @param titles 목차제목
	 */
	public void setOutlineTitles(List<String> titles) {
		// Node 0, with an empty title, collects entries whose parent title is blank. Blank titles
		// are skipped, but duplicates are kept and only the first match ever receives entries.
		outlineNodes.clear();
		outlineNodes.add(new PdfWriter.OutlineNode(""));
		
		for (String title : titles) {
			title = title.trim();
			if (title.length() > 0)
			  outlineNodes.add(new PdfWriter.OutlineNode(title));
		}
	}
	
	/**
	 * topDir is a page object number, not a page index. Nothing is recorded before
	 * setOutlineTitles is called or after finish clears the list, and a parent title matching no
	 * node drops the entry.
	 */
	private void addOutlinePage(final String parentTitle, final int topDir, final String childTitle) {
		if (outlineNodes.size() > 0) {
			String title = parentTitle.trim();
			if (title.length() > 0) {
				for (OutlineNode node : outlineNodes) {
					if (node.title.equals(title)) {
						node.addEntry(topDir, childTitle);
						break;
					}
				}
			} else {
				outlineNodes.get(0).addEntry(topDir, childTitle);
			}
		}
	}
	
	private OutputStream out;
	private int pageWidth, pageHeight;
	private int offset;
	private int objectNumber;
	private int imageCount;
	private String pageRefs;
	
	private ArrayList<String> xrefEntries = new ArrayList<String>();
	private ArrayList<PdfWriter.OutlineNode> outlineNodes = new ArrayList<PdfWriter.OutlineNode>();
	
	/**
	 * Pads the list with empty strings up to n, then stores the current offset as a 20-byte entry;
	 * called before the object is written so the offset points at its "N 0 obj" line. For example,
	 * offset 1234 gives "0000001234 00000 n\r\n".
	 */
	private void setXrefEntry(int n, char useOrFree) {
		if (n >= xrefEntries.size()) {
			for (int i = xrefEntries.size(); i <= n; i++)
				xrefEntries.add("");
		}
		
		if (useOrFree == 'f') {
			xrefEntries.set(n, String.format(Locale.US, "%010d 65535 f\r\n", offset));
		} else { // useOrfree == 'n'
			xrefEntries.set(n, String.format(Locale.US, "%010d 00000 %c\r\n", offset, useOrFree));
		}
	}
	
	/**
	 * Returns the length so callers can add it to offset; I/O failures surface as CodedException.
	 */
	private int writeBytes(final byte[] bytes) throws CodedException {
		try {
			out.write(bytes);
			return bytes.length;
		} catch (IOException e) {
			throw new CodedException(e);
		}
	}

	private int writeString(String s) throws CodedException {
		try {
			// Only ASCII output is expected here; content stream lengths rely on one byte per
			// character.
			return writeBytes(s.getBytes("US-ASCII"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return 0;
		}
	}

	public void open(final OutputStream out, int pageWidth, int pageHeight)
			throws CodedException {
		this.out = out;
		this.pageWidth = pageWidth;
		this.pageHeight = pageHeight;

		offset = 0;
		
		// Object 1 is reserved for the page tree written in finish, and 0 is the free entry, so
		// numbering starts at 2.
		objectNumber = 2;
		imageCount = 0;
		pageRefs = "";

		setXrefEntry(0, 'f');
		
		// PDF Header
		offset += writeString("%PDF-1.3\r\n%");
		// A comment line holding bytes above 127 lets readers treat the file as binary.
		offset += writeBytes(new byte[] { (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff });
		offset += writeString("Created by Photo Editor(dev.sample)\r\n");
	}

	/**
	 * Writes objects N (image), N+1 (page), N+2 (contents), N+3 (contents length) and N+4
	 * (resources); quality goes straight to Bitmap.compress.
	 */
	public void addImagePage(final Bitmap bitmap, final int quality, final int scale2Fit, final String parentTitle, final String childTitle) throws CodedException {

		ByteArrayOutputStream baos = null;
		byte[] partialData;
		
		try {
			baos = new ByteArrayOutputStream();
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos))
				throw new CodedException("compress", null, -10000);
			partialData = baos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			throw new CodedException(e);
		} finally {
			if (baos != null) try { baos.close(); } catch (IOException e) { }
		}
		
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		
		// Image XObject
		setXrefEntry(objectNumber, 'n');
		int imageObjectNumber = objectNumber;
		offset += writeString(String.format(Locale.US, "\r\n%d 0 obj\r\n<</Type/XObject/Subtype/Image/Filter/DCTDecode/BitsPerComponent 8/ColorSpace/%s/Width %d/Height %d/Length %d>>\r\nstream\r\n", objectNumber, "DeviceRGB", width, height, partialData.length));
		// The returned length is not used; the next line adds it to offset instead.
		writeBytes(partialData);
		offset += partialData.length;
		offset += writeString("\r\nendstream\r\nendobj\r\n");
		objectNumber++;
	
		// Page
		setXrefEntry(objectNumber, 'n');
		// Kids references accumulate in page order for the page tree.
		pageRefs += ((objectNumber) + " 0 R ");
		offset += writeString(String.format(Locale.US, "%d 0 obj\r\n<</Type/Page/Parent 1 0 R/MediaBox[0 0 %d %d]/Contents %d 0 R/Resources %d 0 R>>\r\nendobj\r\n", objectNumber, pageWidth, pageHeight, objectNumber+1, objectNumber+3));
		
		if (parentTitle != null && childTitle != null)
			addOutlinePage(parentTitle, objectNumber, childTitle);
		
		objectNumber++;
		
		// Page Contents
		setXrefEntry(objectNumber, 'n');
		double fitWidth = pageWidth + 0.0;
		double fitHeight = pageHeight + 0.0;
		
		// Mode 1 covers the page and overflows it, mode 2 stretches, any other value fits inside.
		// A 200x100 image on a 100x100 page in mode 1: 20000 > 10000, so fitWidth becomes 200 and
		// offsetX is -50; in the default mode fitHeight becomes 50 and offsetY 25.
		if(scale2Fit == 1) {
			if (width * fitHeight > height * fitWidth) fitWidth = fitHeight * width / height;
			else fitHeight = fitWidth * height / width;
		} else if (scale2Fit == 2) { // Stretch to the page
		} else {
			if (width * fitHeight > height * fitWidth) fitHeight = fitWidth * height / width;
			else fitWidth = fitHeight * width / height;
		}
		double offsetX = (pageWidth - fitWidth) / 2;
		double offsetY = (pageHeight - fitHeight) / 2;
		// Translates to the centred origin, scales the unit image square to the fitted size, and
		// paints the image by the name I<imageCount> declared in the resources object.
		String contents = String.format(Locale.US, "q\r\n1 0 0 1 %.2f %.2f cm\r\n%.2f 0 0 %.2f 0 0 cm\r\n/I%d Do\r\nQ\r\n", offsetX, offsetY, fitWidth, fitHeight, imageCount);

		// The length is an indirect reference to the next object, which holds contents.length().
		offset += writeString(String.format(Locale.US, "%d 0 obj\r\n<</Length %d 0 R>>stream\r\n%sendstream\r\nendobj\r\n", objectNumber, objectNumber+1, contents));
		objectNumber++;
	
		// Page Contents Length
		setXrefEntry(objectNumber, 'n');
		offset += writeString(String.format(Locale.US, "%d 0 obj\r\n%d\r\nendobj\r\n", objectNumber, contents.length()));
		objectNumber++;
	
		// Page Resources
		setXrefEntry(objectNumber, 'n');
		offset += writeString(String.format(Locale.US, "%d 0 obj\r\n<</ProcSet[/PDF/%s]/XObject<</I%d %d 0 R>>>>\r\nendobj\r\n", objectNumber, "ImageC", imageCount, imageObjectNumber));
		objectNumber++;
	
		// imageCount also serves as the page count for the page tree.
		imageCount++;
	}
	
	/**
	 * Builds a hex PDF text string: FEFF byte-order mark followed by UTF-16BE bytes, so "A"
	 * becomes "<FEFF0041>".
	 */
	private static String encodeTitle(final String title) {
		try {
			byte[] partialData = title.getBytes("UTF-16BE");
			
			StringBuilder sb = new StringBuilder(partialData.length * 2 + 6);
			sb.append("<FEFF");
			for (byte b : partialData) {
				sb.append(String.format(Locale.US, "%02X", b & 255));
			}
			sb.append(">");
		
			return sb.toString();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return "(title)";
		}
	}

	/**
	 * Items get consecutive numbers from objectNumber and each Next points to the following
	 * number; forceNext links the last item onward to the first group dictionary.
	 */
	private void writeOutlineItems(final PdfWriter.OutlineNode node, int parentObj, boolean forceNext) throws CodedException {
		int sz = node.pageNumbers.size();
		
		if (sz > 0) {
			for (int i = 0; i < sz; i++) {
				// Chapter
				setXrefEntry(objectNumber, 'n');
				offset += writeString(String.format(Locale.US, "%d 0 obj\r\n<</Title %s/Parent %d 0 R", objectNumber, encodeTitle(node.childTitles.get(i)), parentObj));
				
				if (i+1 < sz || forceNext)
					offset += writeString(String.format(Locale.US, "/Next %d 0 R", objectNumber+1));
				offset += writeString(String.format(Locale.US, "/Dest [%d 0 R /XYZ null null null]>>\r\nendobj\r\n", node.pageNumbers.get(i)));
				objectNumber++;
			}
		}
	}
	
	/**
	 * Writes the document outlines and returns their entry for the document catalog.
	 * 
	 * @return Document Catalog entry, or an empty string when there are no outlines
	 * @throws CodedException
	 */
	private String writeOutlines() throws CodedException {
		if (outlineNodes.size() <= 0) return "";
		
		ArrayList<PdfWriter.OutlineNode> outlineContents = new ArrayList<PdfWriter.OutlineNode>();
		
		outlineContents.add(outlineNodes.get(0));
		
		// Counts entries across all nodes; groups with no entries are left out of outlineContents.
		int topCount = outlineNodes.get(0).childTitles.size();
		int sz = outlineNodes.size();
		for (int i = 1; i < sz; i++) {
			PdfWriter.OutlineNode node = outlineNodes.get(i);
			int csz = node.childTitles.size();
			if (csz > 0)
				outlineContents.add(node);
			
			topCount += csz;
		}
		
		if (topCount <= 0) return ""; // nothing to do.
		
		
		// Reserved for the Outlines root, which is written last once the first and last top-level
		// objects are known.
		int firstOutlineItem = objectNumber++;
		int lastOutlineItem;
		
		// 0] Top-level items without a parent title
		writeOutlineItems(outlineNodes.get(0), firstOutlineItem, outlineContents.size() > 1);
		int lastTopItem = objectNumber - 1;
		// 1.2.N] Outline
		sz = outlineContents.size();
		for (int i = 1; i < sz; i++) {
			PdfWriter.OutlineNode outline = outlineContents.get(i);
			
			// The group number is taken before its items so they can name it as Parent, and
			// written after them so First, Last and Count are known; its Next is the next group's
			// number.
			int dic = objectNumber++;
			lastTopItem = dic;
			int firstItem = objectNumber;
			
			writeOutlineItems(outline, dic, false);
			lastOutlineItem = objectNumber-1;

			// Outline dictionary
			setXrefEntry(dic, 'n');
			offset += writeString(String.format(Locale.US, "%d 0 obj\r\n<</Title %s/Parent %d 0 R", dic, encodeTitle(outline.title), firstOutlineItem));
			offset += writeString(String.format(Locale.US, "/First %d 0 R/Last %d 0 R/Count %d", firstItem, lastOutlineItem, lastOutlineItem - firstItem + 1));
			
			if (i+1 < sz) {
				// has next
				offset += writeString(String.format(Locale.US, "/Next %d 0 R", objectNumber));
			}
			// A group's destination is its first entry's page, which exists because only groups
			// with entries were collected.
			offset += writeString(String.format(Locale.US, "/Dest [%d 0 R /XYZ null null null]>>\r\nendobj\r\n", outline.pageNumbers.get(0)));
		}
		
		// Count in the root is every object after it, items and group dictionaries alike; First is
		// the first node-0 item or, when there is none, the first group.
		lastOutlineItem = objectNumber-1;
		
		// 5] End
		setXrefEntry(firstOutlineItem, 'n');
		// outline dic
		offset += writeString(String.format(Locale.US, "%d 0 obj\r\n<</Type/Outlines/First %d 0 R/Last %d 0 R/Count %d>>\r\nendobj\r\n", firstOutlineItem, firstOutlineItem + 1, lastTopItem, lastOutlineItem - (firstOutlineItem + 1) + 1));
		
		outlineContents.clear();
		// Clearing the nodes means outlines must be set again before another document gets them.
		outlineNodes.clear();
		
		return String.format(Locale.US, "/Outlines %d 0 R/PageMode/UseOutlines", firstOutlineItem);
	}
	
	/**
	 * Returns the total bytes written. Outlines are written first so their catalog entry can be
	 * embedded.
	 */
	public int finish() throws CodedException {
		// Document Catalog
		String outlines = writeOutlines();
		int rootObject = objectNumber;
		setXrefEntry(objectNumber, 'n');
		offset += writeString(String.format(Locale.US, "%d 0 obj\r\n<</Type/Catalog/Pages 1 0 R%s>>\r\nendobj\r\n", objectNumber, outlines));
		objectNumber++;
		
		// Page Root
		setXrefEntry(1, 'n');
		// The page tree comes last among the objects because its Kids and Count are only complete
		// now.
		offset += writeString(String.format(Locale.US, "1 0 obj\r\n<</Type /Pages /Kids [%s] /Count %d>>\r\nendobj\r\n", pageRefs.trim(), imageCount));
	
		// xref table
		int xref = offset;
		// Each number below objectNumber has an entry: 0 from open, 1 just above, the rest as each
		// object was written.
		offset += writeString(String.format(Locale.US, "xref\r\n0 %d\r\n", objectNumber));
		for (int n = 0; n < objectNumber; n++)
			offset += writeString(xrefEntries.get(n));
		
		// trailer
		offset += writeString(String.format(Locale.US, "trailer\r\n<</Root %d 0 R /Size %d>>\r\n", rootObject, objectNumber));
	
		// startxref
		offset += writeString(String.format(Locale.US, "startxref\r\n%d\r\n%%%%EOF\r\n", xref));
	
		// The final offset equals the file length in bytes.
		return offset;
	}
}
