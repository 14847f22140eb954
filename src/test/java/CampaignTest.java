/*
 * Plays the campaigns through the emulator in one game run. The tests share the state Phone.start
 * leaves and run in name order, so each begins where the last ended: a starts a new game, b plays
 * campaign 0 from turn 0, c starts at campaign 1, and d starts at campaign 13. Units are the live
 * int arrays Phone.unit returns, so writing an element changes the battle itself. clearSide uses
 * this to end a battle without fighting. Screen changes are awaited with timeouts because the game
 * loop runs on its own thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * New game, a battle of campaign 0 played by keys, the next campaigns, the ending and game over.
 * Campaign 0's units: 0 Han Xin (1,7), 1 Xiao He (2,8), 2 Han Vanguard (0,8), enemies 3 (4,2)
 * and 4 (6,1).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest {

    /**
     * The emulator is started once for the whole class and no test starts its own game, which is
     * why the test order matters.
     */
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    private static int mode() throws Exception {
        return Phone.num(Phone.campaign(), "mode");
    }

    /** Leaves one side without force, as if the battle had destroyed it. */
    static void clearSide(int enemy) throws Exception {
        // unitCount is read again on each pass. Field 12 is compared with the side, 1 in the win
        // tests and 0 in the losing ones. Field 4, the force, is zeroed, and the callers then wait
        // for the game's own tick to react.
        for (int i = 0; i < Phone.num(Phone.campaign(), "unitCount"); ++i) {
            if (Phone.unit(i)[12] == enemy) {
                Phone.unit(i)[4] = 0;
            }
        }
    }

    @Test
    public void a_newGameLoadsThenTellsTheStory() throws Exception {
        // After up to 8 s for screen 1, SOFT_LEFT and SELECT must give screen 4 at once. Loading
        // then ends on screen 9 with campaign 0 and its textLines set.
        Phone.awaitScreen(1, 8000);
        Phone.key(Phone.SOFT_LEFT);
        Phone.key(Phone.SELECT);
        assertEquals(4, Phone.screen());
        Phone.awaitScreen(9, 8000);
        assertEquals(0, Phone.num(Phone.campaign(), "campaign"));
        assertNotNull(Phone.get(Phone.canvas(), "textLines"));
        // SOFT_RIGHT leaves the text for screen 5 at turn 0, with /1.mid as the music path.
        Phone.key(Phone.SOFT_RIGHT);
        Phone.awaitScreen(5, 3000);
        assertEquals("/1.mid", Phone.get(Phone.canvas().getClass(), "musicPath"));
        assertEquals(0, Phone.num(Phone.campaign(), "turn"));
        // the enemy's frames (odd slots) are recoloured from the player's
        Image[] frames = (Image[]) Phone.get(((Object[]) Phone.get(Phone.campaign(), "sprites"))[0].getClass(), "frames");
        assertNotEquals(rgb(frames[4]), rgb(frames[5]));
    }

    /**
     * A single pixel at (12,12) stands for each frame, so two frames compare as two ints.
     */
    private static int rgb(Image image) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 12, 12, 1, 1);
        return rgb[0];
    }

    @Test
    public void b_battleMovesAttacksAndDestroys() throws Exception {
        // At turn 0, SELECT starts turn 1. Walking the cursor up to the enemy at (4,2) must scroll
        // the map, so cameraY falls. A SELECT on that enemy keeps mode 0.
        Phone.key(Phone.SELECT);
        assertEquals(1, Phone.num(Phone.campaign(), "turn"));
        Object map = Phone.get(Phone.campaign(), "map");
        int cameraY = Phone.num(map, "cameraY");
        Phone.cursorTo(4, 2);
        assertTrue(Phone.num(map, "cameraY") < cameraY);
        Phone.key(Phone.SELECT);
        assertEquals(0, mode());
        // Han Xin at (1,7) enters mode 1. A SELECT on (7,0) leaves mode 1 unchanged, while one on
        // (3,4) moves him there and enters mode 2.
        Phone.cursorTo(1, 7);
        Phone.key(Phone.SELECT);
        assertEquals(1, mode());
        Phone.cursorTo(7, 0);
        Phone.key(Phone.SELECT);
        assertEquals(1, mode());
        Phone.cursorTo(3, 4);
        Phone.key(Phone.SELECT);
        assertEquals(2, mode());
        assertEquals(3, Phone.unit(0)[2]);
        // SOFT_RIGHT in mode 2 undoes the move, back to mode 1 and cell (1,7).
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(1, mode());
        assertEquals(1, Phone.unit(0)[2]);
        assertEquals(7, Phone.unit(0)[3]);
        // Moved again, then DOWN, he is marked as having acted (field 10 is 1) and the mode
        // returns to 0.
        Phone.cursorTo(3, 4);
        Phone.key(Phone.SELECT);
        Phone.key(Phone.DOWN);
        assertEquals(0, mode());
        assertEquals(1, Phone.unit(0)[10]);
        // Xiao He moves from (2,8) to (2,6). RIGHT there opens mode 4, SOFT_RIGHT closes it, and
        // DOWN ends his action with y at 6.
        Phone.cursorTo(2, 8);
        Phone.key(Phone.SELECT);
        Phone.cursorTo(2, 6);
        Phone.key(Phone.SELECT);
        Phone.key(Phone.RIGHT);
        assertEquals(4, mode());
        Phone.key(Phone.SOFT_RIGHT);
        Phone.key(Phone.DOWN);
        assertEquals(6, Phone.unit(1)[3]);
        // The vanguard acts where it stands: two SELECTs, then DOWN.
        Phone.cursorTo(0, 8);
        Phone.key(Phone.SELECT);
        Phone.key(Phone.SELECT);
        Phone.key(Phone.DOWN);
        // every own unit has acted: the enemy turn follows without asking
        Phone.waitFor(() -> Phone.num(Phone.campaign(), "turn") == 2 && mode() == 0, 5000);
        // After the enemy turn, unit 3 stands at (3,3), beside Han Xin at (3,4). ZERO on it gives
        // mode 4 with shownUnit 3.
        assertEquals(3, Phone.unit(3)[2]);
        assertEquals(3, Phone.unit(3)[3]);
        Phone.cursorTo(3, 3);
        Phone.key(Phone.ZERO);
        assertEquals(4, mode());
        assertEquals(3, Phone.num(Phone.campaign(), "shownUnit"));
        Phone.key(Phone.SOFT_RIGHT);
        // Each pass attacks unit 3 from (3,4) with UP, checks its force fell, then ends the turn
        // with SOFT_LEFT and SELECT. next is copied out because the lambda needs a final value.
        // The loop stops once unit 3 has no force, and the game must still be on screen 5.
        for (int turn = 2; Phone.unit(3)[4] > 0; ++turn) {
            int force = Phone.unit(3)[4];
            Phone.cursorTo(3, 4);
            Phone.key(Phone.SELECT);
            Phone.key(Phone.SELECT);
            Phone.key(Phone.UP);
            Phone.cursorTo(3, 3);
            Phone.key(Phone.SELECT);
            assertTrue(Phone.unit(3)[4] < force);
            Phone.key(Phone.SOFT_LEFT);
            Phone.key(Phone.SELECT);
            int next = turn + 1;
            Phone.waitFor(() -> Phone.num(Phone.campaign(), "turn") == next && mode() == 0, 5000);
        }
        assertEquals(5, Phone.screen());
    }

    @Test
    public void c_winningLoadsTheNextCampaignWithItsStory() throws Exception {
        // Winning campaign 0 passes screen 4 and lands on screen 5 with campaign 1. Campaign is
        // then set to 5, 10 and 12 before each win, and the jump to 6, 11 and 13 must go through
        // screen 9 with textLines set.
        clearSide(1);
        Phone.awaitScreen(4, 3000);
        Phone.awaitScreen(5, 8000);
        assertEquals(1, Phone.num(Phone.campaign(), "campaign"));
        for (int before : new int[]{5, 10, 12}) {
            Phone.set(Phone.campaign(), "campaign", before);
            clearSide(1);
            Phone.awaitScreen(9, 8000);
            assertEquals(before + 1, Phone.num(Phone.campaign(), "campaign"));
            assertNotNull(Phone.get(Phone.canvas(), "textLines"));
            Phone.key(Phone.SOFT_RIGHT);
            Phone.awaitScreen(5, 3000);
        }
    }

    @Test
    public void d_winningTheLastCampaignEndsTheStory() throws Exception {
        // c leaves campaign 13. Winning it leads to screen 6 with the map released, and SOFT_RIGHT
        // then gives the title with cursor 5, the item Phone.newGame selects.
        assertEquals(13, Phone.num(Phone.campaign(), "campaign"));
        clearSide(1);
        Phone.awaitScreen(6, 3000);
        assertNull(Phone.get(Phone.campaign(), "map"));
        Phone.key(Phone.SOFT_RIGHT);
        Phone.awaitScreen(2, 3000);
        assertEquals(5, Phone.num(Phone.canvas(), "cursor"));
    }

    @Test
    public void e_losingShowsGameOverThenLoad() throws Exception {
        // A fresh game is lost by clearing side 0: screen 12, then the title with cursor 4, the
        // item MenuTest.openSlots selects for Load.
        Phone.newGame();
        clearSide(0);
        Phone.awaitScreen(12, 3000);
        Phone.awaitScreen(2, 5000);
        assertEquals(4, Phone.num(Phone.canvas(), "cursor"));
    }
}
