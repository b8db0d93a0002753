package com.ibm.fluidquery.googlebigqueryutil;

/**
 * This is the class that holds one page of the Paged Datastore.
 */

class BufferPage {

  /** 
   * Version Footprint
   */
  @SuppressWarnings("unused") 
  private static String footprint = "Contained By: UtilPagedTempBuffer";

  /**
   * The actual contents of this datastore block. Holds the
   * block data
   */
  public byte  data[];

  /**
   * This is the page index of the buffer associated with this page.
   * A negative one represents "no page associated".
   */
  public long pageIndex;

  /** 
   * This signals if the page is dirty. Pages are dirty
   * if they hold data that hasn't been flushed back to disk.
   */

  public boolean dirty;

  /**
   * Constructor used to build an empty paged datastore block of the
   * given size, not yet associated with a page.
   */

  BufferPage ( int initialSize ) {
      super ( );

      this.data = new byte[initialSize];
      // -1 marks a page not yet bound to any page index, unlike the array constructor, which binds
      // to page 0.
      this.pageIndex = -1;
      this.dirty = false;
  }

  /**
   * Constructor used to build a paged datastore block based from a preformed 
   * byte array.
   *
   * @param data
   *           The page contents.
   */

  BufferPage ( byte[] data ) {
      super ( );
      this.data = data;
      this.pageIndex = 0;
      this.dirty = false;
  }

  /**
   * Reset the page so that it looks like a fresh
   * page. Note this does not truly reset the array contents
   * with zero, but simply unhooks the page from its index.
   * So there is a possibility that content could remain in
   * the page.
   */

  void reset ( ) {
       // The data array is kept as is, so a reused page may still hold old bytes until
       // overwritten.
       this.pageIndex = -1;
       this.dirty = false;
  }

}
