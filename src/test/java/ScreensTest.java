/*
 * Drives one run of the game through the Phone helper and checks the screens reached from the
 * title menu, reading canvas fields by reflection and sampling pixels from Phone.view(). All tests
 * share that single run, and name-ascending order makes each test start where the previous one
 * stopped, so renaming or reordering them changes what each one sees. Every test except the first
 * starts on the title screen (2) and returns there with the right soft key.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The screens outside the battle, in one run of the game from its start.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreensTest {

    /**
     * Starts the game once for the whole class, so screen state carries from test to test.
     */
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /**
     * Presses RIGHT until the cursor equals item, with no limit, so an item the cursor never
     * reaches would loop forever.
     */
    private static void openTitleItem(int item) throws Exception {
        assertEquals(2, Phone.screen());
        while (Phone.num(Phone.canvas(), "cursor") != item) {
            Phone.key(Phone.RIGHT);
        }
        Phone.key(Phone.SELECT);
    }

    private static boolean soundOn() throws Exception {
        // Reads soundOn from the canvas class itself rather than from an instance.
        return (Boolean) Phone.get(Phone.canvas().getClass(), "soundOn");
    }

    @Test
    public void a_splashThenSoundPromptYesTurnsMusicOn() throws Exception {
        // Screen 0 must give way to the sound prompt (screen 1) within 8000 ms, and the left soft
        // key answers yes.
        assertEquals(0, Phone.screen());
        Phone.awaitScreen(1, 8000);
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(2, Phone.screen());
        assertTrue(soundOn());
        assertEquals("/0.mid", Phone.get(Phone.canvas().getClass(), "musicPath"));
    }

    @Test
    public void b_titleCursorMovesTheOverlayBand() throws Exception {
        Set<Integer> bands = new HashSet<Integer>();
        // Each LEFT adds one modulo 6 (cursor 5 becomes 0), so six presses visit every item, and
        // the pixel at row 130, column 64 must differ for each.
        for (int i = 0; i < 6; ++i) {
            bands.add(Phone.view()[130 * 128 + 64]);
            int cursor = Phone.num(Phone.canvas(), "cursor");
            Phone.key(Phone.LEFT);
            assertEquals((cursor + 1) % 6, Phone.num(Phone.canvas(), "cursor"));
        }
        assertEquals(6, bands.size());
        // Six steps bring the cursor back to where test a left it, and one RIGHT from there must
        // give 4.
        Phone.key(Phone.RIGHT);
        assertEquals(4, Phone.num(Phone.canvas(), "cursor"));
    }

    @Test
    public void c_helpPagesAndBacksOutStepByStep() throws Exception {
        openTitleItem(2);
        assertEquals(3, Phone.screen());
        Phone.key(Phone.SELECT);
        assertEquals(1, Phone.num(Phone.canvas(), "currentSection"));
        int lines = ((byte[][]) Phone.get(Phone.canvas(), "textLines")).length;
        assertTrue(lines > 7);
        Phone.key(Phone.DOWN);
        // DOWN moves the line index by seven and UP from 7 returns to 0.
        assertEquals(7, Phone.num(Phone.canvas(), "selectedIndex"));
        Phone.key(Phone.UP);
        assertEquals(0, Phone.num(Phone.canvas(), "selectedIndex"));
        Phone.key(Phone.SOFT_RIGHT);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        assertEquals(3, Phone.num(Phone.canvas(), "currentSection"));
        for (int topic = 0; topic < 5; ++topic) {
            assertEquals(topic, Phone.num(Phone.canvas(), "cursor"));
            Phone.key(Phone.SELECT);
            // Topic n opens section 4 + 2n, so topic 3 opens section 10, and backing out keeps the
            // cursor on that topic so DOWN reaches the next.
            assertEquals(4 + topic * 2, Phone.num(Phone.canvas(), "currentSection"));
            assertTrue(((byte[][]) Phone.get(Phone.canvas(), "textLines")).length > 0);
            Phone.key(Phone.SOFT_RIGHT);
            assertEquals(3, Phone.num(Phone.canvas(), "currentSection"));
            Phone.key(Phone.DOWN);
        }
        // Backing out goes one level at a time: topic list, then section 0, then the title with
        // the cursor still on 2.
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(0, Phone.num(Phone.canvas(), "currentSection"));
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(2, Phone.screen());
        assertEquals(2, Phone.num(Phone.canvas(), "cursor"));
    }

    @Test
    public void d_musicOptionToggles() throws Exception {
        openTitleItem(3);
        assertEquals(8, Phone.screen());
        // Each SELECT flips soundOn.
        Phone.key(Phone.SELECT);
        assertEquals(false, soundOn());
        Phone.key(Phone.SELECT);
        assertEquals(true, soundOn());
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(2, Phone.screen());
    }

    @Test
    public void e_creditsShowTheCurveThenFadingNames() throws Exception {
        openTitleItem(1);
        assertEquals(7, Phone.screen());
        assertEquals(13, ((byte[][]) Phone.get(Phone.canvas(), "textLines")).length);
        // The frame counter is read modulo 91, and frames 7 to 11 of that cycle must show at least
        // one pixel of value 37119.
        Phone.waitFor(() -> Phone.num(Phone.canvas(), "frameCounter") % 91 > 6 && Phone.num(Phone.canvas(), "frameCounter") % 91 < 12, 6000);
        assertTrue(count(Phone.view(), 37119) > 0);
        Phone.waitFor(() -> Phone.num(Phone.canvas(), "frameCounter") % 91 > 40 && Phone.num(Phone.canvas(), "frameCounter") % 91 < 60, 6000);
        // Frames 40 to 59 must leave fewer than 128 × 150 pixels at value 0.
        assertTrue(count(Phone.view(), 0) < 128 * 150);
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(2, Phone.screen());
    }

    @Test
    public void e_creditsStandStillWhileThePhonePausesTheGame() throws Exception {
        openTitleItem(1);
        Object canvas = Phone.canvas();
        // While paused, neither the frame counter nor the image may change for a second, and
        // resuming must keep the same canvas and screen.
        MIDletBridge.getMIDletAccess().pauseApp();
        Thread.sleep(100);
        int frame = Phone.num(canvas, "frameCounter");
        int[] view = Phone.view();
        Thread.sleep(1000);
        assertEquals(frame, Phone.num(canvas, "frameCounter"));
        assertArrayEquals(view, Phone.view());
        MIDletBridge.getMIDletAccess().startApp();
        Phone.waitFor(() -> Phone.num(canvas, "frameCounter") > frame + 5, 3000);
        assertSame(canvas, Phone.canvas());
        assertEquals(7, Phone.screen());
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(2, Phone.screen());
    }

    /**
     * Counts the pixels in view equal to color.
     */
    private static int count(int[] view, int color) {
        int count = 0;
        for (int rgb : view) {
            count += rgb == color ? 1 : 0;
        }
        return count;
    }

    @Test
    public void f_loadShowsTwoEmptySlots() throws Exception {
        openTitleItem(4);
        assertEquals(10, Phone.screen());
        // Every slot holds -1, and SELECT on the first or second slot stays on screen 10.
        assertArrayEquals(new int[]{-1, -1, -1, -1}, (int[]) Phone.get(Phone.canvas(), "campaignSlots"));
        Phone.key(Phone.SELECT);
        assertEquals(10, Phone.screen());
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        assertEquals(10, Phone.screen());
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(2, Phone.screen());
    }
}
