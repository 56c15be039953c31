/*
 * Reads the packed content resource "/0" for the whole program. readVersion opens that stream,
 * checks its leading four-byte value against a fixed constant and returns the version short that
 * follows. loadContent must run afterwards on the same open stream. It reads the type table, the
 * page layout, the list headers, the string table and the menus in that fixed order, handing most
 * sections to ScreenNavigator.instance, and then closes the stream. The constructor publishes the
 * loader through the static instance that pages and screens use to resolve string ids.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class BookLoader {
    public static BookLoader instance;
    
    private String[] strings;
    private int typeCount;
    private int[] types;
    private int[] values;
    private DataInputStream stream = null;
    
    /**
     * Resource ids map to root paths, for example 12 becomes "/12".
     */
    public static final String pathFor(int resourceId) {
        return "/"+String.valueOf(resourceId);
    }

    public BookLoader() {
        instance = this;
    }
    
    public PageReader openPage(int id, int pageSize) {
        PageReader r = new PageReader(typeCount, types);
        r.open(id, pageSize);
        return r;
    }
    
    public String getString(int index) {
        return strings[index];
    }
    
    private void readStrings(DataInputStream is) {
        try {
            int count = is.readShort();
            strings = new String[count];
            for(int i=0;i<strings.length;i++)
                strings[i] = is.readUTF();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    private void readTypes(DataInputStream is) {
        try {
            typeCount = is.readByte();
            types = new int[typeCount];
            values = new int[typeCount];
            for(int i=0;i<typeCount;i++){
                types[i]=is.readByte();
                values[i]=is.readInt();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    public int readVersion() {
        int version = -1;
        stream = new DataInputStream(this.getClass().getResourceAsStream(BookLoader.pathFor(0)));
        try {
            // A mismatch ends the whole process before any content is read.
            if(stream.readInt() != 19088743) System.exit(-1);
            version = stream.readShort();
        }catch(IOException ioe) {
            ioe.printStackTrace();
        }
        return version;
    }
    
    public void loadContent() {
        readTypes(stream);
        ScreenNavigator.instance.setKindsAndValues(types, values);
        ScreenNavigator.instance.readPageLayout(stream);
        ScreenNavigator.instance.readListHeaders(stream);
        readStrings(stream);
        ScreenNavigator.instance.readMenus(stream);
        try {
            stream.close();
        }catch (IOException e) {
            e.printStackTrace();
        }
    }
}
