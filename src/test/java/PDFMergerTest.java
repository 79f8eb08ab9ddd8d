/*
 * Tests the folder merge in PDFMerger against small PDFs built on the fly with the com.lowagie
 * library. part writes one PDF, and folder writes five named parts into a temporary folder. Each
 * merge test runs PDFMerger.main on that folder and reads the result back with PdfReader. labels
 * and page turn page labels and bookmark targets into strings that the asserts compare, and each
 * test gets its own TemporaryFolder, so tests share no files.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfDestination;
import com.lowagie.text.pdf.PdfOutline;
import com.lowagie.text.pdf.PdfPageLabels;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.SimpleBookmark;
import com.lowagie.text.pdf.TextField;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PDFMergerTest {
	/**
	 * JUnit makes a fresh folder before each test and deletes it afterwards, so the fixed names
	 * "in" and "out.pdf" never clash between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// Writes a PDF of the given pages of 432 x 648 points. Main gets a TrimBox, a title and XMP;
	// a bookmark or a form field is added to the first page when named.
	private static void part(File f, int pages, boolean main, String bookmark, String field) throws Exception {
		Document d = new Document(new Rectangle(432, 648));
		PdfWriter w = PdfWriter.getInstance(d, new FileOutputStream(f));
		if (main) {
			// The trim box covers the whole page, so only Main.pdf tells the merger where its trim
			// lies.
			w.setBoxSize("trim", new Rectangle(0, 0, 432, 648));
			// The title is set before open, while the document still takes metadata, so it reaches
			// both the Info dictionary and the XMP that the first test checks.
			d.addTitle("Promo Title");
			w.createXmpMetadata();
		}
		d.open();
		for (int p = 1; p <= pages; p++) {
			// newPage on the still-empty first page adds no page, so the file has exactly pages
			// pages.
			d.newPage();
			d.add(new Paragraph(f.getName() + " " + p));
			if (p == 1 && bookmark != null)
				new PdfOutline(w.getDirectContent().getRootOutline(), new PdfDestination(PdfDestination.FIT), bookmark);
			if (p == 1 && field != null)
				w.addAnnotation(new TextField(w, new Rectangle(50, 50, 200, 80), field).getTextField());
		}
		d.close();
	}

	private File folder() throws Exception {
		File dir = tmp.newFolder("in");
		// The merger finds the parts by these names; they are written out of page order so the
		// merge must sort them itself.
		part(new File(dir, "Front Cover.pdf"), 1, false, null, null);
		part(new File(dir, "Page 4.pdf"), 1, false, null, null);
		part(new File(dir, "Main.pdf"), 3, true, "Chapter", null);
		// Page 3.pdf carries a bookmark and a form field to show that both survive the merge.
		part(new File(dir, "Page 3.pdf"), 1, false, "Flap", "name");
		part(new File(dir, "Back Cover.pdf"), 1, false, null, null);
		return dir;
	}

	// Each page of the merge starts its own label range: its label is the prefix, then the
	// number unless the style is EMPTY.
	private static String[] labels(PdfReader r) {
		PdfPageLabels.PdfPageLabelFormat[] f = PdfPageLabels.getPageLabelFormats(r);
		String[] s = new String[f.length];
		for (int i = 0; i < f.length; i++)
			s[i] = f[i].prefix + (f[i].numberStyle == PdfPageLabels.EMPTY ? "" : String.valueOf(f[i].logicalPage));
		return s;
	}

	private static String page(Object bookmark) {
		// A bookmark's Page entry reads like "3 Fit", the page number then the destination type,
		// so the first word is the page.
		return ((String) ((Map) bookmark).get("Page")).split(" ")[0];
	}

	@Test
	public void mergesTheFivePartsIntoTheNamedFile() throws Exception {
		File dir = folder();
		File out = new File(tmp.getRoot(), "out.pdf");
		// Arguments are the input folder, the output path, "true" and "9"; the last two choose the
		// flap labels and the 9 point trim seen below.
		PDFMerger.main(new String[] { dir.getPath(), out.getPath(), "true", "9" });

		assertTrue(new File(dir, "Crop_main.pdf").exists());
		assertFalse(new File(dir, "PromoPDF/final.pdf").exists());
		PdfReader r = new PdfReader(out.getPath());
		// One page each from the four single-page parts plus three from Main gives 1 + 1 + 1 + 3 +
		// 1 = 7.
		assertEquals(7, r.getNumberOfPages());
		assertArrayEquals(new String[] { "Cover", "Front Flap", "1", "2", "3", "Back Flap", "Back Cover" },
				labels(r));
		// Pages 3 and 4 are Main's first two pages.
		Rectangle odd = r.getBoxSize(3, "media"), even = r.getBoxSize(4, "media");
		// Odd pages lose 9 points on the left and even pages on the right, so a 432 point width
		// becomes 9 to 432 or 0 to 423.
		assertEquals(9, odd.getLeft(), 0.01);
		assertEquals(432, odd.getRight(), 0.01);
		assertEquals(0, even.getLeft(), 0.01);
		assertEquals(423, even.getRight(), 0.01);
		List bookmarks = SimpleBookmark.getBookmark(r);
		assertEquals("Chapter", ((Map) bookmarks.get(0)).get("Title"));
		assertEquals("3", page(bookmarks.get(0)));
		assertEquals("Flap", ((Map) bookmarks.get(1)).get("Title"));
		// Page 3.pdf lands at merged page 6, the Back Flap.
		assertEquals("6", page(bookmarks.get(1)));
		assertEquals("Promo Title", r.getInfo().get("Title"));
		assertTrue(new String(r.getMetadata(), "UTF-8").contains("Promo Title"));
		assertTrue(r.getAcroFields().getFields().containsKey("name"));
	}

	@Test
	public void emptyOutputGoesToPromoFolderAndOtherFlaptypeLabelsBlank() throws Exception {
		File dir = folder();
		// An empty output path sends the result to PromoPDF/Merged.pdf in the input folder, and
		// "false" labels both flaps Blank.
		PDFMerger.main(new String[] { dir.getPath(), "", "false", "9" });

		PdfReader r = new PdfReader(new File(dir, "PromoPDF/Merged.pdf").getPath());
		String[] labels = labels(r);
		assertEquals("Blank", labels[1]);
		assertEquals("Blank", labels[5]);
	}

	@Test
	public void aMissingPartFailsTheMerge() throws Exception {
		File dir = folder();
		new File(dir, "Back Cover.pdf").delete();
		try {
			PDFMerger.main(new String[] { dir.getPath(), "", "true", "9" });
			fail("merge reported success");
		} catch (IOException e) {
			// The IOException must come before any output is written, so no partial Merged.pdf is
			// left behind.
			assertFalse(new File(dir, "PromoPDF/Merged.pdf").exists());
		}
	}

	@Test
	public void manipulatePageLabelCopiesPagesAndLabels() throws Exception {
		File dir = folder();
		File out = new File(tmp.getRoot(), "out.pdf"), copy = new File(tmp.getRoot(), "copy.pdf");
		PDFMerger.main(new String[] { dir.getPath(), out.getPath(), "true", "9" });
		PDFMerger.manipulatePageLabel(out.getPath(), copy.getPath());

		PdfReader before = new PdfReader(out.getPath()), after = new PdfReader(copy.getPath());
		assertEquals(before.getNumberOfPages(), after.getNumberOfPages());
		assertArrayEquals(labels(before), labels(after));
	}

	@Test
	public void resizePlacesEveryPageOnLegal() throws Exception {
		File in = new File(tmp.getRoot(), "in.pdf"), out = new File(tmp.getRoot(), "legal.pdf");
		part(in, 2, false, null, null);
		new PDFMerger().resize(in.getPath(), out.getPath(), 10, 20, 0.5f);

		PdfReader r = new PdfReader(out.getPath());
		assertEquals(2, r.getNumberOfPages());
		for (int p = 1; p <= 2; p++) {
			// Each 432 x 648 source page ends up on a legal page of 612 x 1008 points.
			assertEquals(PageSize.LEGAL.getWidth(), r.getPageSize(p).getWidth(), 0.01);
			assertEquals(PageSize.LEGAL.getHeight(), r.getPageSize(p).getHeight(), 0.01);
		}
	}

	@Test
	public void mapValueComparatorOrdersKeysByValue() {
		Map<String, Integer> map = new HashMap<String, Integer>();
		map.put("a", 3);
		map.put("b", 1);
		map.put("c", 2);
		List<String> keys = new ArrayList<String>(map.keySet());
		// Keys sort by their mapped values, ascending for 1, 2, 3, so b, c, a.
		Collections.sort(keys, PDFMerger.mapValueComparator(map));
		assertEquals(Arrays.asList("b", "c", "a"), keys);
		Collections.sort(keys, PDFMerger.mapValueComparator(map, Collections.<Integer>reverseOrder()));
		assertEquals(Arrays.asList("a", "c", "b"), keys);
	}
}
