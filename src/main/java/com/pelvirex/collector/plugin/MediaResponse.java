/*
 * Wraps media from a file, an input stream or a decoded image and turns it into bytes in
 * serialize. An image is always written as PNG; otherwise the stream is copied in 4096-byte
 * chunks. The response code stays FAILURE until serialize succeeds, and an IO error stores the
 * message that getMessage returns. serialize reads the stream to its end and closes it, so call it
 * once per stream-backed response.
 */
package com.pelvirex.collector.plugin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Response wrapping media data (an image or a file stream) such as PNG, PDF
 * or CSV.
 * 
 *
 * @deprecated
 */
@Deprecated
public class MediaResponse extends ServiceResponse
{
    private String filename;
    private transient InputStream stream;
    /**
     * Starts as FAILURE; only serialize sets it to SUCCESS.
     */
    private transient ResponseCode response = ResponseCode.FAILURE;
    private static int BUFF_SIZE = 4096;
    private static transient Logger logger = LoggerFactory
            .getLogger(MediaResponse.class);

    @QueryResponse.Optional
    private String error = null;
    private ContentType contentType;
    private BufferedImage image;
    private byte[] imageBytes;

    /**
     * Initializes a media response wrapper. Used as an object member to be
     * populated by a plugin adapter for a particular media resource type, e.g.
     * PNG, PDF, CSV etc.
     * 
     * @param filename
     * @throws IOException
     *
     */
    @Deprecated
    public MediaResponse(String filename) throws IOException {
        // The file is opened here, so a missing file fails the constructor with an IOException
        // rather than failing later in serialize.
        this.filename = filename;
        this.stream = new FileInputStream(new File(this.filename));
        // These deprecated constructors assume PNG but keep no decoded image, so serialize copies
        // the raw bytes.
        contentType = ContentType.PNG;
    }

    /**
     * Initializes a media response wrapper. Used as an object member to be
     * populated by a plugin adapter for a particular media resource type, e.g.
     * PNG, PDF, CSV etc.
     * 
     * @param stream
     * @throws IOException
     */
    @Deprecated
    public MediaResponse(InputStream stream) throws IOException {
        filename = null;
        this.stream = stream;
        contentType = ContentType.PNG;
    }

    public MediaResponse(String filename, ContentType contentType)
            throws IOException {
        this.filename = filename;
        this.stream = new FileInputStream(new File(this.filename));
        this.contentType = contentType;
    }

    public MediaResponse(InputStream stream, ContentType contentType)
            throws IOException, com.pelvirex.collector.exception.SerializationException {
        filename = null;
        // The whole stream is buffered in memory so that it can be rewound after ImageIO has read
        // it.
        this.stream = new ByteArrayInputStream(IOUtils.toByteArray(stream));
        this.contentType = contentType;
        if (contentType == ContentType.PNG) {
            // ImageIO.read returns null for data it cannot decode as an image, and that case is
            // rejected here.
            image = ImageIO.read(this.stream);
            if (image == null) {
                throw new IllegalArgumentException(
                        "Data does not seem to be an image");
            } else {
                // Rewinds to the start of the buffer; because image is now set, serialize
                // re-encodes the decoded image rather than copying these bytes.
                this.stream.reset();
            }
            logger.debug(
                    "Has pulled image with the dimension - Width: {}, Height: {}",
                    image.getWidth(), image.getHeight());
        } else if (contentType == ContentType.PDF) {
            logger.debug("Has pulled PDF file");
        } else if (contentType == ContentType.CSV) {
            logger.debug("Has pulled CSV file");
        }
    }

    /**
     * image must be non-null, since its size is logged here; serialize writes it as PNG whatever
     * contentType says.
     */
    public MediaResponse(BufferedImage image, ContentType contentType) {
        filename = null;
        stream = null;
        this.contentType = contentType;

        this.image = image;
        logger.debug(
                "Has pulled image with the dimension - Width: {} x Height: {}",
                image.getWidth(), image.getHeight());
    }

    public byte[] getImageBytes() {
        return imageBytes;
    }

    @Override
    public ContentType getContentType() {
        return contentType;
    }

    @Override
    public byte[] serialize() throws com.pelvirex.collector.exception.SerializationException {
        ByteArrayOutputStream outputStream = null;
        try {
            logger.debug("Writing media data output stream");
            byte[] buffer = new byte[BUFF_SIZE];
            outputStream = new ByteArrayOutputStream();
            // The image takes priority over the stream when both are present.
            if (image != null) {
                ImageIO.write(image, "png", outputStream);
                outputStream.flush();
            } else {
                int read = 0;
                // read returns -1 at end of stream; only the read count is written, so a short
                // last chunk adds no stale bytes.
                while ((read = stream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                }
            }
            logger.debug("Wrote {} bytes to buffer", outputStream.size());
            byte[] out = outputStream.toByteArray();
            response = ResponseCode.SUCCESS;
            return out;
        } catch (IOException e) {
            String errorMsg = "Error getting media data: " + e;
            // Stored so that getMessage reports the failure after the exception is thrown.
            error = errorMsg;
            throw new com.pelvirex.collector.exception.SerializationException(errorMsg);
        } finally {
            // Close failures are ignored so they cannot hide the result or the original error.
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
            }

            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
            }
        }
    }

    @Override
    public ResponseCode getResponseCode() {
        return response;
    }

    @Override
    public String getMessage() {
        if (error != null) {
            return error;
        } else {
            return "Success";
        }
    }
}
