/*
 * Drives the battle menu of one new game through seven name-ordered tests that build on each
 * other. a saves to slots 0 and 1, b and c load slot 1, d loads slot 0, and e to g use the battle
 * that load left. menu reaches an item with SOFT_LEFT and that many DOWN presses, and saveTo and
 * loadSlot pick a slot the same way.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The battle menu (END TURN, SAVE, LOAD, HELP, MUSIC) on campaign 0, in one run of the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /**
     * A copy of unit 0 made just before the second save. c compares the loaded unit with it, and
     * the clone is needed because the live array keeps changing.
     */
    private static int[] savedHanXin;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.newGame();
    }

    private static int mode() throws Exception {
        return Phone.num(Phone.campaign(), "mode");
    }

    /**
     * Items count from 0 at END TURN in the order the class comment lists them, so menu(3) is HELP
     * and menu(4) is MUSIC.
     */
    private static void menu(int item) throws Exception {
        Phone.key(Phone.SOFT_LEFT);
        Phone.keys(Phone.DOWN, item);
        Phone.key(Phone.SELECT);
    }

    /**
     * Item 1 opens the slot list in mode 6. SELECT writes the slot, and SOFT_RIGHT must bring the
     * battle back to mode 0.
     */
    private static void saveTo(int slot) throws Exception {
        menu(1);
        assertEquals(6, mode());
        Phone.keys(Phone.DOWN, slot);
        Phone.key(Phone.SELECT);
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(0, mode());
    }

    /**
     * Needs the slot list already open, and allows 8 s for the loaded battle to reach screen 5.
     */
    private static void loadSlot(int slot) throws Exception {
        Phone.keys(Phone.DOWN, slot);
        Phone.key(Phone.SELECT);
        Phone.awaitScreen(5, 8000);
    }

    /** LOAD: the battle is left for the title with Load selected, then the slots. */
    private static void openSlots() throws Exception {
        menu(2);
        Phone.awaitScreen(2, 3000);
        assertEquals(4, Phone.num(Phone.canvas(), "cursor"));
        // Leaving for the title must also drop the battle's map.
        assertNull(Phone.get(Phone.campaign(), "map"));
        Phone.key(Phone.SELECT);
        assertEquals(10, Phone.screen());
    }

    @Test
    public void a_saveThePreludeAndTurnTwo() throws Exception {
        // Slot 0 is saved at turn 0. SELECT starts turn 1 and END TURN moves on to turn 2, where
        // Han Xin moves to (2,6) and ends his action before slot 1 is saved.
        saveTo(0);
        Phone.key(Phone.SELECT);
        menu(0);
        Phone.waitFor(() -> Phone.num(Phone.campaign(), "turn") == 2 && mode() == 0, 5000);
        Phone.cursorTo(1, 7);
        Phone.key(Phone.SELECT);
        Phone.cursorTo(2, 6);
        Phone.key(Phone.SELECT);
        Phone.key(Phone.DOWN);
        savedHanXin = Phone.unit(0).clone();
        saveTo(1);
    }

    @Test
    public void b_titleLoadShowsBothSlots() throws Exception {
        openSlots();
        assertArrayEquals(new int[]{0, 0, 0, 2}, (int[]) Phone.get(Phone.canvas(), "campaignSlots"));
    }

    @Test
    public void c_loadingSlotTwoRestoresTurnTwo() throws Exception {
        // Uses the slot list that b left open, so c depends on b.
        loadSlot(1);
        assertEquals(2, Phone.num(Phone.campaign(), "turn"));
        assertArrayEquals(savedHanXin, Phone.unit(0));
    }

    @Test
    public void d_loadingSlotOneRestoresThePrelude() throws Exception {
        // Loading returned to the battle, so the slots are opened again first.
        openSlots();
        loadSlot(0);
        assertEquals(0, Phone.num(Phone.campaign(), "turn"));
        assertEquals(1, Phone.unit(0)[2]);
        assertEquals(7, Phone.unit(0)[3]);
    }

    @Test
    public void e_helpReleasesTheImagesAndComesBack() throws Exception {
        // The map and the sprite class are kept from before HELP. frames is read from the class,
        // so it is static. HELP on screen 3 must null tile image 0 and frame 4, and SOFT_RIGHT
        // must reload both and set /1.mid again.
        Object map = Phone.get(Phone.campaign(), "map");
        Class<?> sprite = ((Object[]) Phone.get(Phone.campaign(), "sprites"))[0].getClass();
        menu(3);
        assertEquals(3, Phone.screen());
        assertNull(((Image[]) Phone.get(map, "tileImages"))[0]);
        assertNull(((Image[]) Phone.get(sprite, "frames"))[4]);
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(5, Phone.screen());
        assertEquals(0, Phone.num(Phone.campaign(), "state"));
        assertNotNull(((Image[]) Phone.get(map, "tileImages"))[0]);
        assertNotNull(((Image[]) Phone.get(sprite, "frames"))[4]);
        assertEquals("/1.mid", Phone.get(Phone.canvas().getClass(), "musicPath"));
    }

    @Test
    public void f_musicOffAndOn() throws Exception {
        // Item 4 flips soundOn and a second SELECT flips it back, so the test holds whether sound
        // starts on or off.
        boolean on = (Boolean) Phone.get(Phone.canvas().getClass(), "soundOn");
        menu(4);
        assertEquals(!on, Phone.get(Phone.canvas().getClass(), "soundOn"));
        Phone.key(Phone.SELECT);
        assertEquals(on, Phone.get(Phone.canvas().getClass(), "soundOn"));
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(0, mode());
    }

    @Test
    public void g_endTurnMovesTheEnemyAtOnce() throws Exception {
        // A copy of unit 3 is taken before END TURN. Mode 8 must follow at once, then mode 0 at
        // turn 1, counted from d's turn 0, with unit 3 on a new cell.
        int[] enemy = Phone.unit(3).clone();
        menu(0);
        assertEquals(8, mode());
        Phone.waitFor(() -> mode() == 0, 5000);
        assertEquals(1, Phone.num(Phone.campaign(), "turn"));
        assertFalse(enemy[2] == Phone.unit(3)[2] && enemy[3] == Phone.unit(3)[3]);
    }
}
