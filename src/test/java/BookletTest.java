/*
 * Runs the Booklet MIDlet once inside a headless MicroEmulator and checks its screens by driving
 * navigation directly. Helpers find commands by label on the UI the host currently shows, send
 * them straight to ScreenNavigator.instance, then wait for the display queue to drain before
 * reading the result. rows and form flatten a List or Form into one string, so each assertion
 * compares whole screens. The job tests share one running MIDlet and rely on the name order, while
 * the two rule tests read pages through BookLoader.instance without the UI.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

/**
 * Starts Booklet once in MicroEmulator and drives the sample book as a user does. Each job test
 * starts and ends on the root menu; job8 ends the MIDlet, so the tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BookletTest {
    /**
     * Kept so job1 can still ask whether the splash finished after the display has moved on to the
     * menu.
     */
    private static SplashCanvas splash;

    @BeforeClass
    public static void startInMicroEmulator() throws Exception {
        // Starts the emulator at most once per JVM; on this early return splash is left
        // unassigned.
        if (Booklet.display != null) return;
        System.setProperty("java.awt.headless", "true");
        // Runs the MIDlet with an in-memory record store and the system class loader, so the test
        // classpath supplies Booklet.
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Booklet"});
        // Polls for about one second at most; if something other than the splash is current, the
        // cast below throws.
        for (int i = 0; i < 100 && !(current() instanceof SplashCanvas); i++) Thread.sleep(10);
        splash = (SplashCanvas) current();
    }

    private static Displayable current() {
        // Null until the MIDlet has obtained its display.
        return Booklet.display == null ? null : Booklet.display.getCurrent();
    }

    private static Command command(String label) {
        // Reads the commands the emulator shows, not those of a Displayable, so a command the
        // navigator removed is really absent; the first label match wins and null means none.
        Vector ui = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrentUI().getCommandsUI();
        for (int i = 0; i < ui.size(); i++) {
            Command c = ((CommandUI) ui.elementAt(i)).getCommand();
            if (c.getLabel().equals(label)) return c;
        }
        return null;
    }

    private static void give(String label) {
        Command c = command(label);
        assertTrue("no command " + label, c != null);
        // Calls the listener directly with the current screen as source instead of simulating a
        // soft-key press.
        ScreenNavigator.instance.commandAction(c, current());
        settle();
    }

    private static void select(int row) {
        List l = (List) current();
        // Selecting first and then sending SELECT_COMMAND mirrors how an implicit List reports a
        // chosen row; the cast fails if the current screen is not a List.
        l.setSelectedIndex(row, true);
        ScreenNavigator.instance.commandAction(List.SELECT_COMMAND, l);
        settle();
    }

    /** Waits until the host has shown what the MIDlet set current. */
    private static void settle() {
        final Object done = new Object();
        // The lock is taken before callSerially, so the runnable cannot notify until wait has
        // released it and the signal cannot be lost.
        synchronized (done) {
            Booklet.display.callSerially(new Runnable() {
                public void run() {
                    synchronized (done) { done.notify(); }
                }
            });
            // The two-second bound keeps a stuck event queue from hanging the test; a timeout
            // simply returns.
            try { done.wait(2000); } catch (InterruptedException e) {}
        }
    }

    private static String rows() {
        List l = (List) current();
        String s = l.getTitle() + ":";
        // For example, a list titled More with rows Help and Back gives "More: Help, Back".
        for (int i = 0; i < l.size(); i++) s += (i == 0 ? " " : ", ") + l.getString(i);
        return s;
    }

    /** The form's title, then label=text for strings and label=WxH (or none) for images. */
    private static String form() {
        Form f = (Form) current();
        String s = f.getTitle() + ":";
        for (int i = 0; i < f.size(); i++) {
            Item it = f.get(i);
            // An item without a label prints as "null", as in the About page.
            s += " " + it.getLabel() + "=";
            if (it instanceof StringItem) s += ((StringItem) it).getText();
            else {
                Image im = ((ImageItem) it).getImage();
                s += im == null ? "none" : im.getWidth() + "x" + im.getHeight();
            }
            s += ";";
        }
        return s;
    }

    private static void awaitRootMenu() throws Exception {
        // Waits up to five seconds, since the menu may appear some time after a key or command.
        for (int i = 0; i < 500 && !(current() instanceof List); i++) Thread.sleep(10);
        assertEquals("Sample book: Birds, More, About, Picture, Exit", rows());
    }

    @Test
    public void job1StartShowsSplashUntilKeyThenRootMenu() throws Exception {
        assertFalse(splash.isFinished());
        // The key goes through the emulator's display access, the same path a hardware key takes.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(-5);
        for (int i = 0; i < 100 && !splash.isFinished(); i++) Thread.sleep(10);
        assertTrue(splash.isFinished());
        awaitRootMenu();
        // The root menu offers exit but no back command.
        assertTrue(command("выход") != null);
        assertNull(command("назад"));
    }

    @Test
    public void job2SubmenuAndBack() throws Exception {
        awaitRootMenu();
        select(1);
        assertEquals("More: Help, Back", rows());
        give("назад");
        awaitRootMenu();
        select(1);
        select(1);      // action 5
        awaitRootMenu();
    }

    @Test
    public void job3TextPage() throws Exception {
        awaitRootMenu();
        select(2);
        assertEquals("About: null=This sample book shows each kind of screen: menus, this text, "
                + "a picture and a list of birds.;", form());
        give("назад");
        awaitRootMenu();
    }

    @Test
    public void job4ImagePage() throws Exception {
        awaitRootMenu();
        select(3);
        assertEquals("Picture: null=64x48;", form());
        give("назад");
        awaitRootMenu();
    }

    @Test
    public void job5ContentListPages() throws Exception {
        awaitRootMenu();
        select(0);
        // The first page shows three birds and a next-page row but no previous-page command; row 3
        // below is that next-page row.
        assertEquals("Birds: Robin, Crow, Wren, [Next page]", rows());
        assertNull(command("пр. стр."));
        select(3);
        assertEquals("Birds: [Previous page], Goldfinch, Jay, Magpie, [Next page]", rows());
        assertTrue(command("пр. стр.") != null);
        give("сл. стр.");
        assertEquals("Birds: [Previous page], Blue tit", rows());
        assertNull(command("сл. стр."));
        select(0);
        // Returning to the previous page selects its last bird row.
        assertEquals("Magpie", ((List) current()).getString(((List) current()).getSelectedIndex()));
        give("пр. стр.");
        assertEquals("Birds: Robin, Crow, Wren, [Next page]", rows());
        give("назад");
        awaitRootMenu();
    }

    @Test
    public void job6ItemViewOfEachPageStyle() throws Exception {
        awaitRootMenu();
        select(0);
        ((List) current()).setSelectedIndex(0, true);
        give("OK");
        assertEquals("[1/7] Robin: Name=Robin; Year=1758; Kind=songbird; Picture=64x48; "
                + "Note=Sings all winter;", form());
        give("назад");
        select(2);
        // Each item shows its own set and order of fields, and fields an item lacks are left out.
        assertEquals("[3/7] Wren: Name=Wren; Year=1900; Kind=unknown; Picture=32x32;", form());
        give("назад");
        select(1);
        assertEquals("[2/7] Crow: Kind=crow family; Note=Clever; Picture=64x48;", form());
        give("назад");
        // The first back returns to the list and the second to the root menu.
        give("назад");
        awaitRootMenu();
    }

    @Test
    public void job7ItemSteppingAcrossPages() throws Exception {
        awaitRootMenu();
        select(0);
        select(0);
        // The first item has no previous command; three steps then cross from page one into page
        // two.
        assertNull(command("пред."));
        give("след.");
        give("след.");
        give("след.");
        assertEquals("[4/7] Goldfinch: Name=Goldfinch; Year=1900; Kind=finch; Picture=32x32; "
                + "Note=Chardonneret élégant — €;", form());
        give("пред.");
        assertTrue(form().startsWith("[3/7] Wren:"));
        give("след.");
        give("назад");
        // Back opens the list page that holds the current item and selects it; row 1 because row 0
        // is the previous-page entry.
        assertEquals("Birds: [Previous page], Goldfinch, Jay, Magpie, [Next page]", rows());
        assertEquals(1, ((List) current()).getSelectedIndex());
        select(3);
        give("след.");
        assertTrue(form().startsWith("[7/7] Blue tit:"));
        // The seventh item is the last, so no next command is offered.
        assertNull(command("след."));
        give("назад");
        assertEquals("Birds: [Previous page], Blue tit", rows());
        assertEquals(1, ((List) current()).getSelectedIndex());
        give("назад");
        awaitRootMenu();
    }

    @Test
    public void job8ExitOnRootMenuEndsTheMidlet() throws Exception {
        awaitRootMenu();
        give("выход");
        // Name order puts job8 after the other job tests; the rule tests sort later but do not
        // need the running MIDlet.
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Booklet);
    }

    @Test
    public void ruleEdgeFlagsAndShortLastPage() {
        PageReader r = BookLoader.instance.openPage(5, 3);
        int first = PageReader.FIRST_ON_PAGE, last = PageReader.LAST_ON_PAGE;
        int firstPage = PageReader.FIRST_PAGE, lastPage = PageReader.LAST_PAGE;
        // Seven items in groups of three: items 0–2 carry the first-page flag, 3–5 form a middle
        // page without page flags, and item 6 alone is a short last page marked both first and
        // last on its page.
        int[] expected = {first | PageReader.FIRST_OVERALL | firstPage, firstPage, last | firstPage,
                first, 0, last, first | last | PageReader.LAST_OVERALL | lastPage};
        for (int i = 0; i < expected.length; i++) {
            assertEquals("item " + i, expected[i], r.getEdgeFlags());
            // nextItem is not called after the last item.
            if (i < expected.length - 1) r.nextItem();
        }
        // Stepping back from item 6 reaches absolute index 5, the last item of the middle page.
        r.prevItem();
        assertEquals(5, r.getAbsoluteIndex());
        assertEquals(last, r.getEdgeFlags());
        // /102 is an entry table with no items
        assertEquals(0, BookLoader.instance.openPage(102, 3).getItemCount());
    }

    @Test
    public void ruleMalformedUtf8EndsTheString() {
        // /100 lists one record in /101: slot 0 holds "aé€", 0x80, "z"; slot 4 "b", C3 41, "x"
        PageReader r = BookLoader.instance.openPage(100, 1);
        // Decoding stops before the first byte sequence that is not valid UTF-8, so only the text
        // before it is returned.
        assertEquals("aé€", r.getString(0));
        assertEquals("b", r.getString(4));
    }
}
