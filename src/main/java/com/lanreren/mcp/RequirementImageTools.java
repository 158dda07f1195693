/*
 * Serves the images held in a requirement's document slice in two modes: without imageRef, inspect
 * writes a page of image metadata; with imageRef, it returns that one image encoded as PNG. A
 * reference is a name-based UUID built from projectId, resultId and the requirement ID, followed
 * by the image's 1-based order. A reference from another requirement or result therefore never
 * matches. Listings and errors go into the caller's response map, and image content is returned
 * only for a successful single fetch. Encoding enforces side, pixel and byte limits, and PngBuffer
 * cuts output off at the byte cap.
 */
package com.lanreren.mcp;

import com.lanreren.data.outapi.Output;
import com.lanreren.data.outapi.Requirement;
import com.lanreren.reader.common.api.DocSlice;
import com.lanreren.util.helpers.ImageHelper;

import io.modelcontextprotocol.spec.McpSchema;

import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;
import org.slf4j.LoggerFactory;

/**
 * Bounded access to formatted-document images retained by one analysis result.
 */
@NullMarked
final class RequirementImageTools {
    public static final String PNG = "image/png";

    /**
     * A 4096 by 4096 image (16,777,216 pixels) passes both side checks but fails the pixel check.
     */
    private static final int MAX_SIDE = 4096;
    private static final int MAX_PIXELS = 8_000_000;
    /**
     * 4 MiB, that is 4,194,304 bytes of encoded PNG.
     */
    private static final int MAX_PNG_BYTES = 4 * 1024 * 1024;

    /**
     * Returns null in every case except a successful single-image fetch.
     */
    static McpSchema.@Nullable ImageContent inspect(
            Output output, Map<String, Object> arguments, Map<String, Object> response) {
        // A missing requirementId throws NullPointerException and a non-string one
        // ClassCastException.
        String requirementId = Objects.requireNonNull((String) arguments.get("requirementId"));
        Requirement requirement = output.getRequirementByID(requirementId);
        response.put("requirementId", requirementId);
        if (requirement == null) {
            error(response, "REQUIREMENT_NOT_FOUND", "No requirement has this exact ID in the retained result");
            return null;
        }

        // Reads projectId and resultId already placed in response; with projectId p, resultId r
        // and requirement R1 the scope is p/r/R1, and its name-based UUID plus a colon prefixes
        // every ref.
        String scope = response.get("projectId") + "/" + response.get("resultId") + "/" + requirementId;
        String requestedRef = (String) arguments.get("imageRef");
        String prefix = UUID.nameUUIDFromBytes(scope.getBytes(StandardCharsets.UTF_8)) + ":";
        // A ref with the wrong prefix is rejected before the slice is scanned.
        if (requestedRef != null && !requestedRef.startsWith(prefix)) {
            error(response, "IMAGE_NOT_FOUND", "Unknown image reference for this requirement and result");
            return null;
        }
        DocSlice slice = requirement.getSlice();
        // offset defaults to 0 and limit to 20; both apply only when listing.
        int offset = ((Number) arguments.getOrDefault("offset", 0)).intValue();
        int limit = ((Number) arguments.getOrDefault("limit", RequirementTools.DEFAULT_PAGE_SIZE)).intValue();
        List<Map<String, Object>> images = new ArrayList<>();
        int imageOrder = 0;
        // A negative first-image index means no images, so the loop body never runs.
        for (int row = slice.indexOfFirstImage(); row >= 0 && row < slice.length(); row++) {
            Image image = slice.getImageAt(row);
            if (image == null) {
                continue;
            }
            // Order counts every non-null image, skipped ones included, so refs and total stay
            // stable across pages: with 45 images, offset 20 and limit 20, the page holds orders
            // 21 to 40, total is 45 and nextOffset is 40.
            imageOrder++;
            if (requestedRef == null && (imageOrder <= offset || images.size() >= limit)) {
                continue;
            }
            String imageRef = prefix + imageOrder;
            if (requestedRef != null && !imageRef.equals(requestedRef)) {
                continue;
            }
            Map<String, Object> metadata = new LinkedHashMap<>();
            metadata.put("order", imageOrder);
            metadata.put("imageRef", imageRef);
            // Dimensions are kept only when both are positive, since AWT returns -1 while a size
            // is unknown; an UnsupportedOperationException likewise just leaves them out.
            try {
                int width = image.getWidth(null);
                int height = image.getHeight(null);
                if (width > 0 && height > 0) {
                    metadata.put("width", width);
                    metadata.put("height", height);
                }
            } catch (UnsupportedOperationException ignored) {
            }
            // In single-image mode the first image whose ref matches is encoded and returned at
            // once.
            if (requestedRef != null) {
                return encode(image, metadata, response);
            }
            images.add(metadata);
        }
        // Reaching here with a ref means its order matched no image, for example a ref ending in
        // :7 for a slice with five images.
        if (requestedRef != null) {
            error(response, "IMAGE_NOT_FOUND", "Unknown image reference for this requirement and result");
            return null;
        }
        Map<String, Object> page = new LinkedHashMap<>(Map.of(
                "items", images, "offset", offset, "limit", limit, "total", imageOrder));
        // The sum is taken as long so a huge offset cannot overflow; nextOffset appears only when
        // images remain after this page.
        if ((long) offset + images.size() < imageOrder) {
            page.put("nextOffset", offset + images.size());
        }
        response.put("images", page);
        return null;
    }

    private static McpSchema.@Nullable ImageContent encode(
            Image image, Map<String, Object> metadata, Map<String, Object> response) {
        // Without both dimensions from the listing step, no pixels are treated as available.
        if (!(metadata.get("width") instanceof Integer width) || !(metadata.get("height") instanceof Integer height)) {
            error(response, "IMAGE_UNAVAILABLE", "No retained pixels are available for this image");
            return null;
        }
        if (width > MAX_SIDE) {
            return limitError(response, "width", MAX_SIDE, width);
        }
        if (height > MAX_SIDE) {
            return limitError(response, "height", MAX_SIDE, height);
        }
        // For example, 3000 by 3000 gives 9,000,000 pixels and is rejected.
        long pixelCount = (long) width * height;
        if (pixelCount > MAX_PIXELS) {
            return limitError(response, "pixels", MAX_PIXELS, pixelCount);
        }

        PngBuffer png = new PngBuffer();
        // Closing the cached image stream flushes its bytes into PngBuffer, so a write past the
        // cap can surface as an IOException during the write or during close.
        try (MemoryCacheImageOutputStream output = new MemoryCacheImageOutputStream(png)) {
            // ImageIO.write returns false when no registered writer handles png.
            if (!ImageIO.write(ImageHelper.toBufferedImage(image), "png", output)) {
                error(response, "IMAGE_ENCODING_FAILED", "No PNG encoder is available");
                return null;
            }
        } catch (IOException | RuntimeException ex) {
            // The flag separates the byte-cap cutoff from other encoding failures, which are only
            // logged at debug level.
            if (png.limitExceeded) {
                return limitError(response, "pngBytes", MAX_PNG_BYTES, null);
            }
            LoggerFactory.getLogger(RequirementImageTools.class).debug("Cannot encode a retained image", ex);
            error(response, "IMAGE_ENCODING_FAILED", "The retained image could not be encoded as PNG");
            return null;
        }
        // Reached only after a complete encode, so the buffer holds the whole PNG; the Base64 text
        // is about a third larger than the raw bytes.
        String data = Base64.getEncoder().encodeToString(png.bytes.toByteArray());
        metadata.put("mimeType", PNG);
        response.put("image", metadata);
        return McpSchema.ImageContent.builder(data, PNG).build();
    }

    /**
     * Always returns null so callers can return its result directly; actual is omitted for the
     * byte cap because writing stops before the full size is known.
     */
    private static McpSchema.@Nullable ImageContent limitError(
            Map<String, Object> response, String field, int maximum, @Nullable Number actual) {
        error(response, "IMAGE_TOO_LARGE", "The image exceeds a response limit");
        response.put("field", field);
        response.put("maximum", maximum);
        if (actual != null) {
            response.put("actual", actual);
        }
        return null;
    }

    private static void error(Map<String, Object> response, String code, String message) {
        response.put("code", code);
        response.put("message", message);
    }

    /**
     * Collects encoded bytes and refuses any write that would pass MAX_PNG_BYTES, recording the
     * refusal in limitExceeded.
     */
    private static final class PngBuffer extends OutputStream {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private boolean limitExceeded;

        @Override
        public void write(int value) throws IOException {
            reserve(1);
            bytes.write(value);
        }

        @Override
        public void write(byte[] values, int offset, int length) throws IOException {
            reserve(length);
            bytes.write(values, offset, length);
        }

        private void reserve(int length) throws IOException {
            // Comparing length with the space left avoids overflow from adding to the current
            // size; a write of exactly the space left is allowed, so the buffer can reach exactly
            // 4,194,304 bytes.
            if (length > MAX_PNG_BYTES - bytes.size()) {
                limitExceeded = true;
                throw new IOException("Encoded PNG exceeds the response limit");
            }
        }
    }
}
