/*
 * Drives every screen after loading. readPageLayout, readListHeaders and readMenus fill table
 * arrays from the content stream, and start then shows menu 0. Menus open submenus, text, images
 * or content lists; a list row opens a form built from the current PageReader record, and the form
 * steps between items. Screens live on a fixed stack with kinds 0 form, 1 content list, 2 menu, 3
 * text and 4 image, each with an argument. commandAction acts only on events from the top screen
 * and chooses its handling by that screen's kind.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

public class ScreenNavigator implements CommandListener {
    public static ScreenNavigator instance;
    /**
     * Parallel stack arrays with eight slots; -1 means empty, and pushScreen increments before
     * storing.
     */
    private int stackTop = -1;
    private Displayable[] screenStack = new Displayable[8];
    private int[] stackKinds = new int[8];
    private int[] stackArgs = new int[8];
    /**
     * Each command is a single shared instance that commandAction and handleCommand compare by
     * identity.
     */
    private Command okCommand = new Command("OK", Command.OK, 0);
    private Command backCommand = new Command("назад", Command.BACK, 9);
    private Command exitCommand = new Command("выход", Command.EXIT, 9);
    private Command nextPageCommand = new Command("сл. стр.", Command.SCREEN, 1);
    private Command prevPageCommand = new Command("пр. стр.", Command.SCREEN, 2);
    private Command nextItemCommand = new Command("след.", Command.SCREEN, 1);
    private Command prevItemCommand = new Command("пред.", Command.SCREEN, 2);
    private PageReader pager;
    private int styleCount;
    /**
     * For each page style, the first index and the count of that style's entries in elementSlots,
     * stringIds and elementFlags.
     */
    private int[] itemStart;
    private int[] itemCount;
    private int[] elementSlots;
    private int[] stringIds;
    private int[] elementFlags;
    /**
     * Two forms alternate through takeSpareForm, so the form just shown is not the one being
     * cleared.
     */
    private Form currentForm = null;
    private Form spareForm = null;
    private int pageSize;
    private int listCount;
    private int[] titleIds;
    private int[] listNameSlots;
    private int[] pageResIds;
    private int[] kinds;
    private int[] values;

    public ScreenNavigator() {
        instance = this;
    }
    
    private void pushScreen(Displayable what, int kind, int arg) {
        screenStack[++stackTop] = what;
        stackKinds[stackTop] = kind;
        stackArgs[stackTop] = arg;
        Booklet.display.setCurrent(what);
    }
    
    /**
     * Overwrites the top entry without changing depth; used when paging or item stepping stays at
     * the same level.
     */
    private void replaceScreen(Displayable what, int kind, int arg) {
        screenStack[stackTop] = what;
        stackKinds[stackTop] = kind;
        stackArgs[stackTop] = arg;
        Booklet.display.setCurrent(what);
    }
    
    /**
     * At the bottom entry, going back ends the MIDlet instead of emptying the stack.
     */
    private void popScreen() {
        if(stackTop > 0) {
            Booklet.display.setCurrent(screenStack[stackTop - 1]);
            screenStack[stackTop--] = null;
        }else{
            Booklet.midlet.notifyDestroyed();
        }
    }
    
    /**
     * Format: a style count, then two shorts (start, count) per style; then an element count, then
     * per element a slot byte, a name string id short and a flags int.
     */
    public void readPageLayout(DataInputStream is) {
        try{
            int n = is.readByte();
            styleCount = n;
            itemStart = new int [n];
            itemCount = new int [n];
            for (int i = 0; i < n; i++) {
                itemStart[i] = is.readShort();
                itemCount[i] = is.readShort();
            }
            n = is.readByte();
            elementSlots = new int[n];
            stringIds = new int[n];
            elementFlags = new int[n];
            for (int i = 0; i < n; i++) {
                elementSlots[i] = is.readByte();
                stringIds[i] = is.readShort();
                elementFlags[i] = is.readInt();
            }
        }catch(IOException ioe) { 
            ioe.printStackTrace();
         }
    }
    
    /**
     * Returns the spare form cleared of its items and of the commands buildPageForm adds, creating
     * one on first use, and makes the previous current form the new spare. Example: the first call
     * creates A; the second creates B and spares A; the third returns A and spares B.
     */
    private Form takeSpareForm() {
        Form f = spareForm;
        if(spareForm == null) f = new Form("");
        for(int i = f.size() - 1; i>=0;i--)
            f.delete(i);
        f.removeCommand(backCommand);
        f.removeCommand(nextItemCommand);
        f.removeCommand(prevItemCommand);
        spareForm = currentForm;
        currentForm = f;
        return f;
    }
    
    private Displayable buildPageForm() {
        // The absolute index is shown one-based, for example item 4 of 12 gives "[5/12] ".
        String title = "[" + (pager.getAbsoluteIndex() + 1) + "/" + pager.getItemCount() + "] ";
        Form f = takeSpareForm();
        int pageStyle = pager.getPageStyle();
        int startAt = itemStart[pageStyle];
        for (int i = 0; i < itemCount[pageStyle]; i++) {
            int item = startAt + i;
            int slot = elementSlots[item];
            // An empty name string becomes null, so the item shows no label.
            String name = BookLoader.instance.getString(stringIds[item]);
            if("".equals(name)) name = null;
            int flags = elementFlags[item];
            int kind = kinds[slot];
            String text = null;
            Image image = null;
            // 0x20: value goes into the title, 0x10: element is not shown
            if ((flags & 0x20) != 0) {
                // Appended even when the slot is absent, in which case getString gives an empty
                // string.
                title += pager.getString(slot);
            }
            if ((flags & 0x10) != 0) continue;
            // flags is compared here as a whole value, not as bits; any other value still appends
            // an item with no text or image.
            if (pager.isMissing(slot)) {
                // 2: skip missing values, 3: show the default value instead
                if (flags == 2) {
                    continue;
                } else if (flags == 3) {
                    // The default sits in values, indexed by slot: a number for kind 1, a string
                    // table index for kinds 2 and 4, or an image resource id for kind 8, where a
                    // failed load leaves no image.
                    switch (kind) {
                    case 1:
                        text = String.valueOf(values[slot]);
                        break;
                    case 2:
                        // fall through
                    case 4:
                        text = BookLoader.instance.getString(values[slot]);
                        break;
                    case 8:
                        try {
                            image = Image.createImage(BookLoader.pathFor(values[slot]));
                        }catch (IOException e) {
                            image = null;
                        }
                    }
                }
            } else {
                if (kind == 8)
                    image = pager.getImage(slot);
                else
                    text = pager.getString(slot);
            }
            // Kind 8 produces an ImageItem even when its image is null.
            if(kind == 8)
                f.append(new ImageItem(name, image, ImageItem.LAYOUT_CENTER, null));
            else
                f.append(new StringItem(name, text));
        }
        // Item stepping commands are offered only where a neighbouring item exists across all
        // pages.
        int edge = pager.getEdgeFlags();
        if ((edge & PageReader.LAST_OVERALL) == 0)
            f.addCommand(nextItemCommand);
        if ((edge & PageReader.FIRST_OVERALL) == 0)
            f.addCommand(prevItemCommand);
        f.addCommand(backCommand);
        f.setCommandListener(this);
        f.setTitle(title);
        return f;
    }
    
    /**
     * pageSize applies to every content list. Each list then has a title string id, the
     * item slot whose strings name its rows, and the resource id of its entry table.
     */
    public void readListHeaders(DataInputStream is) {
        try{
            pageSize = is.readByte();
            listCount = is.readByte();
            titleIds = new int[listCount];
            listNameSlots = new int[listCount];
            pageResIds = new int[listCount];
            for(int i = 0; i < listCount; i++){
                titleIds[i] = is.readShort();
                listNameSlots[i] = is.readByte();
                pageResIds[i] = is.readByte();
            }
        }catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Shows the current page's row names, with "[Previous page]" first when an earlier page exists
     * and "[Next page]" last when a later one exists. The leading row shifts the selection, so
     * item 3 on page 2 selects row 4.
     */
    private Displayable buildList(int i) {
        List list = new List(BookLoader.instance.getString(titleIds[i]), List.IMPLICIT);
        int edgeFlags = pager.getEdgeFlags();
        int itemIndex = pager.getItemIndex();
        if ((edgeFlags & PageReader.FIRST_PAGE) == 0){
            list.append("[Previous page]", null);
            list.addCommand(prevPageCommand);
            itemIndex++;
        }
        String[] names = pager.getAllStrings(listNameSlots[i]);
        for (int j = 0; j < names.length; j++) {
            list.append(names[j], null);
        }
        if ((edgeFlags & PageReader.LAST_PAGE) == 0) {
            list.append("[Next page]", null);
            list.addCommand(nextPageCommand);
        }
        list.addCommand(okCommand);
        list.addCommand(backCommand);
        list.setCommandListener(this);
        list.setSelectedIndex(itemIndex, true);
        return list;
    }
    
    private void openPageList(int i) {
        // Each opening creates a fresh reader at item 0 of page 0; the list's index goes on the
        // stack so later rebuilds know which list to build.
        pager = BookLoader.instance.openPage(pageResIds[i], pageSize);
        pushScreen(buildList(i), 1, i);
    }
    
    public void setKindsAndValues(int[] kinds, int[] values) {
        this.kinds = kinds;
        this.values = values;
    }
    
    private int menuCount2;
    private int[] menuTitles;
    private int[] menuStart;
    private int[] menuLength;
    private int[] itemTextIds;
    private int[] itemActions;
    private int[] itemArgs;

    /**
     * Format: a menu count, then per menu a title id short, a first item index short and an item
     * count byte; then an item count short, and per item a text id short, an action byte and an
     * argument short.
     */
    public void readMenus(DataInputStream is) {
        try{
            menuCount2 = is.readByte();
            menuTitles = new int[menuCount2];
            menuStart = new int[menuCount2];
            menuLength = new int[menuCount2];
            for(int i = 0; i < menuCount2; i++){
                menuTitles[i] = is.readShort();
                menuStart[i] = is.readShort();
                menuLength[i] = is.readByte();
            }
            
            int n = is.readShort();
            itemTextIds = new int[n];
            itemActions = new int[n];
            itemArgs = new int[n];
            for(int i = 0; i < n; i++){
                itemTextIds[i] = is.readShort();
                itemActions[i] = is.readByte();
                itemArgs[i] = is.readShort();
            }
        }catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Menu i lists items menuStart[i] through menuStart[i] + menuLength[i] - 1; only root menu 0
     * offers exit, and the others offer back.
     */
    private void showMenu(int i) {
        String title = BookLoader.instance.getString(menuTitles[i]);
        List list = new List(title, List.IMPLICIT);
        int itemFirst = menuStart[i];
        int itemLast = itemFirst + menuLength[i] - 1;
        for (int j = itemFirst; j <= itemLast; j++) {
            list.append(BookLoader.instance.getString(itemTextIds[j]), null);
        }
        if (i == 0) list.addCommand(exitCommand); else list.addCommand(backCommand);
        list.setCommandListener(this);
        pushScreen(list, 2, i);
    }
    
    public void start() {
        showMenu(0);
    }
    
    private void showText(String title, String contents) {
        Form form = new Form(title);
        form.append(contents);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        pushScreen(form, 3,0);
    }
    
    private void showImage(String title, int resourceId) {
        Form form = new Form(title);
        String path = BookLoader.pathFor(resourceId);
        try {
            form.append(Image.createImage(path));
        } catch (IOException e) {
        }
        form.addCommand(backCommand);
        form.setCommandListener(this);
        pushScreen(form, 4,0);
    }
    
    /**
     * Rows map to global items by adding the menu's start, so row 2 of a menu starting at 5 is
     * item 7. The argument is a list index, menu index, string id or image resource id, depending
     * on the action.
     */
    private void handleSelection(List l, int menuIndex) {
        int u = l.getSelectedIndex();
        if(u >= 0) {
            u += menuStart[menuIndex];
            switch (itemActions[u]) {
            case 1:     // show content list
                openPageList(itemArgs[u]);
                break;
            case 2:     // show submenu
                showMenu(itemArgs[u]);
                break;
            case 3:     // show text
                showText(BookLoader.instance.getString(itemTextIds[u]),
                        BookLoader.instance.getString(itemArgs[u]));
                break;
            case 4:     // show image
                showImage(BookLoader.instance.getString(itemTextIds[u]),
                        itemArgs[u]);
                break;
            case 5:     // go back / exit
                popScreen();
                break;
            }
        }
    }
    
    /**
     * Handles commands on the content list whose index is listIndex. For a selection, row 0 with a
     * previous page and the last row with a next page move pages. Other rows drop the leading row
     * and push a form for the item, so row 4 on page 2 opens item 3.
     */
    private void handleCommand(Command cmd, Displayable d, int listIndex) {
        if (cmd == nextPageCommand) {
            pager.nextPage();
            replaceScreen(buildList(listIndex), 1, listIndex);
        }
        if (cmd == prevPageCommand) {
            pager.prevPage();
            replaceScreen(buildList(listIndex), 1, listIndex);
        }
        if (cmd == List.SELECT_COMMAND || cmd == okCommand) {
            List l = (List) d;
            int itemIdx = l.getSelectedIndex();
            int edgeFlags = pager.getEdgeFlags();
            if (itemIdx == 0 && (edgeFlags & PageReader.FIRST_PAGE) == 0) {
                pager.prevPage();
                replaceScreen(buildList(listIndex), 1, listIndex);
            } else if (itemIdx == l.size() - 1 && (edgeFlags & PageReader.LAST_PAGE) == 0) {
                pager.nextPage();
                replaceScreen(buildList(listIndex), 1, listIndex);
            } else {
                if((edgeFlags & PageReader.FIRST_PAGE) == 0) itemIdx--;
                if(itemIdx >= 0) {
                    pager.setItemIndex(itemIdx);
                    pushScreen(buildPageForm(), 0, 0);
                }
            }
        }
    }
    
    public void commandAction(Command cmd, Displayable d) {
        // Events from screens below the top are ignored, so stale commands do nothing.
        if(d == screenStack[stackTop]) {
            int kind = stackKinds[stackTop];
            int arg = stackArgs[stackTop];
            if (kind == 2 && cmd == List.SELECT_COMMAND) {
                handleSelection((List) d, arg);
            }
            if (kind == 1) {
                handleCommand(cmd, d, arg);
            }
            if (cmd == nextItemCommand) {
                pager.nextItem();
                replaceScreen(buildPageForm(), 0,0);
            }
            if (cmd == prevItemCommand) {
                pager.prevItem();
                replaceScreen(buildPageForm(), 0,0);
            }
            if (cmd == backCommand) {
                // From a form, the form entry is dropped and the list beneath is rebuilt, so its
                // selection follows any item stepping done on the form.
                if(kind == 0) {
                    screenStack[stackTop--] = null;
                    arg = stackArgs[stackTop];
                    replaceScreen(buildList(arg), 1, arg);
                }else{
                    popScreen();
                }
            }
            if (cmd == exitCommand) {
                Booklet.midlet.notifyDestroyed();
            }
        }
    }
}
