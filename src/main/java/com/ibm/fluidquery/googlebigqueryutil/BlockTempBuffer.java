/*
 * Keeps a growable byte buffer split into equal power-of-two blocks held in a bounded slot array,
 * and spills blocks to a temporary file when there are more pages than slots. Every positioned
 * read or write cuts its range into per-block chunks and resolves each one through getBlock.
 * getBlock maps a page number to a slot, writes a dirty occupant out to the temp file, and reloads
 * the requested page when the chunk needs its earlier contents. Writes may start anywhere up to
 * the current size, so the buffer only grows contiguously, and reads are clamped to size. The
 * scratch array and currentIndex are shared instance state, reused by the single-value helpers and
 * by the read fast paths.
 */
package com.ibm.fluidquery.googlebigqueryutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BlockTempBuffer implements UtilTempBuffer {

    /**
     * Revision keyword string; nothing in this class reads it.
     */
    private static String       footprint    = "$Revision$";
    /**
     * Slot index most recently returned by getBlock. readRangeAt, readChars, peekByte and
     * getBlockArray check it first so they can skip a getBlock call.
     */
    protected long              currentIndex;
    /**
     * Slot array of in-memory blocks, indexed by slot rather than by page. getBlock grows it in
     * steps of up to BLOCK_GROWTH, never beyond maxBlocks.
     */
    protected BufferPage[]      blocks;
    /**
     * Number of slots that have been given a BufferPage. Once memory runs out, it also becomes the
     * modulus for choosing slots.
     */
    private long                 blockCount;
    /**
     * Upper bound on slots. Page numbers at or above it share slots modulo this value.
     */
    private long                 maxBlocks;
    /**
     * 256-byte staging area for single bytes, ints and longs and for the first byte of each stream
     * block. Its contents are only meaningful until the next helper call reuses it.
     */
    private byte[]              scratch;
    /**
     * Bytes per block, always 1 << blockShift. Offsets within a block are therefore found by
     * masking with blockSize - 1.
     */
    protected int               blockSize;
    /**
     * log2 of blockSize. setBlockSize keeps it at 10 or more, so blocks hold at least 1024 bytes.
     */
    protected long              blockShift;

    /**
     * Spill file, created lazily by getStorage the first time a block is saved or loaded.
     */
    private TempFile            storage;
    private InputStream         inputStream;
    private OutputStream        outputStream;

    /**
     * Logical length: one past the highest byte written. Every write must start at or before it.
     */
    long                        size;

    /**
     * When false, getBlock returns null instead of saving a dirty page that occupies the wanted
     * slot, and the write methods report that as a negative count.
     */
    boolean                     allowEviction;
    /**
     * Set after a BufferPage allocation fails. From then on getBlock only maps pages onto slots
     * that already hold a block.
     */
    boolean                     memoryExhausted;

    /**
     * Set to true by initialize and allocate, and cleared by every write entry point once its
     * arguments pass validation.
     */
    public boolean              modified;

    /**
     * Default slot count for the no-argument constructor. With the default 16 KB block, it keeps
     * up to 2 MB in memory.
     */
    final static int            DEFAULT_SIZE = 128;

    final static int            DEFAULT_BLOCK_SIZE = 16;
    /**
     * Shift matching DEFAULT_BLOCK_SIZE: 16 * 1024 = 1 << 14.
     */
    final static int            DEFAULT_BLOCK_SHIFT = 14;

    final static String         TEMP_FILE_TAG      = "ddtb";

    /**
     * Together with KILOBYTE_SHIFT, bounds the search loop in setBlockSize so the resulting shift
     * stays below 64.
     */
    final static int            LONG_BITS          = 64;
    final static int            KILOBYTE_SHIFT     = 10;

    /**
     * Extra slots added past the requested index each time the slot array grows, which limits how
     * often it is copied.
     */
    final static int            BLOCK_GROWTH       = 100;

    /**
     * Uses 128 slots of 16 KB each.
     */
    public BlockTempBuffer() {
        initialize( DEFAULT_SIZE, DEFAULT_BLOCK_SIZE );
    }

    /**
     * Splits a total KB budget into a slot count and a block size whose product is that budget,
     * picking the largest power-of-two block up to 64 KB that divides it. Examples: 24 gives 3
     * blocks of 8 KB, 128 gives 2 blocks of 64 KB, and an odd value such as 15 gives 15 blocks of
     * 1 KB.
     */
    public BlockTempBuffer( int maxKBytes ) {
        int           kBlocks  = maxKBytes;
        int           kBlockSize;

        // Odd budgets skip the search and fall back to 1 KB blocks, because no larger power of two
        // divides them.
        if( ( maxKBytes % 2 ) == 0 ) {
            int      shift;
            // Stops at the first shift whose doubled power no longer divides the budget. If every
            // test up to 64 divides it, shift ends at 6.
            for( shift = 1; shift < 6; shift++ )
                if( ( maxKBytes % ( 1 << ( shift + 1 ) ) ) != 0 )
                    break;

            kBlockSize = ( 1 << shift );
            kBlocks   /= kBlockSize;
        }
        else
            kBlockSize = 1;

        initialize( kBlocks, kBlockSize );
    }

    /**
     * Block size is in KB and is meant to be a power of two; setBlockSize rounds anything else
     * down.
     */
    public BlockTempBuffer( int maxKBlocks, int kBlockSize ) {
        initialize( maxKBlocks, kBlockSize);
    }

    /**
     * Installs the given array as page 0 in slot 0 and sets size to its length, or to 0 for null.
     * The array need not be blockSize long, which is why the read fast paths check data.length.
     */
    public void setContent( byte[] bytes )
    {
        if( 0 == blockCount )
        {
            // When the slot array does not exist yet, a one-entry array is enough here; getBlock
            // grows it later if it needs more.
            if( null == blocks ) {
                blocks = new BufferPage[ 1 ];
            }
            blocks[ 0 ] = new BufferPage( bytes );
            blockCount = 1;
        }
        else
        {
            // Slot 0 already holds a block, so it is reused and marked as clean page 0 instead of
            // being replaced.
            blocks[ 0 ].data = bytes;
            blocks[ 0 ].pageIndex = 0;
            blocks[ 0 ].dirty = false;
        }

        size = ( null != bytes ) ? bytes.length : 0;
    }

    /**
     * Resets every field to an empty buffer. Both constructors use it, and it can be called again
     * to reuse the object; the previous storage reference is simply dropped.
     */
    public void initialize( int maxKBlocks, int kBlockSize ) {
        blocks = null;

        currentIndex = 0;
        blockCount   = 0;
        maxBlocks    = maxKBlocks;

        setBlockSize( kBlockSize );

        storage = null;

        size = 0;

        inputStream = null;
        outputStream = null;

        // Big enough for the widest helper, the 8-byte long, and for a single byte read from a
        // stream.
        scratch = new byte[ 256 ];

        allowEviction = true;

        modified = true;
    }

    public void setAllowEviction( boolean allow ) {
        allowEviction = allow;
    }

    /**
     * Stages the byte in scratch and writes it through writeRangeAt, so the same bounds and size
     * rules apply.
     */
    @Override
    public int writeByteAt( long bufferOffset, byte b ) throws ConversionException {
        scratch[ 0 ] = b;
        return writeRangeAt( bufferOffset, scratch, 0, 1 );
    }

    /**
     * Writes the whole array at bufferOffset; a null array fails as soon as range.length is
     * evaluated.
     */
    @Override
    public int writeBytesAt( long bufferOffset, byte[] range ) throws ConversionException {
        return writeRangeAt( bufferOffset, range, 0, range.length );
    }

    /**
     * Copies up to length bytes from range into the buffer block by block and extends size past
     * the last byte written. It returns the count copied, or its negative when getBlock refuses a
     * slot because eviction is off. A refusal before any byte is copied therefore returns 0.
     */
    @Override
    public int writeRangeAt( long bufferOffset, byte[] range, int rangeOffset, int length )
            throws ConversionException {
        int resultLength;

        if (bufferOffset < 0) {
            throw new UtilException(1023, "offset can not be negative.");
        }
        if (range == null) {
            throw new UtilException(1023, "buffer can not be null.");
        }

        if ((rangeOffset < 0) || (rangeOffset > range.length)) {
            throw new UtilException(1023, "invalid bufferOffset.");
        }

        if (length < 0) {
            throw new UtilException(1023, "length can not be negative.");
        }

        // Writing exactly at size appends; anything beyond it would leave a gap, so it is
        // rejected.
        if (bufferOffset > size) {
            throw new UtilException(1023, "specified offset extends beyond current end of buffer.");
        }

        modified = false;

        // Length is silently shortened to what remains in range after rangeOffset.
        if( length > range.length - rangeOffset ) {
            length = range.length - rangeOffset;
        }

        if( 0 == length ) {
            return 0;
        }

        // Chunk split example with 16 KB blocks, bufferOffset 16000 and length 1000: block 0 takes
        // 384 bytes at offset 16000, then block 1 takes the other 616 at offset 0.
        long         blockIndex   = bufferOffset >> ( int ) blockShift;
        BufferPage   page         = null;
        int          requested    = 0;
        boolean      error        = false;

        while( true ) {
            int blockOffset = ( int ) ( bufferOffset & ( blockSize - 1 ) );
            int blockRequested = blockSize - blockOffset;

            if( blockRequested > length ) {
                blockRequested = length;
            }

            // A fully overwritten block or a block starting past the end needs no reload
            boolean load = true;

            // A partial chunk that starts mid-block at the current end still loads, because the
            // bytes before it in that block are live data.
            if( ( blockRequested == blockSize ) || ( blockOffset == 0 && bufferOffset >= size ) ) {
                load = false;
            }

            // getBlock may save another page's dirty contents to the temp file before handing back
            // the slot.
            page = getBlock( blockIndex, load );
            if( page == null ) {
                error = true;
                break;
            }

            // Marked dirty before the copy so the new bytes are saved if the slot is later reused
            // for another page.
            page.dirty = true;

            System.arraycopy( range, rangeOffset, page.data, blockOffset, blockRequested );

            bufferOffset += blockRequested;
            length    -= blockRequested;
            requested += blockRequested;

            if( length == 0 ) {
                break;
            }

            rangeOffset += blockRequested;
            blockIndex++;
        }

        // Size only moves forward here; overwriting bytes inside the buffer leaves it unchanged.
        if( bufferOffset > size ) {
            size = bufferOffset;
        }

        if( error ) {
            resultLength = -requested;
        }
        else {
            resultLength = requested;
        }

        return resultLength;
    }

    /**
     * Fills the buffer from an InputStream block by block until length bytes are stored or the
     * stream ends. It returns the count stored, negated if a slot was refused. Size is extended as
     * in writeRangeAt.
     */
    public int writeFromStream( long bufferOffset, InputStream is, int length )
            throws Exception {
        int resultLength;

        if (bufferOffset < 0) {
            throw new UtilException(1023, "offset can not be negative.");
        }
        if (is == null) {
            throw new UtilException(1023, "is cannot be null");
        }
        if (length < 0) {
            throw new UtilException(1023, "length can not be negative.");
        }

        if (bufferOffset > size) {
            throw new UtilException(1023, "specified offset extends beyond current end of buffer.");
        }

        modified = false;

        if( length == 0 ) {
            return 0;
        }

        long         blockIndex    = bufferOffset >> (int)blockShift;
        BufferPage   page          = null;
        int          requested     = 0;
        int          resultLength2 = 0;
        boolean      error         = false;

        while( true ) {
            int blockOffset = (int)(bufferOffset & (blockSize - 1));
            int blockLength = blockSize - blockOffset;

            if( blockLength > length ) {
                blockLength = length;
            }

            boolean load = true;
            if( ( blockLength == blockSize ) ||
                    ( blockOffset == 0 && bufferOffset >= size ) ) {
                load = false;
            }

            // Read one byte first so that no block is touched once the stream is exhausted
            resultLength2 = is.read( scratch, 0, 1 );
            if( -1 == resultLength2 )
                break;

            // Only requested after a byte is in hand, so an exhausted stream never evicts or
            // remaps a slot.
            page = getBlock( blockIndex, load );

            if( page == null ) {
                error = true;
                break;
            }

            // The probe byte is placed first; the rest of the chunk is then read straight into the
            // page array.
            if( resultLength2 == 1 ) {
                page.data[ blockOffset++ ] = scratch[ 0 ];
            }

            // blockLoad is the part of the chunk still to come from the stream. Subtracting it
            // from the remaining length leaves length minus the chunk size for the next pass.
            int blockLoad = blockLength - resultLength2;
            bufferOffset += resultLength2;
            requested += resultLength2;

            int saveBlockLength = length - resultLength2;
            page.dirty = true;
            blockLength -= resultLength2;

            // InputStream.read may return fewer bytes than asked, so it is repeated until the
            // chunk is full.
            while( blockLength > 0 ) {
                resultLength2 = is.read( page.data, blockOffset, blockLength );

                // A stream ending mid-block ends the whole call, after size has been extended over
                // the bytes already stored.
                if( resultLength2 == -1 ) {
                    if( bufferOffset > size ) {
                        size = bufferOffset;
                    }

                    return requested;
                }
                blockOffset += resultLength2;
                blockLength -= resultLength2;
                bufferOffset += resultLength2;
                requested += resultLength2;
            }

            length = saveBlockLength - blockLoad;

            if( length == 0 ) {
                break;
            }

            blockIndex++;
        }

        if( bufferOffset > size ) {
            size = bufferOffset;
        }

        if( error ) {
            resultLength = -requested;
        }
        else {
            resultLength = requested;
        }

        return resultLength;
    }

    /**
     * Reads until the stream ends, since Integer.MAX_VALUE is never reached in practice.
     */
    public int writeFromStream( long bufferOffset, InputStream is ) throws Exception {
        return writeFromStream( bufferOffset, is, Integer.MAX_VALUE );
    }

    /**
     * Fills the buffer from dataProvider starting at bufferOffset, one block chunk at a time, and
     * returns the byte count taken. A ConversionException with reason 1001 ends the call normally;
     * any other reason propagates.
     */
    @Override
    public int readFrom( long bufferOffset, UtilDataProvider dataProvider, int length ) throws ConversionException {
        int resultLength;

        if (bufferOffset < 0) {
            throw new UtilException(1023, "offset can not be negative.");
        }
        if( dataProvider == null) {
            throw new UtilException(1023, "dataProvider cannot be null");
        }
        if (length < 0) {
            throw new UtilException(1023, "length can not be negative.");
        }

        if (bufferOffset > size) {
            throw new UtilException(1023, "specified offset extends beyond current end of buffer.");
        }

        modified = false;

        if( length == 0 ) {
            return 0;
        }

        long         blockIndex   = bufferOffset >> (int)blockShift;
        BufferPage   page         = null;
        int          requested    = 0;
        boolean      error        = false;

        while( true ) {
            int blockOffset = (int)(bufferOffset & (blockSize - 1));
            int blockRequested = blockSize - blockOffset;

            if( blockRequested > length ) {
                blockRequested = length;
            }

            boolean load = true;
            if( ( blockRequested == blockSize ) ||
                    ( blockOffset == 0 && bufferOffset >= size ) ) {
                load = false;
            }

            page = getBlock( blockIndex, load );

            if( page == null ) {
                error = true;
                break;
            }

            page.dirty = true;

            // The provider may deliver a chunk in several smaller reads, so offsets and the
            // running count advance per read.
            int blockLength = blockRequested;
            while( blockLength > 0 )
                try {
                    int blockResultLength = dataProvider.readBytes( page.data, blockOffset, blockLength );

                    blockLength   -= blockResultLength;
                    blockOffset   += blockResultLength;
                    requested += blockResultLength;
                }
                catch( ConversionException e ) {
                    // Reason 1001: the provider has no more data
                    if( e.getReason() == 1001 ) {
                        // Only the bytes actually filled in this chunk count toward size. Example:
                        // blockRequested 1000 with blockLength 400 still pending gives
                        // bufferOffset + 600.
                        long endIndex = bufferOffset + ( blockRequested - blockLength );

                        if( endIndex > size ) {
                            size = endIndex;
                        }

                        return requested;
                    }
                    else {
                        throw e;
                    }
                }

            bufferOffset += blockRequested;
            length    -= blockRequested;

            if( length == 0 ) {
                break;
            }

            blockIndex++;
        }

        if( bufferOffset > size ) {
            size = bufferOffset;
        }

        if( error ) {
            resultLength = -requested;
        }
        else {
            resultLength = requested;
        }

        return resultLength;
    }

    /**
     * Same as readFrom with no length limit; data is taken until the provider signals reason 1001.
     */
    public int writeFromProvider( long bufferOffset, UtilDataProvider dataProvider ) throws ConversionException {
        return readFrom( bufferOffset, dataProvider, Integer.MAX_VALUE );
    }

    @Override
    public int appendFrom( UtilDataProvider dataProvider ) throws ConversionException {
        // Writes from the current size.
        return readFrom( size, dataProvider, Integer.MAX_VALUE );
    }

    /**
     * Appends intData at size as 4 big-endian bytes; for example, 0x01020304 is stored as 01 02 03
     * 04.
     */
    public int appendInt( int intData ) throws ConversionException {
        scratch[ 0 ] = ( byte ) ( ( intData >>> 24 ) & 0xff );
        scratch[ 1 ] = ( byte ) ( ( intData >>> 16 ) & 0xff );
        scratch[ 2 ] = ( byte ) ( ( intData >>> 8  ) & 0xff );
        scratch[ 3 ] = ( byte ) ( ( intData >>> 0  ) & 0xff );
        return writeRangeAt( size, scratch, 0, 4 );

    }

    /**
     * Writes intData big-endian at bufferOffset. readInt reads it back in the same byte order.
     */
    public int writeInt( long bufferOffset, int intData ) throws ConversionException {
        scratch[ 0 ] = ( byte ) ( ( intData >>> 24 ) & 0xff );
        scratch[ 1 ] = ( byte ) ( ( intData >>> 16 ) & 0xff );
        scratch[ 2 ] = ( byte ) ( ( intData >>> 8  ) & 0xff );
        scratch[ 3 ] = ( byte ) ( ( intData >>> 0  ) & 0xff );
        return writeRangeAt( bufferOffset, scratch, 0, 4 );
    }

    /**
     * Appends longData at size as 8 big-endian bytes, most significant first; readLong reverses
     * this.
     */
    public int appendLong( long longData ) throws ConversionException {
        scratch[ 0 ] = ( byte ) ( ( longData >>> 56 ) & 0xff );
        scratch[ 1 ] = ( byte ) ( ( longData >>> 48 ) & 0xff );
        scratch[ 2 ] = ( byte ) ( ( longData >>> 40 ) & 0xff );
        scratch[ 3 ] = ( byte ) ( ( longData >>> 32 ) & 0xff );
        scratch[ 4 ] = ( byte ) ( ( longData >>> 24 ) & 0xff );
        scratch[ 5 ] = ( byte ) ( ( longData >>> 16 ) & 0xff );
        scratch[ 6 ] = ( byte ) ( ( longData >>> 8  ) & 0xff );
        scratch[ 7 ] = ( byte ) ( ( longData >>> 0  ) & 0xff );
        return writeRangeAt( size, scratch, 0, 8 );
    }

    /**
     * Appends len bytes of data from dataOffset at the current size.
     */
    public int appendBytes( byte[] data, int dataOffset, int len )
            throws ConversionException {
        return writeRangeAt( size, data, dataOffset, len );
    }

    /**
     * Throws reason 1016 unless exactly one byte comes back. This happens for bufferOffset equal
     * to size, or when no block exists yet.
     */
    @Override
    public byte readByteAt( long bufferOffset ) throws ConversionException {
        if( 1 != readRangeAt( bufferOffset, scratch, 0, 1 ) ) {
            throw new UtilException( 1016 );
        }

        return scratch[ 0 ];
    }

    /**
     * Returns a new array holding the bytes from bufferOffset, trimmed so it never runs past size.
     */
    @Override
    public byte[] readBytesAt( long bufferOffset, int length ) throws ConversionException {
        if( bufferOffset + length > size ) {
            length = ( int ) ( size - bufferOffset );
        }

        // A short read throws reason 1016, so the caller never gets a partially filled array.
        byte range[] = new byte[ length ];

        if( length != readRangeAt( bufferOffset, range, 0, length ) ) {
            throw new UtilException( 1016 );
        }

        return range;
    }

    /**
     * Copies up to length bytes starting at bufferOffset into range and returns how many were
     * copied, clamped to size. Destination capacity is checked only after clamping, so asking for
     * more than exists is fine as long as range can hold what exists.
     */
    @Override
    public int readRangeAt( long bufferOffset, byte[] range, int rangeOffset, int length ) throws ConversionException {
        int resultLength;

        if (bufferOffset < 0) {
            throw new UtilException(1023, "offset can not be negative.");
        }

        if( range == null) {
            throw new UtilException(1023, "dataProvider cannot be null");
        }

        if ((rangeOffset < 0) || (rangeOffset > range.length)) {
            throw new UtilException(1023, "invalid bufferOffset");
        }

        if( length <= 0 ) {
            if( length == 0 ) {
                return 0;
            }

            throw new UtilException(1023, "length can not be negative.");
        }

        if (bufferOffset > size) {
            throw new UtilException(1023, "specified offset extends beyond current end of buffer.");
        }

        // Example: size 100, bufferOffset 90 and length 50 clamps to 10 bytes.
        if( ( bufferOffset + length )  > size ) {
            length = ( int )( size - bufferOffset );
        }

        if( ( rangeOffset + length )  > range.length ) {
            throw new UtilException(1023, "insufficient space in specified buffer");
        }

        long         blockIndex = bufferOffset >> (int)blockShift;
        BufferPage   page        = null;
        int          total      = 0;

        //
        // Nothing has been written yet
        //
        if( ( blocks == null ) || ( blocks[ ( int ) currentIndex ] == null ) ) {
            return total;
        }

        while( true ) {
            int blockOffset = (int)(bufferOffset & (blockSize - 1));
            int blockLength = blockSize - blockOffset;

            if( blockLength > length ) {
                blockLength = length;
            }

            // Fast path: the block getBlock last returned already holds this page, and its array
            // is long enough for the chunk, so no slot lookup or file read is needed.
            if( currentIndex == blockIndex &&
                    blocks[ ( int )currentIndex ].pageIndex == blockIndex &&
                    ( ( blocks[ ( int )currentIndex ].data.length - blockOffset ) >= blockLength ) ) {
                page = blocks[ ( int )currentIndex ];
            }
            else {
                // Reads must see existing contents, so the page is loaded from the temp file if
                // the slot held another page.
                page = getBlock( blockIndex, true );
            }

            System.arraycopy( page.data, blockOffset, range, rangeOffset, blockLength );

            total         += blockLength;
            length        -= blockLength;

            if( length == 0 ) {
                break;
            }

            rangeOffset += blockLength;
            bufferOffset += blockLength;
            blockIndex++;
        }

        resultLength = total;

        return resultLength;
    }

    /**
     * Decodes charCount 2-byte big-endian chars starting at bufferOffset into range and returns
     * the number of chars decoded. With an even bufferOffset, a char's two bytes never straddle a
     * block, because every block size is an even power of two.
     */
    public int readChars( long bufferOffset, char[] range, int rangeOffset, int charCount ) throws ConversionException {

        // Byte length is twice the char count; it is clamped to size below, while the destination
        // check counts chars.
        int length = charCount << 1;
        int resultLength;

        if (bufferOffset < 0) {
            throw new UtilException(1023, "offset can not be negative.");
        }

        if( range == null) {
            throw new UtilException(1023, "dataProvider cannot be null");
        }

        if ((rangeOffset < 0) || (rangeOffset > range.length)) {
            throw new UtilException(1023, "invalid bufferOffset");
        }

        if( charCount <= 0 ) {
            if( charCount == 0 ) {
                return 0;
            }

            throw new UtilException(1023, "length can not be negative.");
        }

        if (bufferOffset > size) {
            throw new UtilException(1023, "specified offset extends beyond current end of buffer.");
        }

        if( ( bufferOffset + length )  > size ) {
            length = ( int )( size - bufferOffset );
        }

        if( ( rangeOffset + charCount )  > range.length ) {
            throw new UtilException(1023, "insufficient space in specified buffer");
        }

        long         blockIndex = bufferOffset >> (int)blockShift;
        BufferPage   page        = null;
        int          total      = 0;

        //
        // Nothing has been written yet
        //
        if( ( blocks == null ) || ( blocks[ ( int ) currentIndex ] == null ) ) {
            return total;
        }

        while( true ) {
            int blockOffset = (int)(bufferOffset & (blockSize - 1));
            int blockLength = blockSize - blockOffset;

            if( blockLength > length ) {
                blockLength = length;
            }

            if( currentIndex == blockIndex &&
                    blocks[ ( int )currentIndex ].pageIndex == blockIndex &&
                    ( ( blocks[ ( int )currentIndex ].data.length - blockOffset ) >= blockLength ) ) {
                page = blocks[ ( int )currentIndex ];
            }
            else {
                page = getBlock( blockIndex, true );
            }

            // Characters are stored big-endian, two bytes each
            for( int offset = blockOffset;
                    offset < blockOffset + blockLength;
                    offset += 2 ) {

                int char1 = ( int ) page.data[ offset                ] & 0xFF;
                int char2 = ( int ) page.data[ offset + 1    ] & 0xFF;

                // Example: bytes 0x12 then 0x34 become char 0x1234.
                range[ rangeOffset++ ] = ( char ) ( ( char1 << 8  ) | char2 );
            }

            total         += blockLength;
            length        -= blockLength;

            if( length == 0 ) {
                break;
            }

            bufferOffset += blockLength;
            blockIndex++;
        }

        // Bytes consumed halved back into chars.
        resultLength = total >> 1;

        return resultLength;
    }

    /**
     * Returns one byte at bufferOffset without checking it against size. Any exception along the
     * way, including a bad index, is rethrown as reason 1023 carrying the original message.
     */
    public byte peekByte( long bufferOffset ) throws ConversionException  {
        try {
            long blockIndex   = bufferOffset >> (int)blockShift;
            long blockOffset  = bufferOffset & (blockSize - 1);

            // Same fast path as readRangeAt: currentIndex already maps to this page, so getBlock
            // is skipped.
            if( ( currentIndex == blockIndex ) &&
                    ( blocks[ ( int ) currentIndex ].pageIndex == blockIndex ) ) {
                return blocks[ ( int ) currentIndex ].data[ ( int ) blockOffset ];
            }
            else {
                BufferPage page = getBlock( blockIndex, true );

                return page.data[ ( int ) blockOffset ];
            }
        }
        catch( Exception e ) {
            throw new UtilException(1023, e.getMessage());
        }
    }

    /**
     * Returns the page's own backing array for the block that holds bufferOffset, not a copy. Its
     * contents change when getBlock later maps that slot to another page.
     */
    public byte[] getBlockArray( long bufferOffset ) throws ConversionException  {
        try {
            long blockIndex   = bufferOffset >> (int)blockShift;

            if( ( currentIndex == blockIndex ) &&
                    ( blocks[ ( int ) currentIndex ].pageIndex == blockIndex ) ) {
                return blocks[ ( int ) currentIndex ].data;
            }
            else {
                BufferPage page = getBlock( blockIndex, true );

                return page.data;
            }
        }
        catch( Exception e ) {
            throw new UtilException(1023, e.getMessage());
        }
    }

    /**
     * Streams up to length bytes starting at bufferOffset to dataConsumer, one block chunk per
     * writeBytes call, and returns the total passed on.
     */
    @Override
    public int writeTo( long bufferOffset, UtilDataConsumer dataConsumer, int length ) throws ConversionException {

        if (bufferOffset < 0) {
            throw new UtilException(1023, "offset can not be negative.");
        }
        if( dataConsumer == null) {
            throw new UtilException(1023, "dataConsumer cannot be null");
        }
        if (length < 0) {
            throw new UtilException(1023, "length can not be negative.");
        }

        if (bufferOffset > size) {
            throw new UtilException(1023, "specified offset extends beyond current end of buffer.");
        }
        // The assertion flags reads past size, after which length is clamped to what remains.
        AssertUtil.check("Attempting to read past end of file", ( bufferOffset + length ) <= size);
        if( ( bufferOffset + length ) > size ) {
            length = ( int )( size - bufferOffset );
        }

        if( length == 0 ) {
            return 0;
        }

        long         blockIndex = bufferOffset >> (int)blockShift;
        int          total      = 0;
        BufferPage   page        = null;

        while( true ) {
            int blockOffset = (int)(bufferOffset & (blockSize - 1));
            int blockLength = blockSize - blockOffset;

            if( blockLength > length ) {
                blockLength = length;
            }

            // Always loads, since the consumer needs the real contents of every chunk it is given.
            page = getBlock( blockIndex, true );

            dataConsumer.writeBytes( page.data, blockOffset, blockLength );

            total         += blockLength;
            length        -= blockLength;

            if( length == 0 ) {
                break;
            }

            bufferOffset += blockLength;
            blockIndex++;
        }

        return total;
    }

    /**
     * Returns the big-endian int at offset, or -1 when fewer than 4 bytes lie there.
     */
    public int readInt( long offset ) throws ConversionException {
        if( 4 != readRangeAt( offset, scratch, 0, 4 ) ) {
            return -1;
        }

        return ( ( scratch[ 0 ] &  0xff ) << 24 ) +
                ( ( scratch[ 1 ] &  0xff ) << 16 ) +
                ( ( scratch[ 2 ] &  0xff ) << 8  ) +
                ( ( scratch[ 3 ] &  0xff ) << 0  );
    }

    /**
     * Returns the big-endian long at offset, or -1 when fewer than 8 bytes lie there. The & 0xffL
     * keeps each byte unsigned before it is shifted into place.
     */
    public long readLong( long offset ) throws ConversionException  {
        if( 8 != readRangeAt( offset, scratch, 0, 8 ) ) {
            return -1;
        }

        return ( ( scratch[ 0 ] & 0xffL ) << 56 ) +
                ( ( scratch[ 1 ] & 0xffL ) << 48 ) +
                ( ( scratch[ 2 ] & 0xffL ) << 40 ) +
                ( ( scratch[ 3 ] & 0xffL ) << 32 ) +
                ( ( scratch[ 4 ] & 0xffL ) << 24 ) +
                ( ( scratch[ 5 ] & 0xffL ) << 16 ) +
                ( ( scratch[ 6 ] & 0xffL ) << 8  ) +
                ( ( scratch[ 7 ] & 0xffL ) << 0  );
    }

    /**
     * Closes any stream previously handed out, then returns a new PagedBufferInputStream over this
     * buffer; only the latest one is tracked.
     */
    @Override
    public InputStream getInputStream() {
        closeInputStream();

        inputStream = new PagedBufferInputStream( this );

        return inputStream;
    }

    /**
     * Closes any earlier output stream, then returns a new PagedBufferOutputStream over this
     * buffer.
     */
    @Override
    public OutputStream getOutputStream() {
        closeOutputStream();

        outputStream = new PagedBufferOutputStream( this );

        return outputStream;
    }

    /**
     * Sets size to newSize, closes both tracked streams, resets every in-memory block whose page
     * lies wholly at or past the new end, and cuts the temp file to the same length.
     */
    @Override
    public void truncate( long newSize ) throws ConversionException {
        size = newSize;

        closeInputStream();
        closeOutputStream();

        // Index of the first page that lies entirely past the new end. With 16 KB blocks and
        // newSize 20000, (20000 + 16383) >> 14 = 2, so the partly used page 1 is kept.
        int pageIndex = ( int )( ( size + blockSize - 1 ) >> ( int ) blockShift );

        for( int i = 0; i < blockCount; i++ ) {
            BufferPage page = blocks[ i ];

            if( ( page != null ) && ( page.pageIndex >= pageIndex  ) ) {
                page.reset();
            }
        }

        // Trimming the file keeps stale spilled pages beyond the new size out of it.
        if( storage != null ) {
            storage.setLength( size );
        }
    }

    /**
     * Empties the buffer but keeps the blocks and the temp file open, as action 2 of allocate.
     */
    @Override
    public void commit() throws ConversionException {
        allocate( 2 );
    }

    /**
     * Empties the buffer. Action 2 truncates the temp file, any other action closes it;
     * action 0 also releases all blocks, any other action only resets them.
     */
    @Override
    public void allocate( int action ) throws ConversionException {
        // Size drops to zero before anything else, so the buffer reads as empty from here on.
        size = 0;

        closeInputStream();
        closeOutputStream();

        if( storage != null ) {
            if( action == 2 ) {
                storage.setLength( 0 );
            }
            else {
                try {
                    storage.close();
                }
                catch( IOException e ) {
                }

                storage = null;
            }
        }

        // Action 0 returns the blocks to the garbage collector and clears memoryExhausted, so a
        // later getBlock can try to allocate again.
        if( action == 0 ){
            if( blocks != null ) {
                for( int i = 0; i < blockCount; i++ ) {
                    blocks[ i ] = null;
                }

                blockCount    = 0;
                memoryExhausted = false;
            }
        }
        else {
            // Other actions keep the allocated blocks and only reset them; the loop does nothing
            // when blockCount is 0.
            for( int i = 0; i < blockCount; i++ ) {
                BufferPage page = blocks[ i ];
                if( page != null ) {
                    page.reset();
                }
            }
        }

        modified = true;
    }

    /**
     * Immediate mode frees all memory and closes the temp file; otherwise the buffer is emptied in
     * place, as commit does.
     */
    @Override
    public void setCommitMode( boolean immediate ) throws ConversionException {
        if( immediate ) {
            allocate( 0 );
        }
        else {
            allocate( 2 );
        }
    }

    @Override
    public long getSize() {
        return ( size );
    }

    /**
     * Sets blockSize and blockShift from a size in KB, rounding down to the power of two at or
     * below it. Example: 8 gives shift 13 and 8192 bytes; 24 gives 16384 bytes, and the final
     * assertion flags the mismatch.
     */
    private void setBlockSize( int kSize ) {
        if( kSize != DEFAULT_BLOCK_SIZE )
        {
            int shift;
            // Finds the bit length of kSize, the first shift that empties it; for 8 (binary 1000)
            // that is 4.
            for( shift = 1; shift < LONG_BITS - KILOBYTE_SHIFT; shift++ ) {
                if( ( kSize >> shift ) == 0 )
                    break;
            }

            // Reaching the bound means kSize is too large to shift into a long, so the default
            // shift is used after the assertion.
            if( shift == LONG_BITS - KILOBYTE_SHIFT ) {
                AssertUtil.check( "Invalid block size specified.  Block size is in KBytes and must be a power of 2", false );

                blockShift = DEFAULT_BLOCK_SHIFT;
            }
            else {
                // Bit length minus one is log2 of the highest power of two in kSize; adding 10
                // converts KB to bytes.
                blockShift = ( shift - 1 )  + KILOBYTE_SHIFT;
            }

            blockSize = 1  << ( int ) blockShift;

            AssertUtil.check( "Blocksize should be a power of two", blockSize == ( kSize * 1024 ));
        }
        else
        {
            // 16 KB is 1 << 14, so both fields agree without a search.
            blockSize = DEFAULT_BLOCK_SIZE * 1024;
            blockShift = DEFAULT_BLOCK_SHIFT;
        }
    }

    /**
     * Maps a page onto an in-memory block slot, swapping a dirty occupant out to the temp file
     * and optionally loading the page's contents. Returns null if eviction is not allowed.
     */
    protected BufferPage getBlock( long pageIndex, boolean load ) throws ConversionException {
        long blockIndex;
        // After an allocation failure, pages map only onto slots already filled. Example: with 5
        // blocks, page 12 goes to slot 2.
        if (memoryExhausted) {
            if (blockCount == 0) throw new OutOfMemoryError();
            blockIndex = pageIndex % blockCount;
        }
        else {
            // Pages below maxBlocks get their own slot. Higher pages wrap around; with maxBlocks
            // 8, page 10 shares slot 2 with page 2.
            if (pageIndex < maxBlocks) {
                blockIndex = pageIndex;
            }
            else {
                blockIndex = pageIndex % maxBlocks;
            }

            // The slot array grows lazily to cover the chosen slot plus up to BLOCK_GROWTH extra,
            // capped at maxBlocks, keeping the existing blocks.
            if( ( blocks == null ) || ( blockIndex >= blocks.length ) ) {
                BufferPage[] newBlocks = new BufferPage[ ( int ) Math.min( blockIndex + BLOCK_GROWTH, maxBlocks ) ];

                if( blocks != null ) {
                    for( int i = 0; i < blocks.length; i++ ) {
                        newBlocks[ i ] = blocks[ i ];
                    }
                }

                blocks = newBlocks;
            }
        }

        if (blocks == null) throw new OutOfMemoryError();
        // An empty slot gets a fresh block of blockSize bytes. Its pageIndex, as set by
        // BufferPage, decides below whether it is treated as already mapped.
        if( blocks[ ( int ) blockIndex ] == null ) {
            try {
                blocks[ ( int ) blockIndex ] = new BufferPage( blockSize );
                blockCount++;
            }
            catch (OutOfMemoryError e) {
                // Allocation failure is caught rather than propagated while other blocks exist;
                // the page is then placed on an existing slot by the same modulus rule as above.
                memoryExhausted = true;
                // No block could be allocated at all
                if (blockCount == 0) throw new OutOfMemoryError();
                blockIndex = pageIndex % blockCount;
            }
        }

        BufferPage page = blocks[ ( int ) blockIndex ];

        // A slot holding a different page must be remapped; a slot already holding this page is
        // returned as is.
        if( page.pageIndex != pageIndex ) {
            if( page.dirty ) {
                if( !allowEviction ) {
                    return null;
                }
                // Saved before pageIndex changes, because saveBlock derives the file offset from
                // the page number it currently holds.
                saveBlock( page );
            }

            page.pageIndex = pageIndex;
            page.dirty     = false;

            // Only callers that need existing contents load; full overwrites and writes past the
            // end skip the file read.
            if( load ) {
                loadBlock( page );
                page.dirty = false;
            }
        }

        // Recorded for the read fast paths, which compare it against the page they want.
        currentIndex = ( int ) blockIndex;

        return blocks[ ( int ) blockIndex ];
    }

    /**
     * Creates and opens the temp file with the ddtb tag the first time spilling happens; later
     * calls reuse it.
     */
    private TempFile getStorage() throws ConversionException {
        if( storage == null ) {
            storage = new TempFile();
            storage.open( TEMP_FILE_TAG );
        }

        return storage;
    }

    /**
     * Writes the whole block array to the temp file at its page's fixed position, even when only
     * part of the block is in use.
     */
    private void saveBlock( BufferPage page ) throws ConversionException {
        getStorage();

        // Each page has a fixed file position: page 3 with 16 KB blocks sits at 3 << 14 = 49152.
        long offset = page.pageIndex << ( int ) blockShift;

        storage.write( offset, page.data );
    }

    /**
     * Reads the block's page back from the same fixed file position that saveBlock uses.
     */
    private void loadBlock( BufferPage page ) throws ConversionException {
        getStorage();

        long offset = page.pageIndex << ( int ) blockShift;

        storage.read( offset, page.data );
    }

    /**
     * Closes the tracked input stream and clears the field. If close throws IOException, the
     * exception is swallowed and the reference is kept.
     */
    private void closeInputStream() {
        if( inputStream != null ) {
            try {
                inputStream.close();
                inputStream = null;
            }
            catch( IOException e ) {
            }
        }
    }

    /**
     * Closes the tracked output stream the same way; the field is cleared only when close
     * succeeds.
     */
    private void closeOutputStream() {
        if( outputStream != null ) {
            try {
                outputStream.close();
                outputStream = null;
            }
            catch( IOException e ) {
            }
        }
    }

}
