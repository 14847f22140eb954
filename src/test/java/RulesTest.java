/*
 * Checks battle rules by editing units in place and then acting by keys, all in one game. The
 * tests run in name order and each places its units again, because units keep whatever earlier
 * tests left. operate, attack and damage build on place, and damage measures the force lost in one
 * attack. g and h end the battle by clearing a side, so they come last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The handbook's rules, played by keys on campaign 0 (8 cells wide; mountain at (6,6), granary
 * at (3,3)) with the units placed first. Units: 0 Han Xin (spear cavalry), 1 Xiao He (archers),
 * 2 Han Vanguard, 3 Chu Vanguard (infantry), 4 Chu Archer Chief (archers). Fields: 2 x, 3 y,
 * 4 force, 5 morale, 6 level, 7 experience, 8 physical force spent, 9 provisions, 10 acted.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {

    /**
     * newGame leaves turn 0; the extra SELECT starts turn 1 so units can act.
     */
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.newGame();
        Phone.key(Phone.SELECT);
    }

    /**
     * Writes the cell and clears field 10 in the live array, so a unit that already acted this
     * turn can act again.
     */
    private static void place(int unit, int x, int y) throws Exception {
        int[] fields = Phone.unit(unit);
        fields[2] = x;
        fields[3] = y;
        fields[10] = 0;
    }

    /** Selects the unit, keeps it where it stands and gives the combat menu's key. */
    private static void operate(int unit, int key) throws Exception {
        Phone.cursorTo(Phone.unit(unit)[2], Phone.unit(unit)[3]);
        Phone.key(Phone.SELECT);
        Phone.key(Phone.SELECT);
        // The keys used are UP to attack, LEFT to duel and DOWN to end the action.
        Phone.key(key);
    }

    private static void attack(int unit, int target) throws Exception {
        operate(unit, Phone.UP);
        Phone.cursorTo(Phone.unit(target)[2], Phone.unit(target)[3]);
        Phone.key(Phone.SELECT);
    }

    /**
     * Force before minus force after. For example, 1000 before and 940 after gives 60.
     */
    private static int damage(int attacker, int target) throws Exception {
        int force = Phone.unit(target)[4];
        attack(attacker, target);
        return force - Phone.unit(target)[4];
    }

    private static int mode() throws Exception {
        return Phone.num(Phone.campaign(), "mode");
    }

    @Test
    public void a_classAdvantageDealsHalfAgainAsMuch() throws Exception {
        // Han Xin at (3,4) sits between unit 3 at (2,4) and unit 4 at (4,4), each given 1000 force
        // so neither falls. He is placed again before the second attack to clear his acted flag.
        // The infantry must take plain*3/2 in integer division, so 41 against the archers means
        // 61.
        place(0, 3, 4);
        place(3, 2, 4);
        place(4, 4, 4);
        Phone.unit(3)[4] = 1000;
        Phone.unit(4)[4] = 1000;
        int plain = damage(0, 4);
        place(0, 3, 4);
        int advantage = damage(0, 3);
        assertTrue(plain > 0);
        assertEquals(plain * 3 / 2, advantage);
    }

    @Test
    public void b_mountainCostsCavalryThreeAndArchersOne() throws Exception {
        // Each of units 0 and 1 stands at (5,6), beside the mountain, with the other moved to
        // column 0. range is movement left per cell, row by row in 8 columns, so range at (5,6)
        // minus range at (6,6) is the step's cost; for example, 5 and 2 give 3. SOFT_RIGHT cancels
        // each selection.
        int[] cost = new int[2];
        for (int i = 0; i < 2; ++i) {
            place(i, 5, 6);
            Phone.unit(1 - i)[2] = 0;
            Phone.cursorTo(5, 6);
            Phone.key(Phone.SELECT);
            int[] range = (int[]) Phone.get(Phone.campaign(), "range");
            cost[i] = range[6 * 8 + 5] - range[6 * 8 + 6];
            Phone.key(Phone.SOFT_RIGHT);
        }
        assertEquals(3, cost[0]);
        assertEquals(1, cost[1]);
    }

    @Test
    public void c_noProvisionsNoMovingButRest() throws Exception {
        // Enemies are parked in the top row, out of the way. Provisions of 1 are gone after END
        // TURN. Only one cell is then reachable, yet DOWN still ends the action.
        place(0, 1, 7);
        place(3, 7, 0);
        place(4, 6, 0);
        Phone.unit(0)[9] = 1;
        Phone.key(Phone.SOFT_LEFT);
        Phone.key(Phone.SELECT);
        Phone.waitFor(() -> mode() == 0, 5000);
        assertEquals(0, Phone.unit(0)[9]);
        Phone.cursorTo(Phone.unit(0)[2], Phone.unit(0)[3]);
        Phone.key(Phone.SELECT);
        int reachable = 0;
        for (int left : (int[]) Phone.get(Phone.campaign(), "range")) {
            reachable += left >= 0 ? 1 : 0;
        }
        assertEquals(1, reachable);
        Phone.key(Phone.SELECT);
        Phone.key(Phone.DOWN);
        assertEquals(1, Phone.unit(0)[10]);
    }

    @Test
    public void d_granaryRefillsUntilExhausted() throws Exception {
        // The granary at (3,3) holds 10. Moving onto it from (3,4) with 3 provisions fills the
        // unit to 10 and leaves 3 in stock. Standing there again with 2 takes those last 3, for 5.
        // The emptied cell's second tile byte becomes 63 and its terrain stops being 2.
        place(3, 7, 0);
        place(4, 6, 0);
        place(0, 3, 4);
        ((int[]) Phone.get(Phone.campaign(), "granaryStock"))[0] = 10;
        Phone.unit(0)[9] = 3;
        Phone.cursorTo(3, 4);
        Phone.key(Phone.SELECT);
        Phone.cursorTo(3, 3);
        Phone.key(Phone.SELECT);
        Phone.key(Phone.DOWN);
        assertEquals(10, Phone.unit(0)[9]);
        assertEquals(3, ((int[]) Phone.get(Phone.campaign(), "granaryStock"))[0]);
        place(0, 3, 3);
        Phone.unit(0)[9] = 2;
        operate(0, Phone.DOWN);
        assertEquals(5, Phone.unit(0)[9]);
        assertEquals(0, ((int[]) Phone.get(Phone.campaign(), "granaryStock"))[0]);
        assertEquals(63, ((byte[]) Phone.get(Phone.get(Phone.campaign(), "map"), "tiles"))[(3 * 8 + 3) * 2 + 1]);
        assertNotEquals(2, ((byte[]) Phone.get(Phone.campaign(), "terrain"))[3 * 8 + 3]);
        // A granary drawn on no surface tile (63): once emptied, its cell is type 0.
        byte[] tiles = (byte[]) Phone.get(Phone.get(Phone.campaign(), "map"), "tiles");
        byte[] terrain = (byte[]) Phone.get(Phone.campaign(), "terrain");
        // The surface tile and terrain are kept so the cell can be restored for later tests.
        byte surface = tiles[(3 * 8 + 3) * 2], ground = terrain[3 * 8 + 3];
        // With tile bytes 63 and 20 and a stock of 1, one more refill gives 6 and sets the terrain
        // to 0.
        tiles[(3 * 8 + 3) * 2] = 63;
        tiles[(3 * 8 + 3) * 2 + 1] = 20;
        ((int[]) Phone.get(Phone.campaign(), "granaryStock"))[0] = 1;
        place(0, 3, 3);
        operate(0, Phone.DOWN);
        assertEquals(6, Phone.unit(0)[9]);
        assertEquals(0, terrain[3 * 8 + 3]);
        tiles[(3 * 8 + 3) * 2] = surface;
        terrain[3 * 8 + 3] = ground;
    }

    @Test
    public void e_duelBelowItsCostIsRefused() throws Exception {
        // With 70 physical force already spent, the duel is refused in mode 7. SOFT_RIGHT goes
        // back to mode 2 with the vanguard still at (3,5), and DOWN ends the action.
        place(0, 3, 4);
        place(3, 3, 5);
        Phone.unit(0)[8] = 70;
        operate(0, Phone.LEFT);
        assertEquals(7, mode());
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(2, mode());
        assertEquals(3, Phone.unit(3)[2]);
        Phone.key(Phone.DOWN);
    }

    @Test
    public void f_duelLoserLeavesTheField() throws Exception {
        // officerStats is read from the class, so setting Han Xin's first two entries to 100
        // changes shared static data. The 300-force vanguard must lose all its force. The duel
        // costs Han Xin 20 physical force, raises his morale by 10 and lowers unit 4's by 10.
        place(0, 3, 4);
        place(3, 3, 5);
        Phone.unit(3)[4] = 300;
        Phone.unit(0)[8] = 0;
        int[] hanXin = ((int[][]) Phone.get(Phone.campaign().getClass(), "officerStats"))[0];
        hanXin[0] = 100;
        hanXin[1] = 100;
        int morale = Phone.unit(0)[5];
        int enemyMorale = Phone.unit(4)[5];
        operate(0, Phone.LEFT);
        Phone.cursorTo(3, 5);
        Phone.key(Phone.SELECT);
        assertEquals(0, Phone.unit(3)[4]);
        assertEquals(20, Phone.unit(0)[8]);
        assertEquals("DUEL WON", Phone.get(Phone.campaign(), "message"));
        assertEquals(morale + 10, Phone.unit(0)[5]);
        assertEquals(enemyMorale - 10, Phone.unit(4)[5]);
        Phone.key(Phone.SOFT_RIGHT);
    }

    @Test
    public void g_levelGainedIsKeptIntoTheNextCampaign() throws Exception {
        // One attack takes level 1 with 90 experience to level 2. Clearing side 1 then wins, and
        // in the next campaign unit 0 is still officer 0 at level 2.
        place(0, 3, 4);
        place(4, 4, 4);
        Phone.unit(4)[4] = 1000;
        Phone.unit(0)[6] = 1;
        Phone.unit(0)[7] = 90;
        attack(0, 4);
        assertEquals(2, Phone.unit(0)[6]);
        CampaignTest.clearSide(1);
        Phone.awaitScreen(4, 3000);
        Phone.awaitScreen(5, 8000);
        assertEquals(0, Phone.unit(0)[0]);
        assertEquals(2, Phone.unit(0)[6]);
    }

    @Test
    public void h_newGameStartsAtLevelOne() throws Exception {
        // Losing leads to the title, screen 2, and a new game starts unit 0 at level 1 again.
        CampaignTest.clearSide(0);
        Phone.awaitScreen(2, 8000);
        Phone.newGame();
        assertEquals(1, Phone.unit(0)[6]);
    }
}
