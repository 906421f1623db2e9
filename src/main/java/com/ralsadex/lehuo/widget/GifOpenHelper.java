/*
 * Parses GIF bytes block by block into full-size ARGB bitmaps and a matching list of per-frame
 * delays, then serves the frames in a loop. read buffers the whole stream and decode walks its
 * blocks. A graphic control extension sets disposal, transparency and delay for the next image.
 * readImage then decodes that image's LZW data, applies the previous frame's disposal, draws onto
 * a shared canvas and stores a snapshot of it as a frame. The parser fields are used only during
 * read; afterwards callers step through frames with nextBitmap and nextDelay.
 */
package com.ralsadex.lehuo.widget;

import android.graphics.Bitmap;

import com.ralsadex.lehuo.ApplicationImp;
import com.ralsadex.lehuo.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes a GIF (87a/89a) into full frames for GifView: global and local colour tables, LZW image
 * data, interlacing, transparency, frame delays and the disposal methods. One shared instance,
 * loaded with the loading animation (R.raw.loading_gif), serves every GifView.
 */
public class GifOpenHelper {

    /** delay used for frames that ask for none (or almost none), in ms */
    private static final int DEFAULT_DELAY = 100;
    /**
     * The dictionary never grows past 4096 entries, the most a 12-bit code can address.
     */
    private static final int MAX_CODES = 4096;

    private static GifOpenHelper sInstance;

    private final List<Bitmap> mFrames = new ArrayList<Bitmap>();
    private final List<Integer> mDelays = new ArrayList<Integer>();
    private int mCurrent;
    private int mWidth;
    private int mHeight;

    // parser state
    private byte[] mData;
    private int mPos;
    private int[] mGlobalTable;
    /**
     * Composited screen of width by height ARGB pixels that every image is drawn onto; mRestore
     * holds a copy saved for disposal method 3.
     */
    private int[] mCanvas;
    private int[] mRestore;
    // graphic control extension of the next image
    private int mDisposal;
    private boolean mTransparency;
    private int mTransIndex;
    private int mDelay;
    // previous frame, for its disposal
    private int mLastDisposal;
    private int mLastX, mLastY, mLastW, mLastH;

    /**
     * Synchronized so that concurrent first calls decode the resource only once; later calls
     * return the same decoded frames.
     */
    public static synchronized GifOpenHelper getInstance() {
        if (sInstance == null) {
            sInstance = new GifOpenHelper();
            sInstance.read(ApplicationImp.getInstance().getResources()
                    .openRawResource(R.raw.loading_gif));
        }
        return sInstance;
    }

    /** Reads and decodes a whole GIF, replacing the frames held. The stream is closed. */
    public void read(InputStream in) {
        // Old frames are dropped before decoding. If reading the stream fails, the exception is
        // printed and no frames remain, so getImage and nextBitmap would then throw.
        mFrames.clear();
        mDelays.clear();
        mCurrent = 0;
        try {
            mData = readAll(in);
            mPos = 0;
            decode();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The raw bytes and work buffers are released; only the bitmaps and delays are kept.
            mData = null;
            mCanvas = null;
            mRestore = null;
        }
    }

    /** the first frame */
    public Bitmap getImage() {
        return mFrames.get(0);
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeigh() {
        return mHeight;
    }

    /** Moves to the next frame (after the last comes the first) and returns it. */
    public Bitmap nextBitmap() {
        // Wraps with modulo, so with 3 frames the index goes 1, 2, 0; at least one frame is
        // needed.
        mCurrent = (mCurrent + 1) % mFrames.size();
        return mFrames.get(mCurrent);
    }

    /** how long the current frame is shown, in ms */
    public int nextDelay() {
        // Gives the delay of the frame last returned, so call it after nextBitmap to time that
        // frame.
        return mDelays.get(mCurrent);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        try {
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    private int readByte() {
        return mData[mPos++] & 0xff;
    }

    private int readShort() {
        // little-endian
        return readByte() | (readByte() << 8);
    }

    private int[] readColorTable(int size) {
        // The table always has 256 slots, so any 8-bit index stays in range. Entries past size
        // remain 0, which is fully transparent.
        int[] table = new int[256];
        for (int i = 0; i < size; i++) {
            int r = readByte();
            int g = readByte();
            int b = readByte();
            table[i] = 0xff000000 | (r << 16) | (g << 8) | b;
        }
        return table;
    }

    /** Skips a chain of data sub-blocks up to its zero-length terminator. */
    private void skipBlocks() {
        int size;
        // Each sub-block starts with its length byte; a length of zero ends the chain.
        while ((size = readByte()) > 0) {
            mPos += size;
        }
    }

    /** Reads a chain of data sub-blocks into one array. */
    private byte[] readBlocks() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int size;
        while ((size = readByte()) > 0) {
            out.write(mData, mPos, size);
            mPos += size;
        }
        return out.toByteArray();
    }

    private void decode() {
        mPos = 6; // "GIF87a" or "GIF89a"
        // logical screen descriptor
        mWidth = readShort();
        mHeight = readShort();
        int packed = readByte();
        readByte(); // background colour index: disposed areas become transparent instead
        readByte(); // pixel aspect ratio
        if ((packed & 0x80) != 0) {
            // The low three bits give the table size as 2 to the power (bits + 1): 0 gives 2
            // colours and 7 gives 256.
            mGlobalTable = readColorTable(2 << (packed & 7));
        } else {
            mGlobalTable = new int[256];
        }
        // The canvas starts fully transparent because the background colour is not used.
        mCanvas = new int[mWidth * mHeight];
        mLastDisposal = 0;
        resetControl();

        // Any other byte at block level is passed over one byte at a time. The loop ends at the
        // trailer or at the end of the data.
        while (mPos < mData.length) {
            int code = readByte();
            if (code == 0x2C) { // image descriptor
                readImage();
                // A graphic control extension applies only to the image that follows it, so its
                // settings are cleared after each image.
                resetControl();
            } else if (code == 0x21) { // extension
                int label = readByte();
                if (label == 0xF9) {
                    readGraphicControl();
                } else {
                    skipBlocks();
                }
            } else if (code == 0x3B) { // trailer
                break;
            }
        }
    }

    private void resetControl() {
        mDisposal = 0;
        mTransparency = false;
        mTransIndex = 0;
        mDelay = 0;
    }

    private void readGraphicControl() {
        int size = readByte(); // 4
        int start = mPos;
        int packed = readByte();
        // Bits 2 to 4 give the disposal method and bit 0 the transparency flag.
        mDisposal = (packed >> 2) & 7;
        mTransparency = (packed & 1) != 0;
        mDelay = readShort() * 10; // hundredths of a second
        mTransIndex = readByte();
        // Jumping by the declared size allows for a block longer than the four bytes read.
        // skipBlocks then consumes the terminator.
        mPos = start + size;
        skipBlocks();
    }

    private void readImage() {
        int ix = readShort();
        int iy = readShort();
        int iw = readShort();
        int ih = readShort();
        int packed = readByte();
        boolean interlace = (packed & 0x40) != 0;
        // A flagged local colour table replaces the global one for this image only.
        int[] table = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : mGlobalTable;
        int minCodeSize = readByte();
        byte[] data = readBlocks();
        byte[] pixels = decodeLzw(data, minCodeSize, iw * ih);

        // dispose of the previous frame
        if (mLastDisposal == 2) {
            fillRect(mLastX, mLastY, mLastW, mLastH, 0);
        } else if (mLastDisposal == 3 && mRestore != null) {
            System.arraycopy(mRestore, 0, mCanvas, 0, mCanvas.length);
        }
        if (mDisposal == 3) {
            if (mRestore == null) {
                mRestore = new int[mCanvas.length];
            }
            System.arraycopy(mCanvas, 0, mRestore, 0, mCanvas.length);
        }

        // draw this frame's pixels onto the canvas
        int pass = 1;
        int step = 8;
        int line = 0;
        for (int i = 0; i < ih; i++) {
            int row = i;
            if (interlace) {
                // Interlaced rows come in four passes: every 8th row from 0, every 8th from 4,
                // every 4th from 2, and every 2nd from 1. For 10 rows the stored order is 0, 8, 4,
                // 2, 6, 1, 3, 5, 7, 9.
                while (line >= ih && pass < 4) {
                    pass++;
                    switch (pass) {
                    case 2:
                        line = 4;
                        break;
                    case 3:
                        line = 2;
                        step = 4;
                        break;
                    default:
                        line = 1;
                        step = 2;
                        break;
                    }
                }
                row = line;
                line += step;
            }
            int y = iy + row;
            // Rows and columns outside the logical screen are skipped, so an image that overhangs
            // it is clipped.
            if (y < 0 || y >= mHeight) {
                continue;
            }
            int src = i * iw;
            int dst = y * mWidth;
            for (int x = 0; x < iw; x++) {
                int cx = ix + x;
                if (cx >= mWidth) {
                    break;
                }
                int index = pixels[src + x] & 0xff;
                // Transparent pixels leave whatever the canvas already holds.
                if (mTransparency && index == mTransIndex) {
                    continue;
                }
                mCanvas[dst + cx] = table[index];
            }
        }

        // Each frame is a copy of the whole canvas, not just this image's rectangle.
        mFrames.add(Bitmap.createBitmap(mCanvas, mWidth, mHeight, Bitmap.Config.ARGB_8888));
        // Stored values below 2 hundredths (under 20 ms) fall back to 100 ms; a stored 5 gives 50
        // ms.
        mDelays.add(mDelay < 20 ? DEFAULT_DELAY : mDelay);

        mLastDisposal = mDisposal;
        mLastX = ix;
        mLastY = iy;
        mLastW = iw;
        mLastH = ih;
    }

    private void fillRect(int x, int y, int w, int h, int color) {
        for (int row = Math.max(0, y); row < Math.min(mHeight, y + h); row++) {
            int start = row * mWidth;
            for (int col = Math.max(0, x); col < Math.min(mWidth, x + w); col++) {
                mCanvas[start + col] = color;
            }
        }
    }

    /**
     * Variable-length-code LZW decoding of one image's data into colour indexes. Missing pixels
     * (short data) stay 0.
     */
    private static byte[] decodeLzw(byte[] data, int minCodeSize, int pixelCount) {
        byte[] pixels = new byte[pixelCount];
        short[] prefix = new short[MAX_CODES];
        byte[] suffix = new byte[MAX_CODES];
        byte[] stack = new byte[MAX_CODES + 1];

        // With a minimum code size of 2, clear is 4, end is 5, new codes start at 6 and codes
        // start 3 bits wide.
        int clear = 1 << minCodeSize;
        int end = clear + 1;
        int available = clear + 2;
        int codeSize = minCodeSize + 1;
        int codeMask = (1 << codeSize) - 1;
        int oldCode = -1;
        int first = 0;
        for (int code = 0; code < clear; code++) {
            prefix[code] = 0;
            suffix[code] = (byte) code;
        }

        int datum = 0;
        int bits = 0;
        int top = 0;
        int in = 0;
        int out = 0;
        while (out < pixelCount) {
            // One pixel is popped from the stack per pass of the loop, and a new code is read only
            // when the stack is empty.
            if (top == 0) {
                if (bits < codeSize) {
                    if (in >= data.length) {
                        break;
                    }
                    // Bytes are added above the bits already held, so codes are read least
                    // significant bit first.
                    datum |= (data[in++] & 0xff) << bits;
                    bits += 8;
                    continue;
                }
                int code = datum & codeMask;
                datum >>= codeSize;
                bits -= codeSize;

                // A clear code resets the code width and forgets every learned code.
                if (code == clear) {
                    codeSize = minCodeSize + 1;
                    codeMask = (1 << codeSize) - 1;
                    available = clear + 2;
                    oldCode = -1;
                    continue;
                }
                // The end code, or a code beyond the next definable one, stops decoding; the
                // remaining pixels stay 0.
                if (code == end || code > available) {
                    break;
                }
                // The first code after a clear is a root and defines no new entry.
                if (oldCode == -1) {
                    stack[top++] = suffix[code];
                    oldCode = code;
                    first = code;
                    continue;
                }
                int inCode = code;
                if (code == available) {
                    // the code being defined: previous string plus its own first byte
                    stack[top++] = (byte) first;
                    code = oldCode;
                }
                // Follows prefix links from the code back to a root, pushing suffixes, so popping
                // the stack yields the string in forward order.
                while (code > clear) {
                    stack[top++] = suffix[code];
                    code = prefix[code];
                }
                first = suffix[code] & 0xff;
                stack[top++] = (byte) first;

                // The new entry is the previous string plus the first byte of the current one.
                if (available < MAX_CODES) {
                    prefix[available] = (short) oldCode;
                    suffix[available] = (byte) first;
                    available++;
                    // The width grows when the next free code reaches 2 to the current width: at
                    // width 3, mask 7 becomes 15 once available reaches 8. The width stops at 12
                    // bits.
                    if ((available & codeMask) == 0 && available < MAX_CODES) {
                        codeSize++;
                        codeMask += available;
                    }
                }
                // The code as read is kept, not the one substituted for a not-yet-defined code.
                oldCode = inCode;
            }
            pixels[out++] = stack[--top];
        }
        return pixels;
    }
}
