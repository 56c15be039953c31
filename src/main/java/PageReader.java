/*
 * Reads one paged content resource item by item. open and seekPage read a header holding the item
 * count, then a table of four-byte offsets with pageSize entries per page. loadPages fetches each
 * listed record, possibly from other resources, into pages, one per item on the current page.
 * setItemIndex picks the record that getString, getImage, isMissing and getPageStyle decode: byte
 * 0 is the style, and the rest is a run of slot bytes, each followed by a payload sized by the
 * slot's type. Moving past a page edge reloads the neighbouring page.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class PageReader {
    /**
     * Items per page, replaced by open; it sets both the size of pages and the stride of the
     * offset table.
     */
    private int pageSize = 10;
    
    private int itemIndex;
    /**
     * Position across all pages, kept equal to pageIndex * pageSize + itemIndex by setItemIndex.
     */
    private int absoluteIndex;
    private int itemCount;
    /**
     * Entries read from the offset table for the current page, at most pageSize.
     */
    private int itemsOnPage;
    private int pageCount;
    private int typeCount;
    private int[] types;
    /**
     * Records of the current page, indexed by item position rather than by page number.
     */
    private byte[][] pages;
    private byte[] currentPage;
    private String resourcePath = null;
    private DataInputStream input = null;
    /**
     * Byte position in input, counted from the start of the resource, so seekPage can skip
     * forward.
     */
    private int streamPos;
    private int pageIndex;
    
    public PageReader(int typeCount, int []types) {
        this.typeCount = typeCount;
        this.types = types;
    }
    
    /**
     * Clearing input forces seekPage to open the resource and read its header before page 0 loads.
     */
    public void open(int resourceId, int pageSize) {
        this.pageSize = pageSize;
        pages = new byte[pageSize][];
        resourcePath = BookLoader.pathFor(resourceId);
        input = null;
        seekPage(0);
        setItemIndex(0);
    }
    
    public int getAbsoluteIndex() {
        return pageIndex * pageSize + itemIndex;
    }
    
    public int getItemIndex() {
        return itemIndex;
    }
    
    public int getItemCount() {
        return itemCount;
    }
    
    public static final int FIRST_ON_PAGE = 0x01;
    public static final int LAST_ON_PAGE = 0x02;
    public static final int FIRST_OVERALL = 0x04;
    public static final int LAST_OVERALL = 0x08;
    public static final int FIRST_PAGE = 0x10;
    public static final int LAST_PAGE = 0x20;
    
    /**
     * Bit flags for the current position; with a single page, FIRST_PAGE and
     * LAST_PAGE are both set.
     */
    public int getEdgeFlags() {
        int n = 0;
        if (itemIndex == 0) n |= FIRST_ON_PAGE;
        if (itemIndex == itemsOnPage - 1) n |= LAST_ON_PAGE;
        if (absoluteIndex == 0) n |= FIRST_OVERALL;
        if (absoluteIndex == itemCount - 1) n |= LAST_OVERALL;
        if (pageIndex == 0) n |= FIRST_PAGE;
        if (pageIndex == pageCount - 1) n |= LAST_PAGE;
        return n;
    }
    
    public void nextPage() {
        seekPage(pageIndex + 1);
        setItemIndex(0);
    }
    
    public void prevPage() {
        seekPage(pageIndex - 1);
        setItemIndex(itemsOnPage - 1);
    }
    
    /**
     * Stepping past the last item, for example itemIndex 9 of 10, loads the next page, whose
     * setItemIndex(0) resets itemIndex, so the final call keeps item 0.
     */
    public void nextItem() {
        itemIndex++;
        absoluteIndex++;
        if (itemIndex >= itemsOnPage) nextPage();
        setItemIndex(itemIndex);
    }
    
    /**
     * Stepping before item 0 loads the previous page and lands on its last item.
     */
    public void prevItem() {
        itemIndex--;
        absoluteIndex--;
        if (itemIndex < 0) prevPage();
        setItemIndex(itemIndex);
    }
    
    /**
     * Requires i within the loaded page; it also recomputes absoluteIndex, so page 2 with pageSize
     * 10 and item 3 gives 23.
     */
    public void setItemIndex(int i) {
        itemIndex = i;
        currentPage = pages[i];
        absoluteIndex = pageIndex * pageSize + itemIndex;
    }
    
    /**
     * Returns the position of the slot byte for what, or -1 if it is absent or an unknown type is
     * met. Payload sizes follow types[s], and the loop's own j++ then steps to the next slot byte.
     * Example: in record [style, 3, 0, 0, 0, 7, 5, ...] with types[3] = 1 and what = 5, j = 1
     * skips to 5, j++ gives 6, and 6 is returned.
     */
    private int findItem(byte[] from, int what) {
        int j;
        int n = from.length;
        for (j = 1; j < n; j++) {
            int s = from[j] & 255;
            if (s == what) return j;
            switch (types[s]) {
            case 1:     // int value
                j += 4;
                break;
            case 2:     // inline string
                // Inline strings carry a two-byte length before their bytes, so that length plus 2
                // is skipped.
                j += readShort(from, j + 1) + 2;
                break;
            case 4:     // string id
                // fall through
            case 8:     // image resource id
                j += 2;
                break;
            default:
                return -1;
            }
        }
        return -1;
    }
    
    private int readShort(byte[] from, int index) {
        return ((from[index] & 0xff) << 8) + ((from[index + 1] & 0xff) << 0);        
    }
    
    private int readInt(byte[] from, int index) {
        return ((from[index] & 0xff) << 24) + ((from[index + 1] & 0xff) << 16) + ((from[index + 2] & 0xff) << 8) + ((from[index + 3] & 0xff) << 0);
    }
    
      /**
       * Decodes a length-prefixed modified UTF-8 string at index, where the length counts bytes,
       * not chars. A truncated or malformed sequence stops decoding and returns the chars decoded
       * so far.
       */
      private String readString(byte[] from, int index) {
        int length = readShort(from, index);
        char[] str = new char[length];
        index += 2;
        int chr = 0;
        int end = index + length;
    
        while (index < end) {
          int s = from[index] & 0xff;
      
          switch (s >> 4) {
            case 0x0: case 0x1: case 0x2: case 0x3:
            case 0x4: case 0x5: case 0x6: case 0x7:
              // 0xxxxxxx
              index++;
              str[chr++] = (char)s;
              break;
            case 0xc: case 0xd:
              // 110xxxxx   10xxxxxx
              index += 2;
              if (index <= end) {
                byte chr2 = from[index - 1];
                if ((chr2 & 0xC0) != 0x80) return new String(str, 0, chr);
                str[chr++] = (char)(((s & 0x1F) << 6) | (chr2 & 0x3F));
              } else return new String(str, 0, chr);
              break;
            case 0xe:
              index += 3;
              if (index <= end) {
                byte chr2 = from[index - 2];
                byte chr3 = from[index - 1];
                if (((chr2 & 0xC0) != 0x80) || ((chr3 & 0xC0) != 0x80)) return new String(str, 0, chr); 
                str[chr++] = (char)(((s & 0x0F) << 12) | ((chr2 & 0x3F) << 6) | ((chr3 & 0x3F) << 0));
              } else return new String(str, 0, chr);
              break;
            default:
              // malformed lead byte: stop decoding
              return new String(str, 0, chr);
          } // switch
        } // while
        
        return new String(str, 0, chr);
      }

    
    /**
     * Renders slot i as text by its type: integers in decimal, string ids through the shared
     * string table, and images as a placeholder. An absent slot or an unknown type yields an empty
     * string.
     */
    public String getString(int i) {
        int s = findItem(currentPage, i);
        if (s >= 0) {
            switch (types[i]) {
            case 1:
                return String.valueOf(readInt(currentPage, s + 1));
            case 4:
                int sid = readShort(currentPage, s + 1);
                return BookLoader.instance.getString(sid);
            case 8:
                return "[Image]";
            case 2:
                return readString(currentPage, s + 1);
            }
        }
        return "";
    }
    
    /**
     * Loads the image resource named by slot i; non-image slots, absent slots and load failures
     * give null.
     */
    public Image getImage(int i) {
        int s = findItem(currentPage, i);
        if (s >= 0 && types[i] == 8) {
            int rid = readShort(currentPage, s + 1);
            String path = BookLoader.pathFor(rid);
            try {
                return Image.createImage(path);
            } catch (IOException e) {
                System.out.println(rid);
                e.printStackTrace();
            }
        }
        return null;
    }
    
    public boolean isMissing(int i) {
        return findItem(currentPage, i) < 0;
    }
    
    /**
     * Page style is the unsigned byte at index 0 of the record; buildPageForm uses it to index the
     * layout tables.
     */
    public int getPageStyle() {
        return currentPage[0] & 0xff;
    }
    
    /**
     * Walks every item on the page through setItemIndex to collect slot id, then restores the
     * previous item so the current record and absoluteIndex end unchanged.
     */
    public String[] getAllStrings(int id) {
        int n = itemIndex;
        String[] a = new String[itemsOnPage];
        for (int j = 0; j < itemsOnPage; j++) {
            setItemIndex(j);
            a[j] = getString(id);
        }
        setItemIndex(n);
        return a;
    }
    
    /**
     * A record is a 2-byte big-endian length followed by that many bytes. Returns the bytes
     * consumed, for example 40 for a 38-byte body. EOF is raised when both length bytes are
     * missing or the body is cut short.
     */
    private int readPage(int page, InputStream in) throws IOException {
        int i0 = in.read(), i1 = in.read();
        if (i0 == -1 & i1 == -1) throw new EOFException();
        int length = ((i0 & 0xff) << 8) + (i1 & 0xff);
        byte[] a = new byte[length];
        pages[page] = a;
        new DataInputStream(in).readFully(a);
        return length + 2;
    }
    
    private void loadPages(int[] sortThem, int nPages) {
        for (int j = 0; j < nPages; j++)
            pages[j] = null;
        int[] pageNumbers = new int[nPages];
        for (int i = 0; i < pageNumbers.length; i++)
            pageNumbers[i] = i;
        // Sorts the offsets ascending while pageNumbers carries each entry's item position, so
        // each resource is read front to back with forward skips only.
        for (int i = 0; i < nPages - 1; i++)
            for (int j = i + 1; j < nPages; j++) {
                if (sortThem[i] > sortThem[j]) {
                    int u = sortThem[i];
                    sortThem[i] = sortThem[j];
                    sortThem[j] = u;
                    u = pageNumbers[i];
                    pageNumbers[i] = pageNumbers[j];
                    pageNumbers[j] = u;
                }
            }
        
        int previousStream = -1;
        int currentPosition = 0;
        InputStream in = null;
        
        // high 16 bits select the resource, low 16 bits the offset within it
        for (int i = 0; i < nPages; i++) {
            // For example, 0x00030010 reads resource "/3" from byte 16.
            int s = (sortThem[i] >> 16);
            if(s != previousStream) {
                if(in != null) {
                    try {
                        in.close();
                    }catch(IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
                previousStream = s;
                in = getClass().getResourceAsStream(BookLoader.pathFor(previousStream));
                currentPosition = 0;
            }
            try {
                // currentPosition tracks the bytes consumed in the open resource, so the skip is
                // relative; it resets to 0 whenever a new resource opens.
                in.skip((sortThem[i] & 0xFFFF) - currentPosition);
                currentPosition = (sortThem[i] & 0xFFFF) + readPage(pageNumbers[i], in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        try {
            if(in != null) in.close();
        }catch(IOException ioe) {
            ioe.printStackTrace();
        }
    }
    
    /**
     * Moving backward, or having no stream yet, reopens the resource from its start, since the
     * stream is only ever skipped forward.
     */
    private void seekPage(int i) {
        if(i<pageIndex || input == null) {
            try {
                if(input != null) input.close();
            }catch(IOException ioe) {
                ioe.printStackTrace();
            }
            input = new DataInputStream(getClass().getResourceAsStream(resourcePath));
            try {
                input.readInt();
                itemCount = input.readUnsignedShort();
                // Ceiling division, for example 23 items with pageSize 10 give 3 pages.
                pageCount = itemCount / pageSize + (itemCount % pageSize == 0? 0 : 1);
            }catch(IOException ioe) {
                ioe.printStackTrace();
            }
            // Header size: a four-byte value plus the two-byte item count.
            streamPos = 2 * 3;
        }
        try {
            // Page i's offsets begin at 6 + i * pageSize * 4, for example byte 86 for page 2 with
            // pageSize 10.
            input.skip(i * pageSize * 4 + 2*3 - streamPos);
        }catch(IOException ioe) {
            ioe.printStackTrace();
        }
        streamPos = i * pageSize * 4 + 2*3;
        pageIndex = i;
        itemsOnPage = 0;
        int[] offs = new int[pageSize];
        try {
            // Reads up to pageSize offsets; an IOException ends the loop, so itemsOnPage counts
            // only those read.
            for(int j=0;j<pageSize;j++) {
                offs[j]=input.readInt();
                itemsOnPage++;
            }
        }catch(IOException e) {}
        streamPos += itemsOnPage * 4;
        loadPages(offs, itemsOnPage);
    }
}
