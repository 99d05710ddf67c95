/*
 * Holds media for one response, either as a decoded BufferedImage or as an in-memory byte stream,
 * tagged with a ContentType that picks the JSON key. The stream constructor buffers all input and,
 * for PNG, decodes it and rewinds. getBytes produces the raw bytes, re-encoding an image as PNG
 * when one is present, and closes the data stream after reading. serialize Base64-encodes those
 * bytes into a one-entry JSON object. equals and hashCode include the stream and image objects
 * alongside the content type.
 */
package com.pelvirex.collector.plugin.pluginterface2.response;

import com.pelvirex.collector.exception.SerializationException;
import com.pelvirex.collector.plugin.ContentType;
import com.pelvirex.util.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaResponse extends DataResponse {

    private static final Logger logger = LoggerFactory.getLogger(MediaResponse.class);

    /**
     * Number of bytes moved per read when copying stream data in getBytes.
     */
    private static final int BUFF_SIZE = 4096;

    private InputStream mediaData;

    private BufferedImage image;

    private ContentType contentType;

    public MediaResponse(BufferedImage image) {
        this.image = image;
        // An image passed in directly is always tagged PNG, which matches the PNG encoding
        // getBytes applies to any image.
        contentType = ContentType.PNG;
        logger.debug("Has pulled image with the dimension - Width: {} x Height: {}", image.getWidth(), image.getHeight());
    }

    public MediaResponse(InputStream mediaData, ContentType contentType) throws IOException {
        // Copies the entire input into memory so it can be rewound after decoding; the caller's
        // stream is read to its end but not closed here.
        this.mediaData = new ByteArrayInputStream(IOUtils.toByteArray(mediaData));
        this.contentType = contentType;
        // A null contentType throws NullPointerException at this switch; any value other than the
        // three listed is stored without a check.
        switch (contentType) {
            case PNG:
                // ImageIO.read returns null for data it cannot decode, in which case an
                // IOException is thrown below.
                this.image = ImageIO.read(this.mediaData);
                if (this.image == null) {
                    throw new IOException("Cannot decode PNG image data");
                }
                // A ByteArrayInputStream's mark defaults to position 0, so reset makes the bytes
                // readable again after ImageIO consumed them.
                this.mediaData.reset();
                logger.debug("Has pulled image with the dimension - Width: {}, Height: {}", image.getWidth(), image.getHeight());
                break;
            case PDF:
                logger.debug("Has pulled PDF file");
                break;
            case CSV:
                logger.debug("Has pulled CSV file");
                break;
        }
    }

    @Override
    public byte[] serialize() throws SerializationException {
        // For PNG these bytes come from re-encoding the decoded image, not from the original
        // input.
        byte[] serializedResult = getBytes();
        Map<String, String> signedJson = new HashMap<>();
        // Example: a 6-byte CSV body becomes 8 Base64 characters under the key csv. Any other
        // content type skips JSON and returns the raw bytes.
        switch (contentType) {
            case PNG:
                signedJson.put("image", new String(Base64.encodeBase64(serializedResult)));
                break;
            case PDF:
                signedJson.put("pdf", new String(Base64.encodeBase64(serializedResult)));
                break;
            case CSV:
                signedJson.put("csv", new String(Base64.encodeBase64(serializedResult)));
                break;
            default:
                return serializedResult;
        }
        // getBytes without a charset uses the platform default, which leaves the ASCII keys and
        // Base64 values unchanged.
        return Config.gson.toJson(signedJson).getBytes();
    }

    public byte[] getBytes() throws SerializationException {
        byte[] serializedResult;
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            logger.debug("Writing media data output stream");
            byte[] buffer = new byte[BUFF_SIZE];
            // A set image takes precedence over mediaData. If both are null, the read below throws
            // NullPointerException, which is not caught.
            if (this.image != null) {
                ImageIO.write(image, "png", outputStream);
                outputStream.flush();
            } else {
                int read;
                while ((read = mediaData.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                }
            }
            logger.debug("Wrote {} bytes to buffer", outputStream.size());
            serializedResult = outputStream.toByteArray();
        } catch (IOException e) {
            String errorMsg = "Error getting media data: " + e;
            // The message carries the IOException text; the exception itself is not attached as a
            // cause.
            throw new SerializationException(errorMsg);
        } finally {
            try {
                // Closing runs even after a failure. It has no effect on the constructor's
                // ByteArrayInputStream, but a stream given through setMediaData is closed for
                // good.
                if (mediaData != null) {
                    mediaData.close();
                }
            } catch (IOException e) {
                logger.warn("Can not close media data stream.");
            }
        }
        return serializedResult;
    }

    public MediaResponse() {
    }

    public void setMediaData(InputStream mediaData) {
        this.mediaData = mediaData;
    }

    public void setImage(BufferedImage image) {
        this.image = image;
    }

    public void setContentType(ContentType contentType) {
        this.contentType = contentType;
    }

    public InputStream getMediaData() {
        return mediaData;
    }

    public BufferedImage getImage() {
        return image;
    }

    public ContentType getContentType() {
        return contentType;
    }

@Override
public boolean equals(Object o) {
  if (o == this) return true;
  if (!(o instanceof MediaResponse)) return false;
  final MediaResponse other = (MediaResponse) o;
  if (!other.canEqual(this)) return false;
  if (!super.equals(o)) return false;
  final Object thisMediaData = this.getMediaData();
  final Object otherMediaData = other.getMediaData();
  // BufferedImage and the constructor's ByteArrayInputStream keep Object's identity equals, so
  // these fields match only when both responses hold the same objects.
  if (thisMediaData == null ? otherMediaData != null : !thisMediaData.equals(otherMediaData)) return false;
  final Object thisImage = this.getImage();
  final Object otherImage = other.getImage();
  if (thisImage == null ? otherImage != null : !thisImage.equals(otherImage)) return false;
  final Object thisContentType = this.getContentType();
  final Object otherContentType = other.getContentType();
  if (thisContentType == null ? otherContentType != null : !thisContentType.equals(otherContentType)) return false;
  return true;
}

protected boolean canEqual(Object other) {
  return other instanceof MediaResponse;
}

@Override
public int hashCode() {
  final int PRIME = 59;
  int result = 1;
  // The stream and image hashes follow the same identity rule, so equal responses still share a
  // hash code.
  result = result * PRIME + super.hashCode();
  final Object mediaData = this.getMediaData();
  result = result * PRIME + (mediaData == null ? 43 : mediaData.hashCode());
  final Object image = this.getImage();
  result = result * PRIME + (image == null ? 43 : image.hashCode());
  final Object contentType = this.getContentType();
  result = result * PRIME + (contentType == null ? 43 : contentType.hashCode());
  return result;
}
}
