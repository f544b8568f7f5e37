package com.belsatro.sdk.service.image;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;

import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The format for the image packet:
 * [1 byte packet version] [1 byte platform] [1 byte width] [1 byte height] [payload]
 * Platforms:   1 [ios]
 * 2 [web-jpeg]
 * 3 [android-jpeg]
 * 4 [pil-jpeg]
 *
 */
class JpegThumbnail {
    private static final String TAG = "JpegThumbnail";

    /**
     * Packet header size: version, platform, width and height, one byte each. The JPEG payload
     * starts at this offset.
     */
    private static final int thumbHeaderLength = 4;
    private static final byte thumbHeaderPacketVersion = 1;
    /* Types of JPEG headers to support on Android. */
    public static final byte thumbHeaderDataTypeIOSJPEG = 1;
    public static final byte thumbHeaderDataTypeWebJPEG = 2;
    public static final byte thumbHeaderDataTypeAndroidJPEG = 3;
    public static final byte thumbHeaderDataTypePILJPEG = 4;

    /**
     * 42 * 42 = 1764 pixels. The scaled thumbnail's area is aimed at this budget.
     */
    public static final int DEFAULT_PIXEL_BUDGET = 42 * 42;

    /**
     * Header templates cached per platform type. Filled by addHeader and by successful asset
     * loads. getHeader returns the cached array itself, not a copy.
     */
    private final static SparseArray<byte[]> loadedHeaders = new SparseArray<>();

    /**
     * Every marker is 0xFF followed by a code byte. findMarker matches that pair.
     */
    private static final byte jpegMarkerByte = (byte) 0xFF;
    private static final byte jpegSOF0Marker = (byte) 0xC0;
    private static final byte jpegSOSMarker = (byte) 0xDA;
    private static final byte jpegEOIMarker = (byte) 0xD9;

    public JpegThumbnail() {}

    public static void addHeader(int type, byte[] data) {
        loadedHeaders.put(type, data);
    }

    /***
     * Converts a bitmap to a jpeg image thumbnail.
     * @param bitmap - The bitmap to create thumbnail for.
     * @return Returns a jpeg thumbnail wrapped inside our own custom package.
     */
    public static byte[] bitmapToJpegThumbnailData(Bitmap bitmap) {
        return bitmapToJpegThumbnailData(bitmap, DEFAULT_PIXEL_BUDGET);
    }

    /**
     * Header is everything up to and including the SOS code byte. If no SOS is found, -1 + 1 gives
     * an empty header.
     */
    private static byte[] extractJPEGHeader(byte[] jpegData) {
        int jpegSOSIndex = findMarker(jpegSOSMarker, 0, jpegData) + 1;
        byte[] header = new byte[jpegSOSIndex];
        System.arraycopy(jpegData, 0, header, 0, header.length);
        return header;
    }

    /**
     * Gets a palyoad from a jpegData object.
     * Tries to find the SOS (Start of Scan) and the End of Image marker and copies bytes in-between.
     *
     * @param jpegData
     * @return
     */
    private static byte[] extractPayload(byte[] jpegData) {
        // The payload starts right after the SOS code byte, so it begins with the SOS segment
        // itself.
        int jpegSOSIndex = findMarker(jpegSOSMarker, 0, jpegData) + 1;
        // findMarker returns the index of the D9 byte. Subtracting 1 keeps the FF D9 pair out of
        // the payload; the decoder appends it again. If either marker is missing, the length goes
        // negative and the allocation throws.
        int eoiIndex = findMarker(jpegEOIMarker, jpegSOSIndex, jpegData) - 1;
        int length = eoiIndex - jpegSOSIndex;
        byte[] payload = new byte[length];
        System.arraycopy(jpegData, jpegSOSIndex, payload, 0, payload.length);
        return payload;
    }

    /***
     * Finds a jpeg marker
     *
     * @param markerByte
     * @param index
     * @param data
     * @return Returns the index at which the marker was found or -1 if failed.
     */
    private static int findMarker(byte markerByte, int index, byte[] data) {
        // Returns -1 for null data or a start index outside the array.
        if (data == null || index >= data.length || index < 0)
            return -1;
        // The pair check reads data[index - 1], so the scan cannot start at 0.
        if (index == 0)
            index = 1;
        // Scans raw byte pairs without reading segment lengths, so the first matching pair wins.
        // The returned index points at the code byte, not at 0xFF.
        while (index < data.length) {
            if (data[index - 1] == jpegMarkerByte && data[index] == markerByte)
                return index;
            ++index;
        }
        return -1;
    }

    /**
     * Cache first, then assets. Returns null for an unknown type or an unreadable asset.
     */
    public static byte[] getHeader(Context context, byte headerType) {
        byte[] header = loadedHeaders.get(headerType);
        if (header == null) {
            try {
                header = loadHeaderFile(context, headerType);
            } catch (IllegalArgumentException e) {
                QLog.w(TAG, "Header type not supported.");
            }
        }
        return header;
    }

    /***
     * Converts an image thumbnail into a jpeg byte array.
     *
     * @param thumbnailData - Our own custom wrapped data for a jpeg thumbnail.
     * @return Returns a bitmap image.
     */
    public static Bitmap jpegThumbnailDataToBitmap(byte[] thumbnailData, Context context) {
        // Get header data
        int dataType = thumbnailData[0];
        // Byte 0 is the packet version. Versions newer than thumbHeaderPacketVersion yield null.
        if (dataType > thumbHeaderPacketVersion) {
            QLog.w(TAG, "Version not supported (" + dataType + ")");
            return null;
        }
        // Byte 1 is the platform, which picks the header template to prepend.
        byte[] headerData = getHeader(context, thumbnailData[1]);
        return jpegThumbnailDataToBitmap(thumbnailData, headerData);
    }

    /***
     * Loads a the header file from the assets folder and stores the data in a static array.
     *
     * @param context - App context
     * @param headerType - Type of header to load.
     * @return - Returns the header data or null if failed.
     */
    private static byte[] loadHeaderFile(Context context, byte headerType) throws IllegalArgumentException {
        byte[] headerData = null;
        // The application context's assets are used, so any Context works here.
        AssetManager am = context.getApplicationContext().getAssets();
        InputStream is = null;
        ByteArrayOutputStream buf = null;

        try {
            // Open the correct header file.
            switch (headerType) {
                case thumbHeaderDataTypeIOSJPEG:
                    is = am.open("ios-header.bin");
                    break;
                case thumbHeaderDataTypeWebJPEG:
                    is = am.open("web-header.bin");
                    break;
                case thumbHeaderDataTypeAndroidJPEG:
                    is = am.open("android-header.bin");
                    break;
                case thumbHeaderDataTypePILJPEG:
                    is = am.open("pil_header.bin");
                    break;
                default:
                    // Caught in getHeader, which logs it and returns null.
                    throw new IllegalArgumentException("Type not supported");
            }
            // Get data
            if (is != null) {
                int nRead;
                byte[] data = new byte[1024];
                buf = new ByteArrayOutputStream();
                while ((nRead = is.read(data)) != -1) {
                    buf.write(data, 0, nRead);
                }
                headerData = buf.toByteArray();
            }
        } catch (IOException e) {
            // A missing asset leaves headerData null. Nothing is cached, so the next call tries to
            // load it again.
            QLog.e(e, TAG, "Header file not found. Ensure that the <platform>-header.bin file is in the assets folder.");
        } finally {
            // Both streams are closed whether or not reading succeeded.
            BelsatroUtil.file().close(is, buf);
        }
        // Only a successful load is cached.
        if (headerData != null)
            loadedHeaders.put(headerType, headerData);
        return headerData;
    }

    /***
     * Converts a bitmap to a jpeg image thumbnail.
     * @param bitmap - The bitmap to create thumbnail for.
     * @param pixelBudget - The number of pixels to allow per image.
     * @return Returns a jpeg thumbnail wrapped inside our own custom package.
     */
    public static byte[] bitmapToJpegThumbnailData(Bitmap bitmap, int pixelBudget) {
        /* 1. Resize the image according to pixel budget. */
        double k = Math.sqrt((double) pixelBudget / (bitmap.getWidth() * bitmap.getHeight()));
        // k scales both sides by the same factor. Example: 400x300 with budget 1764 gives k =
        // sqrt(1764 / 120000) ≈ 0.1212, which becomes 49x37 after ceil. Ceil can push the area
        // slightly over budget. Bitmaps smaller than the budget are scaled up.
        int newHeight = (int) Math.ceil(bitmap.getHeight() * k);
        int newWidth = (int) Math.ceil(bitmap.getWidth() * k);
        // Width and height are stored in one byte each, so each must be 255 or less.
        if (newHeight > 255 || newWidth > 255) {
            return null;
        }
        ByteArrayOutputStream oStream = new ByteArrayOutputStream();
        Bitmap bmp = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
        // Only the bytes after SOS survive. The receiver rebuilds the header from its stored
        // template for this platform.
        bmp.compress(Bitmap.CompressFormat.JPEG, 20, oStream);

        /* 2. Extract the payload. */
        byte[] jpegPayload = extractPayload(oStream.toByteArray());

        /* 3. Generate the custom image package. */
        byte[] thumbnail = new byte[thumbHeaderLength + jpegPayload.length];

        thumbnail[0] = thumbHeaderPacketVersion;
        // Marks the payload as Android JPEG, so decoding uses android-header.bin.
        thumbnail[1] = thumbHeaderDataTypeAndroidJPEG;
        // Values 128–255 become negative Java bytes. setHeaderDimensions writes them back as the
        // same unsigned bit pattern.
        thumbnail[2] = (byte) (newWidth & 0xFF);
        thumbnail[3] = (byte) (newHeight & 0xFF);
        System.arraycopy(jpegPayload, 0, thumbnail, 4, jpegPayload.length);

        return thumbnail;
    }

    public static Bitmap jpegThumbnailDataToBitmap(byte[] thumbnailData, byte[] headerData) {
        // Get header data
        int dataType = thumbnailData[0];
        if (dataType > thumbHeaderPacketVersion) {
            QLog.w(TAG, "Version not supported (" + dataType + ")");
            return null;
        }
        // Writes into the array passed in. When it comes from getHeader, that is the cached
        // template, so it keeps the last dimensions written.
        headerData = setHeaderDimensions(headerData, thumbnailData[2], thumbnailData[3]);
        if (headerData == null) {
            return null;
        }

        // Build header + thumbnail data
        byte[] jpegData = new byte[headerData.length + thumbnailData.length - thumbHeaderLength + 2];
        // Total size is header + payload + 2 for the appended FF D9. Example: a 600-byte header
        // and a 304-byte packet give 600 + 300 + 2 = 902.
        System.arraycopy(headerData, 0, jpegData, 0, headerData.length);
        System.arraycopy(thumbnailData, 4, jpegData, headerData.length, thumbnailData.length - thumbHeaderLength);
        // add end of image marker.
        jpegData[headerData.length + thumbnailData.length - thumbHeaderLength] = (byte) 0xFF;
        jpegData[headerData.length + thumbnailData.length - thumbHeaderLength + 1] = (byte) 0xD9;
        // decodeByteArray returns null for data it cannot decode. Exceptions are logged and also
        // give null.
        try {
            // create bitmap
            return BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length);
        } catch (Exception e) {
            QLog.e(e, TAG, "Image creation failed.");
        }
        return null;
    }


    /***
     * Sets the JPEG dimensions in the header data.
     *
     * @param header
     * @param width
     * @param height
     * @return Returns the header with new dimensions.
     */
    private static byte[] setHeaderDimensions(byte[] header, byte width, byte height) {
        // Sets the correct size in the header.
        // Height follows the marker, the 2 byte segment length and the 1 byte precision.
        int heightOffset = 4;
        // Find SOF0 marker
        int sof0 = findMarker(jpegSOF0Marker, 0, header);
        // SOF0 layout after the C0 code byte: 2-byte length, 1-byte precision, 2-byte height,
        // 2-byte width. So height starts 4 bytes after the code byte.
        int heightIndex;
        // A null header or no SOF0 leaves the header untouched.
        if (header == null || sof0 <= -1)
            return header;
        heightIndex = sof0 + heightOffset;
        // High bytes are zeroed because the packet carries only 0–255 per dimension.
        header[heightIndex] = 0;
        header[++heightIndex] = height;
        header[++heightIndex] = 0;
        header[++heightIndex] = width;
        return header;
    }
}
