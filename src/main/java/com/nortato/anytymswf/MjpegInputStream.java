/*
 * Pulls JPEG frames one at a time out of a multipart MJPEG stream and decodes each into a Bitmap.
 * readBitmap marks the stream and finds the JPEG start bytes to learn the header length. It takes
 * the frame length from the header's Content-Length, falling back to a search for the JPEG end
 * bytes. It then rewinds, skips the header and reads the frame into a buffer reused across calls,
 * and frameSize carries the last frame's length into the next fallback search.
 */
package com.nortato.anytymswf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;

public class MjpegInputStream extends DataInputStream {

    private final byte[] jpegStartMarker = new byte[] { (byte) 0xFF, (byte) 0xD8 };
    private final byte[] jpegEndMarker = new byte[] { (byte) 0xFF, (byte) 0xD9 };
    private final String contentLengthHeader = "Content-Length";

    private int frameSize = -1;

    /**
     * Reads byte by byte, at most 40100 bytes, and returns how many bytes were consumed through
     * the marker's last byte, or -1 if it never appears; bytes 41 42 FF D8 with marker FF D8 give
     * 4. A stream that ends first throws EOFException.
     */
    private int indexOfMarker(DataInputStream in, byte[] marker) throws IOException {
        int idxStart = 0;

        byte b;

        for ( int i = 0; i < 40100; i++ )
        {
            b = (byte)in.readUnsignedByte();

            if ( b == marker[idxStart] )
            {
                idxStart++;
                if ( idxStart == marker.length )
                    return i + 1;
            }
            else
            {
                idxStart = 0;
            }
        }

        return -1;
    }

    /**
     * Parses the header as a Properties file, so the line "Content-Length: 5120" yields key
     * Content-Length with value 5120. A missing, non-numeric or negative value ends in
     * NumberFormatException, which readBitmap takes as the cue to search for the end marker.
     */
    private int parseFrameLength(byte[] headerBytes) throws IOException
    {
        ByteArrayInputStream headerIn = new ByteArrayInputStream(headerBytes);

        Properties props = new Properties();
        props.load(headerIn);

        String strContentLength = props.getProperty(contentLengthHeader);

        // photoCount only rises, and the listener fires each time photo_cnt exceeds it; a header
        // lacking photo_cnt also throws NumberFormatException here.
        if ( mode == 2 && listener != null )
        {
            int currentCount = Integer.parseInt(props.getProperty("photo_cnt"));

            if ( photoCount < currentCount ) {
                photoCount = currentCount;
                listener.onPhotoCountChanged();
            }
        }

        int frameLength = Integer.parseInt(strContentLength);
        if ( frameLength < 0 )
            throw new NumberFormatException("Invalid " + contentLengthHeader + ": " + strContentLength);

        return frameLength;
    }

    /**
     * Reads exactly length bytes in chunks of at most 40100, growing frameBuffer when a chunk
     * would overrun it to double its size capped at length, or more if the chunk needs it. A
     * 40100-byte buffer with length 100000 grows to 80200, then 100000, and never shrinks.
     */
    private void readFrame(int length) throws IOException
    {
        int total = 0;
        while ( total < length )
        {
            int chunk = Math.min(length - total, 40100);
            if ( total + chunk > frameBuffer.length )
            {
                long grown = Math.min((long) length, (long) frameBuffer.length * 2);
                frameBuffer = Arrays.copyOf(frameBuffer, (int) Math.max((long) total + chunk, grown));
            }
            readFully(frameBuffer, total, chunk);
            total += chunk;
        }
    }
    /**
     * Rewinds to the mark and scans about frameSize bytes starting half a frame past the header,
     * returning the offset from the mark just past the marker, or -1. With header 60 and frameSize
     * 1000 it scans bytes 560 to 1559; frameSize -1 gives an empty window.
     */
    private int searchMarkerFromEstimate(DataInputStream in, byte[] marker) throws IOException{
        int nScanStart = frameSize/2;
        int nScanEnd = frameSize*3/2;

        reset();
        skipBytes(headerOffset + nScanStart);
        int idxScan = 0;

        for ( int i = 0; i < nScanEnd - nScanStart; i++ )
        {
            if ( (byte)in.readUnsignedByte() == marker[idxScan])
            {
                idxScan++;
                if ( idxScan == marker.length )
                    return headerOffset + nScanStart + i + 1;
            }
            else
            {
                idxScan = 0;
            }
        }

        return -1;

    }
    /**
     * Turns the count from indexOfMarker into the offset of the marker's first byte, so bytes 41
     * 42 FF D8 give 2, which readBitmap uses as the header length.
     */
    private int findMarkerStart(DataInputStream in, byte[] marker) throws IOException
    {
        int i = indexOfMarker(in, marker);
        if ( i < 0 ) return -1;

        return i - marker.length;
    }

    private PhotoCountListener listener = null;

    public void setPhotoState(int frameSize, int photoCount, int mode)
    {
        this.frameSize = frameSize;
        this.photoCount = photoCount;
        this.mode = mode;

    }



    // cache to  the previous captured header(in byte array format)
    byte[] headerBytes = null;

    // the current header's length, skipped from the mark when scanning for the end marker
    // around the previous frame size
    int headerOffset = -1;

    // cache the previous captured header bytes length.
    int headerBytesLen = -1;

    byte[] frameBuffer = null;

    public Bitmap readBitmap() throws IOException
    {
        // Each reset below returns here; BufferedInputStream honours the mark for up to 40100
        // bytes read after it.
        mark(40100);

        //find header
        int nHeaderOffset;
        try {
            nHeaderOffset = findMarkerStart(this, jpegStartMarker);
        } catch (IOException e) {
            reset();
            return null;
        }

        reset();

        if (headerBytes == null || nHeaderOffset != headerBytesLen) {
            headerBytes = new byte[nHeaderOffset];
        }
        headerBytesLen = nHeaderOffset;
        headerOffset = nHeaderOffset;
        readFully(headerBytes);

        int frameLength = -1;

        try {
            frameLength = parseFrameLength(headerBytes);
        } catch (NumberFormatException e) {
            frameLength = searchMarkerFromEstimate(this, jpegEndMarker);
            if (frameLength < 0) {
                reset();
                frameLength = indexOfMarker(this, jpegEndMarker);
            }
            // Both searches count from the mark, so the frame's length leaves out the header.
            frameLength -= nHeaderOffset;
        } catch (IllegalArgumentException e) {
            frameLength = searchMarkerFromEstimate(this,jpegEndMarker);
            if (frameLength < 0) {
                reset();
                frameLength = indexOfMarker(this, jpegEndMarker);
            }
            // Both searches count from the mark, so the frame's length leaves out the header.
            frameLength -= nHeaderOffset;
        }
        catch (IOException e)
        {
            reset();
            return null;
        }

        frameSize = frameLength;

        reset();

        //findframe
        if (frameBuffer == null)
            frameBuffer = new byte[40100];

        skipBytes(nHeaderOffset);
        readFrame(frameSize);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeStream(new ByteArrayInputStream(frameBuffer, 0, frameSize), null,  options);
    }

    int photoCount = 0;
    int mode = 0;

    interface PhotoCountListener
    {
        public void onPhotoCountChanged();
    }

    public void setPhotoCountListener(PhotoCountListener listener)
    {
        this.listener = listener;
    }


    public MjpegInputStream(InputStream in) {
        super(new BufferedInputStream(in, 40100));
    }
}
