/*
 * Crops the interior file Main.pdf by a spine width into Crop_main.pdf, then joins front cover,
 * Page 4, the cropped interior, Page 3 and back cover into one PDF with page labels, merged
 * bookmarks, and the interior's XMP and info metadata. main fills the static fields from the
 * arguments, and manipulatePdf and mergeMyFiles read those fields, so main must set them first.
 * manipulatePdf must finish before mergeMyFiles, because the merge sizes its document from
 * Crop_main.pdf. The merge writes a temporary final.pdf, stamps the info dictionary into the
 * requested output, then deletes the temporary file.
 */
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PRAcroForm;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPageLabels;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfRectangle;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.SimpleBookmark;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.io.IOUtils;

public class PDFMerger {
	public static String inputPath="";
	public static String flaptype="";
	public static String fileOne = "";
	/**
	 * Width in PDF points taken off each interior page: from the left edge of odd pages and from
	 * the right edge of even pages.
	 */
	public static int intrSpine = 0;
	public static String fileTwo = "";
	public static String filethree = "";
	public static String filefour = "";
	public static String filefive = "";
	public static String outputPdf = "";
	public static String mergedFileLocation1="";

	/**
	 * Arguments in order: source folder, output path (an empty string keeps the default
	 * PromoPDF/Merged.pdf), flap flag ("true" gives flap labels), and an integer spine width.
	 * Fewer than four arguments, or a non-integer fourth, throws before any file is touched.
	 */
	public static void main(String args[]) throws IOException, DocumentException {
		inputPath = args[0];
		outputPdf = args[1];
		flaptype = args[2];
		fileOne = args[0]+"/Front Cover.pdf";
		fileTwo = args[0]+"/Page 4.pdf";
		filethree = args[0]+"/Main.pdf";
		filefour = args[0]+"/Page 3.pdf";
		filefive = args[0]+"/Back Cover.pdf";
		mergedFileLocation1 = args[0]+"/Crop_main.pdf";
		// Must be parsed before manipulatePdf, which reads intrSpine from this field.
		intrSpine = Integer.parseInt(args[3]);
		manipulatePdf(filethree, mergedFileLocation1);
		// final.pdf is written into PromoPDF, so the folder has to exist before mergeMyFiles runs.
		File promoFolder = new File(args[0]+"/PromoPDF");
		if (!promoFolder.exists())
		    promoFolder.mkdirs();
		else{
			promoFolder.delete();
			if (!promoFolder.exists())
			    promoFolder.mkdirs();
		}
		String outputFileName= args[0]+"/PromoPDF"+"/Merged.pdf";
		if(!outputPdf.equals("")){
			outputFileName = outputPdf;
		}
		String mergedFileLocation = args[0]+"/PromoPDF"+"/final.pdf";
		// mergeMyFiles picks labels, metadata and page size by array position, so the cropped
		// interior must stay at index 2.
		String[] filesToBeMerged = { fileOne, fileTwo, mergedFileLocation1, filefour, filefive };
		mergeMyFiles(filesToBeMerged, mergedFileLocation, outputFileName);
	}

	/**
	 * Copies src to dest with each page's MediaBox replaced by its TrimBox narrowed on the spine
	 * side. For example, with a TrimBox of [9 9 441 657] and intrSpine 18, page 1 becomes [27 9
	 * 441 657] and page 2 becomes [9 9 423 657]. Every page needs a TrimBox; otherwise array is
	 * null and the calls on it throw.
	 */
	public static void manipulatePdf(String src, String dest) throws IOException, DocumentException {
		PdfReader reader = new PdfReader(src);

		// step 2: we prepare the stamper
		PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(dest));

		int n = reader.getNumberOfPages();

		for (int p = 1; p <= n; p++) {
			PdfDictionary page = reader.getPageN(p);
			// odd pages are cut by the spine width on the left, even pages on the right
			PdfRectangle trimBox=null;
			PdfArray array = (PdfArray) page.get(PdfName.TRIMBOX);
	    	if(p%2!=0){
	    		 trimBox = new PdfRectangle(Float.parseFloat(array.getArrayList().get(0).toString())+intrSpine,Float.parseFloat(array.getArrayList().get(1).toString()),Float.parseFloat(array.getArrayList().get(2).toString()),Float.parseFloat(array.getArrayList().get(3).toString()));
	    	}
	    	else {
	    		trimBox = new PdfRectangle(Float.parseFloat(array.getArrayList().get(0).toString()),Float.parseFloat(array.getArrayList().get(1).toString()),Float.parseFloat(array.getArrayList().get(2).toString())-intrSpine,Float.parseFloat(array.getArrayList().get(3).toString()));
	    	}
				// This edits the reader's page dictionary in place; the stamper writes the change
				// when it closes, so stamper.close must come before reader.close.
				page.put(PdfName.MEDIABOX, trimBox);
		}
		stamper.close();
		reader.close();
	}

	public static void mergeMyFiles(String[] filesToBeMerged, String mergedFileLocation, String FinalFileName)
			throws IOException, DocumentException {
		try {
			// Counts the pages of all earlier files, so each file's bookmarks point at their
			// position in the merged output.
			int pageOffset = 0;
			ArrayList masterBookMarkList = new ArrayList();
			int fileIndex = 0;
			int totalPages = 0;
			Document document = null;
			PdfCopy writer = null;
			PdfReader reader = null;
			PdfImportedPage page;
			HashMap Meta= new HashMap();
			PdfPageLabels labels = new PdfPageLabels();

			int physicalPage = 1;
			for (fileIndex = 0; fileIndex < filesToBeMerged.length; fileIndex++) {
				reader = new PdfReader(filesToBeMerged[fileIndex]);
				
				System.out.println("Actual document size:" + reader.getPageSize(1));
				// The writer already exists here because index 0 created it. From the interior
				// onward, imported pages take the size of the interior's first page.
				if (fileIndex == 2) {
					writer.setPageSize(reader.getPageSize(1));

					// create xmpMetaData file
					byte[] b = Objects.requireNonNull(reader.getMetadata(), "Main file has no XMP metadata");
					// getMetadata can return null when the source has no XMP stream. In that case
					// the merge stops above, before meta.xml is opened, and no merged file is
					// produced.
					FileOutputStream fos = new FileOutputStream(new File(filesToBeMerged[fileIndex]).getParent()+"/meta.xml");
					// The XMP bytes go through meta.xml beside the source, are read back, handed
					// to the writer, and then the file is deleted.
					fos.write(b, 0, b.length);
					fos.flush();
					fos.close();
					  FileInputStream fis = new FileInputStream(new File(filesToBeMerged[fileIndex]).getParent()+"/meta.xml");
					
					byte[] bytes = IOUtils.toByteArray(fis);
					 
					writer.setXmpMetadata(bytes);
				
				    // Kept for the final stamping pass; if the list has fewer than three files,
				    // Meta stays empty.
				    Meta = reader.getInfo();
					
					fis.close();
					File f = new File(new File(filesToBeMerged[fileIndex]).getParent()+"/meta.xml");
					f.delete();
					List<String> keys = new ArrayList<String>(Meta.keySet());
			        Collections.sort(keys, mapValueComparator(Meta));
			        for (String key : keys)
			        {
			        }
				}
				// Turns named destinations into explicit ones, so links still resolve once pages
				// are copied.
				reader.consolidateNamedDestinations();

				totalPages = reader.getNumberOfPages();

				List bookmarks = SimpleBookmark.getBookmark(reader);
				if (bookmarks != null) {
					// Example: with one-page covers at indexes 0 and 1, the interior's bookmarks
					// shift by 2.
					if (pageOffset != 0)
						SimpleBookmark.shiftPageNumbers(bookmarks, pageOffset, null);
					masterBookMarkList.addAll(bookmarks);
				}
				pageOffset += totalPages;

				// The document and PdfCopy are created only on the first file, sized from page 1
				// of Crop_main.pdf with its rotation; every later step uses this writer.
				if (fileIndex == 0) {
					PdfReader readerForPage = new PdfReader(mergedFileLocation1);
					document = new Document(readerForPage.getPageSizeWithRotation(1));
					readerForPage.close();
					writer = new PdfCopy(document, new FileOutputStream(mergedFileLocation));
					document.open();
					
				}
				
				System.out.println("Modified document size:" + writer.getPageSize());
				
				PdfReader readerP1 = new PdfReader(inputPath+"/Crop_main.pdf");
				readerP1.close();
				
				System.out.println(fileIndex + ": " + filesToBeMerged[fileIndex]);

				// physicalPage counts from 1 across all files, and each page gets its own label
				// entry starting at itself. EMPTY pages show only their prefix, so a two-page
				// cover is labelled "Cover" twice. Interior pages show decimal numbers starting
				// from currentPage, so the interior's third page reads "3".
				for (int currentPage = 1; currentPage <= totalPages; ++currentPage) {

					if (fileIndex == 0) {
						PdfPageLabels.PdfPageLabelFormat formate = new PdfPageLabels.PdfPageLabelFormat(physicalPage,
								PdfPageLabels.EMPTY, "Cover",currentPage);
						labels.addPageLabel(formate);
					} else if (fileIndex == 1) {
						if(flaptype.equals("true")){
							PdfPageLabels.PdfPageLabelFormat formate = new PdfPageLabels.PdfPageLabelFormat(physicalPage,
									PdfPageLabels.EMPTY, "Front Flap",currentPage);
							labels.addPageLabel(formate);
						}else{
							PdfPageLabels.PdfPageLabelFormat formate = new PdfPageLabels.PdfPageLabelFormat(physicalPage,
									PdfPageLabels.EMPTY, "Blank",currentPage);
							labels.addPageLabel(formate);
						}
					}

					else if (fileIndex == 2) {
						PdfPageLabels.PdfPageLabelFormat formate = new PdfPageLabels.PdfPageLabelFormat(physicalPage,
								PdfPageLabels.DECIMAL_ARABIC_NUMERALS, "",currentPage);
						labels.addPageLabel(formate);
					}
					else if (fileIndex == 3) {
						if(flaptype.equals("true")){
							PdfPageLabels.PdfPageLabelFormat formate = new PdfPageLabels.PdfPageLabelFormat(physicalPage,
									PdfPageLabels.EMPTY, "Back Flap",currentPage);
							labels.addPageLabel(formate);
						}else{
							PdfPageLabels.PdfPageLabelFormat formate = new PdfPageLabels.PdfPageLabelFormat(physicalPage,
									PdfPageLabels.EMPTY, "Blank",currentPage);
							labels.addPageLabel(formate);
						}
					
					} else if (fileIndex == 4) {
						PdfPageLabels.PdfPageLabelFormat formate = new PdfPageLabels.PdfPageLabelFormat(physicalPage,
								PdfPageLabels.EMPTY, "Back Cover",currentPage);
						labels.addPageLabel(formate);
					}

					page = writer.getImportedPage(reader, currentPage);
					// Sets the imported page's box to the writer's current page size before adding
					// it.
					page.setWidth(writer.getPageSize().getWidth());
					page.setHeight(writer.getPageSize().getHeight());
					writer.addPage(page);

					physicalPage++;

				} // for

				// Only readers without a form are closed here; a reader with a form stays open
				// after copyAcroForm reads from it.
				PRAcroForm form = reader.getAcroForm();
				if (form != null) {
					writer.copyAcroForm(reader);
				} else {
					reader.close();
				}
			} // for
			// Labels and outlines must be set before document.close writes the catalog.
			writer.setPageLabels(labels);
			if (!masterBookMarkList.isEmpty()) {
				writer.setOutlines(masterBookMarkList);
			}
			if(flaptype.equals("true")){
				
			}
			document.close();
			writer.close();
			
			 // A second pass over the temporary file copies the interior's info dictionary into
			 // the final output, then removes final.pdf.
			 PdfReader reader2 = new PdfReader(mergedFileLocation); 
		       FileOutputStream out = new FileOutputStream(FinalFileName); 
		       PdfStamper stamp = new PdfStamper(reader2, out); 
		       stamp.setMoreInfo(Meta);
		       stamp.close();
		       out.close();
		       File f = new File(mergedFileLocation);
				f.delete();

		} catch (Exception e) {
			// Exceptions pass through unchanged, so "Completed Merging" prints only after a full
			// run.
			throw e;
		}
		System.out.println("Completed Merging");
	}

	/**
	 * Reads the PageLabels number tree from src's catalog and writes an unchanged copy to dest. A
	 * file without page labels leaves labels null, so the next call throws.
	 */
	public static void manipulatePageLabel(String src, String dest)throws IOException, DocumentException {
        // step 1
        
        PdfReader reader = new PdfReader(src);
        // step 2
        PdfDictionary root = reader.getCatalog();
        PdfDictionary labels = root.getAsDict(PdfName.PAGELABELS);
        PdfArray nums= labels.getAsArray(PdfName.NUMS);
        // NUMS holds pairs of page index and label dictionary
        for (int i= 0;i<nums.size();i++)
        {
        	int n = nums.getAsNumber(i).intValue();
        	// The extra increment skips the label dictionary of each pair, so i reaches only page
        	// indexes.
        	i++;
        	if(n >= 2) {
        		nums.getAsDict(i);
        	}
	        	
        }
        // step 3
        PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(dest));
        // step 4
        stamper.close();
        // step 5
        reader.close();
    }
	
    /**
     * Orders keys by the natural order of their map values; a missing key or null value throws in
     * compareTo.
     */
    public static <K, V extends Comparable<? super V>> Comparator<K> mapValueComparator(final Map<K, V> map) {
        return new Comparator<K>()
        {
            public int compare(K key1, K key2) {
                return map.get(key1).compareTo(map.get(key2));
            }
        };
    }
    
    /**
     * Draws every page of pdfIn onto its own zero-margin legal page, scaled by scale on both axes
     * and placed with its lower-left corner at (x, y). For example, scale 0.5 with x 10 and y 20
     * gives a half-size page drawn from (10, 20).
     */
    public void resize(String pdfIn, String pdfOut, float x, float y, float scale) throws Exception{
        PdfReader reader = new PdfReader(pdfIn);
        Document doc = new Document(PageSize.LEGAL, 0, 0, 0, 0);		
        PdfWriter writer = PdfWriter.getInstance(
            doc, new FileOutputStream(pdfOut));
        doc.open();
        PdfContentByte cb = writer.getDirectContent();
        for (int i = 1; i <= reader.getNumberOfPages(); i++) { 
            doc.newPage();
            PdfImportedPage page = writer.getImportedPage(reader, i);
            cb.addTemplate(page, scale, 0, 0, scale, x, y);
        }
        doc.close();
    }
    
    /**
     * Same ordering by value, but it uses the given comparator, so values need not be Comparable.
     */
    public static <K, V> Comparator<K> mapValueComparator(final Map<K, V> map, final Comparator<V> comparator) {
        return new Comparator<K>()
        {
            public int compare(K key1, K key2) {
                return comparator.compare(map.get(key1), map.get(key2));
            }
        };
    }
}
