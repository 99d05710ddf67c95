/*
 * Renders the first page of a PDF to PNG, optionally removing the document's title text, and trims
 * empty margins from PNG images. Every crop method decodes an image stream with ImageIO and
 * returns a fresh PNG stream, so they chain as cropNumberOfPage does, each step decoding the
 * previous step's output. A pixel counts as empty only when getRGB returns -1, which in packed
 * ARGB is opaque white; any other value, including fully transparent pixels, counts as content.
 * Crops go through makeCrop, which copies a region with an exclusive max corner into a new ARGB
 * image.
 */
package com.pelvirex.util;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.util.PDFOperator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaUtils {
    private static Logger logger = LoggerFactory.getLogger(MediaUtils.class);
    /**
     * Fixed crop size getCrop uses when all content fits inside it.
     */
    private static final int DEFAULT_WIDTH = 470;
    private static final int DEFAULT_HEIGHT = 260;
    private static final int EMPTY_PIXEL = -1;
    public static final int DEFAULT_DPI = 300;
    /**
     * Width-to-height ratio getCrop widens or heightens the content box to.
     */
    private static final float DEFAULT_PROPORTION = 1.8f;
    /**
     * If content reaches 90% of either dimension, getCrop keeps the original image.
     */
    private static final float SIMILARITY_COEF = 0.9f;
    /**
     * Margin in pixels kept beyond detected content when cropping.
     */
    private static final int STRIP_AROUND_IMAGE = 5;

    @Deprecated
    public static InputStream getCrop(InputStream is) throws IOException {
        BufferedImage orig = ImageIO.read(is);
        int height = orig.getHeight();
        int width = orig.getWidth();
        logger.debug("Start cropping. Original size: {} x {}", width, height);
        int maxX = 0;
        int maxY = 0;
        int currPixelColor = EMPTY_PIXEL;
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                currPixelColor = orig.getRGB(i, j);
                if (currPixelColor != EMPTY_PIXEL) {
                    maxX = i > maxX ? i : maxX;
                    maxY = j > maxY ? j : maxY;
                }
            }
        }
        // Example: width 1000 and maxX 950 gives 0.95, at least 0.9, so the image is re-encoded
        // unchanged.
        if ((float) maxX / width >= SIMILARITY_COEF || (float) maxY / height >= SIMILARITY_COEF) {
            logger.debug("New size similar to original size. Return orinal image");
            return imageToInputStream(orig);
        } else if (maxX <= DEFAULT_WIDTH && maxY <= DEFAULT_HEIGHT) {
            logger.debug("New size very small. Cropping to default size");
            return imageToInputStream(makeCrop(orig, DEFAULT_WIDTH, DEFAULT_HEIGHT));
        } else {
            // One side grows to reach the 1.8 ratio: maxX 400, maxY 300 gives 540 > 400, so the
            // crop becomes 541 x 301; the +1 turns the last index into an exclusive bound.
            if (maxY * DEFAULT_PROPORTION > maxX) {
                maxX = (int) (maxY * DEFAULT_PROPORTION + 1);
                ++maxY;
            } else {
                maxY = (int) (maxX / DEFAULT_PROPORTION + 1);
                ++maxX;
            }
            BufferedImage result = makeCrop(orig, maxX, maxY);
            return imageToInputStream(result);
        }
    }

    /**
     * Computes the bounding box of all content pixels and widens it by the strip where there is
     * room.
     */
    public static InputStream cropBorders(InputStream is) throws IOException{
        BufferedImage orig = ImageIO.read(is);
        int width = orig.getWidth();
        int height = orig.getHeight();
        logger.debug("Start cropping borders. Original size: {} x {}", width, height);
        int maxX = 0;
        int maxY = 0;
        int minX = width;
        int minY = height;
        int currPixelColor = EMPTY_PIXEL;
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                currPixelColor = orig.getRGB(i, j);
                if (currPixelColor != EMPTY_PIXEL) {
                    minX = i < minX ? i : minX;
                    minY = j < minY ? j : minY;
                    maxX = i > maxX ? i : maxX;
                    maxY = j > maxY ? j : maxY;
                }
            }
        }

        // minX still equal to width means no content pixel was found, so the image is returned as
        // is.
        if (maxX == 0 && minX == width) {
            return imageToInputStream(orig);
        }

        else {
            // Each side widens by the full strip only if it fits, otherwise it stays at the
            // content edge; the max bounds become exclusive via +1. Example: width 100, content x
            // 2..97 gives minX 2 (2 < 5) and maxX 98 (97 + 5 is not below 100).
            minX = minX >= STRIP_AROUND_IMAGE ? minX - STRIP_AROUND_IMAGE : minX;
            minY = minY >= STRIP_AROUND_IMAGE ? minY - STRIP_AROUND_IMAGE : minY;
            maxX = maxX + STRIP_AROUND_IMAGE < width ? maxX + STRIP_AROUND_IMAGE + 1 : maxX + 1;
            maxY = maxY + STRIP_AROUND_IMAGE < height ? maxY + STRIP_AROUND_IMAGE + 1 : maxY + 1;
            BufferedImage result;
            // A box covering the whole image skips the copy.
            if(maxX - minX == width && maxY - minY == height){
                result = orig;
            } else {
                result = makeCrop(orig, minX, minY, maxX, maxY);
            }

            logger.debug("End cropping borders. New size: {} x {}", maxX - minX, maxY - minY);
            return imageToInputStream(result);
        }
    }

    /**
     * Scans rows upward from the bottom and stops at the first row holding a content pixel; the
     * loop stops before row 0, and maxY 0 returns the image unchanged.
     */
    private static InputStream cropBottom(InputStream is) throws IOException{
        BufferedImage orig = ImageIO.read(is);
        int width = orig.getWidth();
        int height = orig.getHeight();
        logger.debug("Start cropping bottom. Original size: {} x {}", width, height);
        int maxY = 0;
        int currPixelColor = EMPTY_PIXEL;
        boolean findBottomPixel = false;

        for (int i = height - 1; i > 0; i--) {
            for (int j = 0; j < width; j++) {
                currPixelColor = orig.getRGB(j, i);
                if (currPixelColor != EMPTY_PIXEL) {
                    maxY = i;
                    findBottomPixel = true;
                    break;
                }
            }
            if(findBottomPixel) break;
        }
        if (maxY == 0) {
            return imageToInputStream(orig);
        }
        else {
            // The cut is placed five rows past the last content row when that fits, else just
            // after it; e.g. height 200 with content ending at row 100 gives a crop height of 105.
            maxY = maxY + STRIP_AROUND_IMAGE < height ? maxY + STRIP_AROUND_IMAGE : maxY + 1;
            BufferedImage result = makeCrop(orig, width, maxY);
            logger.debug("End cropping bottom. New size: {} x {}", width, maxY);
            return imageToInputStream(result);
        }
    }

    /**
     * Removes a fixed number of rows from the bottom; if numberOfPixels exceeds the height nothing
     * is removed. Example: height 300 with 40 pixels gives 260.
     */
    private static InputStream cropBottom(InputStream is, int numberOfPixels) throws IOException{
        logger.debug("Number of pixels which must be crop - " + numberOfPixels);
        BufferedImage orig = ImageIO.read(is);
        int width = orig.getWidth();
        int height = orig.getHeight();
        logger.debug("Start cropping bottom. Original size: {} x {}", width, height);
        int maxX = width;
        int maxY = height >= numberOfPixels ? height - numberOfPixels : height;
        BufferedImage resultImage = makeCrop(orig, maxX, maxY);
        logger.debug("End cropping bottom. New size: {} x {}", maxX, maxY);
        return imageToInputStream(resultImage);
    }

    public static InputStream cropNumberOfPage(InputStream inputStream, int numberOfPixels) throws IOException{
        // Order matters: margins are trimmed first, so the fixed cut is measured from the content
        // edge plus strip, then blank rows left at the bottom and the margins are trimmed again.
        inputStream = cropBorders(inputStream);
        inputStream = cropBottom(inputStream, numberOfPixels);
        inputStream = cropBottom(inputStream);
        inputStream = cropBorders(inputStream);
        return inputStream;
    }

    public static InputStream convertPDFToImage(InputStream is) throws IOException{
        // The loaded document is closed by the overload below.
        return convertPDFToImage(PDDocument.load(is));
    }

    /**
     * Only the first page is rendered; the finally block closes the document even when rendering
     * fails.
     */
    public static InputStream convertPDFToImage(PDDocument doc) throws IOException {
        logger.debug("Start converting PDF to PNG");
        byte[] bytes;
        try {

        @SuppressWarnings("deprecation")
        List<PDPage> list = doc.getDocumentCatalog().getAllPages();

        PDPage page = list.get(0);
        // If the information title appears as a string token directly followed by a TJ or Tj show
        // operator, both tokens are removed so the title is not drawn.
        String pageTitle = doc.getDocumentInformation().getTitle();
        PDFStreamParser parser = new PDFStreamParser(page.getContents());
        parser.parse();
        List<Object> tokens = parser.getTokens();
        COSString cosTitle = pageTitle == null ? null : new COSString(pageTitle);
        // contains and indexOf rely on COSString equality, so only an exact string match is found,
        // and only its first occurrence.
        if (cosTitle != null && tokens.contains(cosTitle)) {
            int index = tokens.indexOf(cosTitle);
            ++index;
            if (index < tokens.size()) {
                Object token = tokens.get(index);
                if (token instanceof PDFOperator) {
                    PDFOperator operator = (PDFOperator) token;
                    if (operator.getOperation().equals("TJ") || operator.getOperation().equals("Tj")) {
                        logger.debug("Remove title of page.");
                        // The operator goes first, then index steps back to the string, so each
                        // removal uses a valid position.
                        tokens.remove(index); // remove TJ operator
                        --index;
                        tokens.remove(index); // remove title
                    }
                }
            }
            // The content stream is rewritten whenever the title token exists, even if nothing was
            // removed.
            PDStream newContents = new PDStream(doc);
            OutputStream out = newContents.createOutputStream();
            try {
                ContentStreamWriter writer = new ContentStreamWriter(out);
                writer.writeTokens(tokens);
            } finally {
                out.close();
            }
            page.setContents(newContents);
        }

        // Rendered with convertToImage defaults, then encoded as PNG into memory.
        BufferedImage image = page.convertToImage();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ImageIO.write(image, "png", os);
        os.flush();
        bytes = os.toByteArray();
        os.close();
        } finally {
            doc.close();
        }

        logger.debug("Converting finished");
        return new ByteArrayInputStream(bytes);
    }
    
    private static BufferedImage makeCrop(BufferedImage orig, int maxX, int maxY) {
        return makeCrop(orig, 0, 0, maxX, maxY);
    }

    private static BufferedImage makeCrop(BufferedImage orig, int minX, int minY, int maxX, int maxY) {
        // min bounds are inclusive and max bounds exclusive, giving (maxX - minX) x (maxY - minY);
        // a zero or negative size makes the BufferedImage constructor throw.
        BufferedImage result = new BufferedImage(maxX - minX, maxY - minY, BufferedImage.TYPE_INT_ARGB);
        // Copies the source rectangle at the same scale; parts lying outside the source stay
        // transparent.
        result.getGraphics().drawImage(orig, 0, 0, maxX - minX, maxY - minY, minX, minY, maxX, maxY, null);
        logger.debug("Finish cropping. Crop size: {} x {}", maxX - minX, maxY - minY);
        return result;
    }
    
    public static InputStream imageToInputStream(BufferedImage image) throws IOException{
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ImageIO.write(image, "png", os);
        InputStream res = new ByteArrayInputStream(os.toByteArray());
        return res;
    }

    /**
     * Equality is judged only on raster buffer length and element values, not on width, height or
     * image type.
     */
    public static boolean equalImages(BufferedImage image1, BufferedImage image2){
        int size1, size2;
        DataBuffer db1 = image1.getData().getDataBuffer();
        size1 = db1.getSize();
        DataBuffer db2 = image2.getData().getDataBuffer();
        size2 = db2.getSize();
        if(size1 == size2){
            for(int i = 0; i < size1; i++){
                if(db1.getElem(i) != db2.getElem(i)) return false;
            }
            return true;
        }else{
            return false;
        }
    }
}
