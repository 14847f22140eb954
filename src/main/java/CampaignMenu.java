/*
 * Runs one turn-based battle on a grid of 24-pixel cells, with each unit a row of an int table
 * addressed by the field constants and a sprite at the same index. The caller reads the outcome
 * through pollState, while mode decides what handleKey accepts and what paint overlays, and update
 * paces the enemy side and checks for the end. prepareBattle needs the map from loadCampaign and
 * the units set by startNewGame, startNextCampaign or loadSavedGame, and attacks and panels need
 * the static officer tables from loadCommonData. Officer level and experience carry from one
 * campaign to the next in per-officer arrays, and save and loadSavedGame keep them with the battle
 * in a record store, six records to a slot.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The campaign screen: one battle on a TileMap with AnimatedSprite units. GameCanvas builds it on
 * the loading screen and then drives it with handleKey, update, paint and pollState.
 */
public final class CampaignMenu {

    /**
     * Fields of a unit, units[i][field]. A unit whose FORCE is 0 has left the field. SPENT is the
     * officer's physical force points used; FACING is the sprite's row, 1 up, 2 down, 3 left, 4
     * right.
     */
    private static final int OFFICER = 0;
    private static final int CLASS = 1;
    private static final int X = 2;
    private static final int Y = 3;
    private static final int FORCE = 4;
    private static final int MORALE = 5;
    private static final int LEVEL = 6;
    private static final int EXP = 7;
    private static final int SPENT = 8;
    private static final int PROVISIONS = 9;
    private static final int ACTED = 10;
    private static final int TYPE = 11;
    private static final int ENEMY = 12;
    private static final int FACING = 13;
    /**
     * Width of a unit row, and also the number of shorts written per unit in a save, so each unit
     * takes 28 bytes there.
     */
    private static final int FIELDS = 14;
    /**
     * Modes: 0 free cursor (turn 0 is the prelude), 1 move range, 2 combat operations menu, 3
     * target of an attack or skill, 4 property panel, 5 battle menu, 6 save slots, 7 message, 8
     * enemy turn.
     */
    private static final int CURSOR = 0;
    private static final int RANGE = 1;
    private static final int ACTION = 2;
    private static final int TARGET = 3;
    private static final int PANEL = 4;
    private static final int MENU = 5;
    private static final int SAVE = 6;
    private static final int MESSAGE = 7;
    private static final int ENEMY_TURN = 8;
    /**
     * Each unit's morale at load; removeUnit then moves it in steps of MORALE_STEP, clamped to
     * 0..100.
     */
    private static final int START_MORALE = 60;
    private static final int MORALE_STEP = 10;
    /**
     * Provisions at load, and also the cap that a granary refills a unit up to.
     */
    private static final int START_PROVISIONS = 10;
    private static final int GRANARY_STOCK = 10;
    /**
     * Physical force points a duel costs; the skill is offered only while the officer's physical
     * force minus SPENT is at least this.
     */
    private static final int PK_COST = 20;
    /**
     * Physical force points that a rest gives back, with SPENT not going below 0.
     */
    private static final int REST_POINTS = 10;
    /**
     * Capacity of the units and sprites tables; unitCount counts the rows in use.
     */
    private static final int MAX_UNITS = 16;
    /**
     * Indexed by a unit's CLASS value for the property panel.
     */
    private static final String[] CLASS_NAMES = new String[]{"INFANTRY", "HALBERDIER", "ARCHERS", "SPEAR CAVALRY", "ARCHER CAVALRY", "GIANTS"};
    /**
     * The order matches the menuIndex branches in handleKey; paint appends ON or OFF to the last
     * entry.
     */
    private static final String[] MENU_ITEMS = new String[]{"END TURN", "SAVE", "LOAD", "HELP", "MUSIC "};
    /**
     * Bit k is set when the class has the advantage over class k (0 infantry, 1 halberdier, 2
     * archers, 3 spear cavalry, 4 archer cavalry, 5 giants).
     */
    private static final int[] ADVANTAGE = new int[]{4, 24, 26, 1, 2, 31};
    /**
     * Starting move budget per class for findRange: 3 for foot classes, 5 for both cavalry, 4 for
     * giants.
     */
    private static final int[] MOVE_POINTS = new int[]{3, 3, 3, 5, 5, 4};
    /**
     * Move cost per class and terrain type: 0 impassable, 2 granary, 3 forest, 4 mountain; the
     * other types cost 1 like plain.
     */
    private static final int[][] MOVE_COST = new int[][]{
            {99, 1, 1, 2, 2, 1, 1, 1},
            {99, 1, 1, 2, 2, 1, 1, 1},
            {99, 1, 1, 1, 1, 1, 1, 1},
            {99, 1, 1, 2, 3, 1, 1, 1},
            {99, 1, 1, 2, 3, 1, 1, 1},
            {99, 1, 1, 1, 1, 1, 1, 1}};
    /**
     * Static and shared by all instances, filled by loadCommonData and indexed by a unit's OFFICER
     * value.
     */
    private static String[] officerNames;
    /**
     * Per officer: military force, physical force and command.
     */
    private static int[][] officerStats;

    /**
     * Zero-based campaign index; the title shows it plus one, and checkEnd treats 13 as the last.
     */
    private int campaign;
    /**
     * Outcome code read through pollState: 0 while the battle runs, 1 won with a next campaign, 2
     * lost, 3 won the last campaign, 5 help opened, 6 load chosen, 19 for the one tick after help
     * closes.
     */
    private int state;
    private int mode;
    /**
     * Mode that PANEL or MESSAGE returns to when closed.
     */
    private int returnMode;
    /**
     * 0 during the prelude, and raised by one each time the player's side starts a turn.
     */
    private int turn;
    private boolean playerTurn;
    private TileMap map;
    /**
     * Terrain type 0..7 per cell, taken from bits 5 to 7 of the map's tile type, and used as the
     * column of MOVE_COST.
     */
    private byte[] terrain;
    private int[][] units = new int[MAX_UNITS][FIELDS];
    private AnimatedSprite[] sprites = new AnimatedSprite[MAX_UNITS];
    /**
     * Rows in use; fallen units stay in the table with FORCE 0, so every loop also checks FORCE.
     */
    private int unitCount;
    /**
     * Level and experience the officers bring into a campaign.
     */
    private int[] officerLevel = new int[64];
    private int[] officerExp = new int[64];
    /**
     * Cell index of each granary in map scan order, at most eight; granaryStock pairs with it by
     * the same index.
     */
    private int[] granaryCells = new int[8];
    private int[] granaryStock = new int[8];
    private int granaryCount;
    private int cursorX;
    private int cursorY;
    /**
     * Row of the player unit being moved or acting, valid from RANGE through TARGET.
     */
    private int selected;
    private int shownUnit;
    /**
     * Where the selected unit stood and faced before moving, so the back key in ACTION can undo
     * the move.
     */
    private int originX;
    private int originY;
    private int originFacing;
    /**
     * Move points left on arrival at each cell, -1 where the selected unit cannot go.
     */
    private int[] range;
    /**
     * Shared by MENU, where it runs 0..4, and SAVE, where it is the slot 0 or 1.
     */
    private int menuIndex;
    /**
     * Set when TARGET was entered for a duel instead of an attack.
     */
    private boolean skill;
    private String message;
    /**
     * Direction key seen on the previous call, or -1 after reset; it tells a held key from a new
     * press.
     */
    private int lastKey = -1;
    private int repeatTimer;
    /**
     * Counts update calls; enemy steps run on every tenth tick and the cursor blinks on a ten-tick
     * cycle.
     */
    private int ticks;
    /**
     * Next unit row to scan during the enemy turn; reset to 0 by startTurn.
     */
    private int enemyIndex;
    private Random random = new Random();

    public void setCampaign(int value) {
        this.campaign = value;
    }

    public int getCampaign() {
        return this.campaign;
    }

    /**
     * Replaces the map with the one for the current campaign; prepareBattle reads its tile types
     * afterwards.
     */
    public void loadCampaign() {
        this.map = new TileMap();
        this.map.loadMap(this.campaign);
    }

    /**
     * Sets unitCount to 0 and refills every granary to GRANARY_STOCK, so units must be loaded
     * again before prepareBattle; officer progression is kept.
     */
    public void reset() {
        this.state = 0;
        this.mode = CURSOR;
        this.turn = 0;
        this.playerTurn = true;
        this.unitCount = 0;
        this.lastKey = -1;
        for (int i = 0; i < this.granaryStock.length; ++i) {
            this.granaryStock[i] = GRANARY_STOCK;
        }
    }

    /**
     * Resets every officer to level 1 with no experience before loadUnits copies those values into
     * the units.
     */
    public void startNewGame() {
        for (int i = 0; i < this.officerLevel.length; ++i) {
            this.officerLevel[i] = 1;
            this.officerExp[i] = 0;
        }
        this.loadUnits();
    }

    /**
     * Keeps the progression that checkEnd stored for the survivors of the last battle.
     */
    public void startNextCampaign() {
        this.loadUnits();
    }

    /**
     * Reads the campaign's unit list from /c.dat: a count, then per unit its officer, side, sprite
     * type, class, cell, facing and force.
     */
    private void loadUnits() {
        try {
            // GameCanvas.readOffsetDelta is given the campaign index before the unit count is
            // read.
            DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/c.dat"));
            GameCanvas.readOffsetDelta(dataInputStream, this.campaign);
            this.unitCount = GameCanvas.readUByte(dataInputStream);
            for (int i = 0; i < this.unitCount; ++i) {
                int[] unit = this.units[i];
                unit[OFFICER] = GameCanvas.readUByte(dataInputStream);
                unit[ENEMY] = GameCanvas.readUByte(dataInputStream);
                unit[TYPE] = GameCanvas.readUByte(dataInputStream);
                unit[CLASS] = GameCanvas.readUByte(dataInputStream);
                unit[X] = GameCanvas.readUByte(dataInputStream);
                unit[Y] = GameCanvas.readUByte(dataInputStream);
                unit[FACING] = GameCanvas.readUByte(dataInputStream);
                // Force is the only two-byte field; the other fields are single unsigned bytes.
                unit[FORCE] = GameCanvas.readUShort(dataInputStream);
                unit[MORALE] = START_MORALE;
                // Level and experience come from the officer's carried progression, not from the
                // file.
                unit[LEVEL] = this.officerLevel[unit[OFFICER]];
                unit[EXP] = this.officerExp[unit[OFFICER]];
                unit[SPENT] = 0;
                unit[PROVISIONS] = START_PROVISIONS;
                unit[ACTED] = 0;
            }
            dataInputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Records of a slot: 1 the campaign, 2 and 3 the officers' levels and experience, 4 the units
     * (a count, 0 in the prelude, then every field as a short), 5 the granary stocks, 6 the turn.
     */
    public void loadSavedGame(int slot, boolean midBattle) {
        try {
            RecordStore store = RecordStore.openRecordStore("ki", false);
            // Record ids start at 1, so slot 0 uses ids 1..6 and slot 1 uses ids 7..12; the
            // campaign record is not read here.
            int first = slot * 6 + 1;
            byte[] levels = store.getRecord(first + 1);
            byte[] exps = store.getRecord(first + 2);
            for (int i = 0; i < this.officerLevel.length; ++i) {
                this.officerLevel[i] = levels[i];
                this.officerExp[i] = exps[i];
            }
            // Mid-battle, the units, granary stocks and turn come from the slot; otherwise only
            // the progression is restored and the campaign's starting units are read.
            if (midBattle) {
                DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(store.getRecord(first + 3)));
                this.unitCount = dataInputStream.readByte();
                for (int i = 0; i < this.unitCount; ++i) {
                    for (int field = 0; field < FIELDS; ++field) {
                        this.units[i][field] = dataInputStream.readShort();
                    }
                }
                byte[] stocks = store.getRecord(first + 4);
                for (int i = 0; i < this.granaryStock.length; ++i) {
                    this.granaryStock[i] = stocks[i];
                }
                byte[] record = store.getRecord(first + 5);
                // The turn is taken from the last byte of the sixth record.
                this.turn = record[record.length - 1];
            } else {
                this.loadUnits();
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Saving slot 2 (index 1) before slot 1 was ever written first writes slot 1 empty, so that
     * the store holds six or twelve records.
     */
    private void save(int slot) {
        try {
            RecordStore store = RecordStore.openRecordStore("ki", true);
            // Pads the store up to this slot's first record. For example, saving slot 1 into an
            // empty store adds ids 1..6, with id 1 holding -1 where a campaign number would be and
            // the rest holding 0; the loop below then adds 7..12.
            for (int id = store.getNumRecords() + 1; id <= slot * 6; ++id) {
                store.addRecord(new byte[]{(byte) (id % 6 == 1 ? -1 : 0)}, 0, 1);
            }
            // Entry i is written to record id slot * 6 + 1 + i, in the order described at
            // loadSavedGame.
            byte[][] records = new byte[][]{{(byte) this.campaign}, new byte[this.officerLevel.length], new byte[this.officerLevel.length], null, new byte[this.granaryStock.length], {(byte) this.turn}};
            for (int i = 0; i < this.officerLevel.length; ++i) {
                records[1][i] = (byte) this.officerLevel[i];
                records[2][i] = (byte) this.officerExp[i];
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(bytes);
            // A prelude save writes a count of 0 and no unit rows; otherwise the record takes 1 +
            // 28 * unitCount bytes, 281 for ten units.
            dataOutputStream.writeByte(this.turn == 0 ? 0 : this.unitCount);
            for (int i = 0; this.turn != 0 && i < this.unitCount; ++i) {
                for (int field = 0; field < FIELDS; ++field) {
                    dataOutputStream.writeShort(this.units[i][field]);
                }
            }
            records[3] = bytes.toByteArray();
            for (int i = 0; i < this.granaryStock.length; ++i) {
                records[4][i] = (byte) this.granaryStock[i];
            }
            for (int i = 0; i < 6; ++i) {
                int id = slot * 6 + 1 + i;
                // Existing ids are overwritten; ids past the end are appended, relying on the
                // store handing out ids in order.
                if (id <= store.getNumRecords()) {
                    store.setRecord(id, records[i], 0, records[i].length);
                } else {
                    store.addRecord(records[i], 0, records[i].length);
                }
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the terrain, empties the granaries whose stock is gone, makes the units' sprites and
     * puts the cursor and camera on the first own unit.
     */
    public void prepareBattle() {
        byte[] types = this.map.getTileTypes();
        this.terrain = new byte[types.length];
        this.granaryCount = 0;
        for (int i = 0; i < types.length; ++i) {
            // Example: a tile type of 69 shifted right by 5 gives 2, a granary.
            this.terrain[i] = (byte) (types[i] >> 5 & 7);
            // Granaries past the eighth get no slot, so they hold no stock and never refill
            // anyone.
            if (this.terrain[i] == 2 && this.granaryCount < this.granaryCells.length) {
                this.granaryCells[this.granaryCount] = i;
                // The map is freshly loaded, so a granary whose stock ran out earlier, for
                // instance in a loaded save, has its tile emptied again here.
                if (this.granaryStock[this.granaryCount++] == 0) {
                    this.emptyGranary(i);
                }
            }
        }
        // Runs backwards so the cursor ends on the lowest-index own unit still on the field.
        for (int i = this.unitCount - 1; i >= 0; --i) {
            int[] unit = this.units[i];
            this.sprites[i] = new AnimatedSprite(0, unit[TYPE], unit[FACING], unit[ENEMY] != 0);
            if (unit[ENEMY] == 0 && unit[FORCE] > 0) {
                this.cursorX = unit[X];
                this.cursorY = unit[Y];
            }
        }
        // Centres the camera on the middle of the cursor's 24-pixel cell.
        this.map.setCamera(this.cursorX * 24 + 12, this.cursorY * 24 + 12);
    }

    /**
     * Reads /d.dat: a count, then per officer the name, military force, physical force and
     * command.
     */
    public static void loadCommonData() {
        try {
            // The class of a String only supplies a resource loader in this static context.
            DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream("/d.dat"));
            int count = GameCanvas.readUByte(dataInputStream);
            officerNames = new String[count];
            officerStats = new int[count][3];
            for (int i = 0; i < count; ++i) {
                officerNames[i] = dataInputStream.readUTF();
                for (int k = 0; k < 3; ++k) {
                    officerStats[i][k] = GameCanvas.readUByte(dataInputStream);
                }
            }
            dataInputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void loadCommonImages() {
        AnimatedSprite.loadFrames();
    }

    public int pollState() {
        return this.state;
    }

    /**
     * 19, set when help closes, brings back the images that help released.
     */
    public void setState(int value) {
        // The map and sprite images released when help opened are loaded again before the state
        // changes.
        if (value == 19) {
            this.map.loadImages();
            AnimatedSprite.fillFrames();
        }
        this.state = value;
    }

    public void update() {
        ++this.ticks;
        // 19 lasts for one tick and then turns back into the running state.
        if (this.state == 19) {
            this.state = 0;
        }
        for (int i = 0; i < this.unitCount; ++i) {
            // A unit that has acted shows state 3 whenever its sprite falls back to state 0.
            this.sprites[i].restartIfFinished();
            if (this.sprites[i].getState() == 0 && this.units[i][ACTED] != 0) {
                this.sprites[i].setState(3);
            }
        }
        // The map scrolls while the cursor is within a cell of the view's edge.
        int x = this.cursorX * 24 - this.map.getCameraX();
        int y = this.cursorY * 24 - this.map.getCameraY();
        // The view is 128 by 150 pixels. A cursor in the top cell gives 1, up; a cursor whose cell
        // starts below 102 gives 2, down; left and right work the same way against 24 and 80.
        int vertical = y < 24 ? 1 : (y > 150 - 48 ? 2 : 0);
        int horizontal = x < 24 ? 3 : (x > 128 - 48 ? 4 : 0);
        // Both edges at once give a diagonal from 5 to 8: up-left 5, up-right 6, down-left 7,
        // down-right 8.
        int direction = vertical == 0 ? horizontal : (horizontal == 0 ? vertical : (vertical == 1 ? 5 : 7) + horizontal - 3);
        this.map.setScrollDirection(direction);
        if (direction != 0) {
            this.map.setScrollSpeed(6);
            this.map.scroll();
        }
        if (this.mode == ENEMY_TURN && this.ticks % 10 == 0) {
            this.enemyStep();
        }
        if (this.mode == CURSOR || this.mode == ENEMY_TURN) {
            this.checkEnd();
        }
        // The player's turn ends by itself once no own unit on the field is left to act, except in
        // the prelude.
        if (this.state == 0 && this.mode == CURSOR && this.playerTurn && this.turn > 0 && this.countUnits(0, true) == 0) {
            this.startTurn(false);
        }
    }

    /**
     * No enemies left wins (state 3 after the last campaign, else 1 with the next campaign set);
     * no own units left loses (2). The survivors' officers keep their level and experience.
     */
    private void checkEnd() {
        // Enemies are counted first, so a battle that leaves both sides empty counts as won.
        if (this.countUnits(1, false) == 0) {
            for (int i = 0; i < this.unitCount; ++i) {
                if (this.units[i][ENEMY] == 0 && this.units[i][FORCE] > 0) {
                    this.officerLevel[this.units[i][OFFICER]] = this.units[i][LEVEL];
                    this.officerExp[this.units[i][OFFICER]] = this.units[i][EXP];
                }
            }
            if (this.campaign == 13) {
                this.leave(3);
            } else {
                ++this.campaign;
                this.leave(1);
            }
        } else if (this.countUnits(0, false) == 0) {
            this.leave(2);
        }
    }

    private void leave(int value) {
        // After this the map is null, and paint only clears the screen.
        this.map.unload();
        this.map = null;
        AnimatedSprite.releaseFrames();
        this.state = value;
    }

    /**
     * With onlyReady set, units that have acted this turn are left out of the count.
     */
    private int countUnits(int enemy, boolean onlyReady) {
        int count = 0;
        for (int i = 0; i < this.unitCount; ++i) {
            if (this.units[i][ENEMY] == enemy && this.units[i][FORCE] > 0 && (!onlyReady || this.units[i][ACTED] == 0)) {
                ++count;
            }
        }
        return count;
    }

    /**
     * The side's units each spend one provision and may act again. The player's side starts the
     * next turn.
     */
    private void startTurn(boolean player) {
        if (player) {
            ++this.turn;
        }
        this.playerTurn = player;
        for (int i = 0; i < this.unitCount; ++i) {
            if (this.units[i][ENEMY] == (player ? 0 : 1) && this.units[i][FORCE] > 0) {
                // Provisions stop at 0; findRange gives a unit with no provisions 0 move points.
                this.units[i][PROVISIONS] = Math.max(0, this.units[i][PROVISIONS] - 1);
                this.units[i][ACTED] = 0;
                // Resetting the sprite to state 0 clears the acted look that update applies.
                this.sprites[i].setState(0);
            }
        }
        this.mode = player ? CURSOR : ENEMY_TURN;
        this.enemyIndex = 0;
    }

    /**
     * One enemy a step: it attacks an adjacent unit, else moves to the cell of its range nearest
     * to one of the player's units and attacks if it then can.
     */
    private void enemyStep() {
        // Skips player units and fallen enemies.
        while (this.enemyIndex < this.unitCount && (this.units[this.enemyIndex][ENEMY] == 0 || this.units[this.enemyIndex][FORCE] == 0)) {
            ++this.enemyIndex;
        }
        // Once every row has been scanned, the player's next turn begins.
        if (this.enemyIndex == this.unitCount) {
            this.startTurn(true);
            return;
        }
        int enemy = this.enemyIndex++;
        int[] unit = this.units[enemy];
        if (this.adjacentFoe(enemy) < 0) {
            this.findRange(enemy);
            // If no better cell turns up, the enemy stays where it is.
            int best = unit[Y] * this.map.getMapWidth() + unit[X];
            int bestDistance = 999;
            for (int cell = 0; cell < this.range.length; ++cell) {
                int x = cell % this.map.getMapWidth();
                int y = cell / this.map.getMapWidth();
                // Unreachable cells and cells held by another unit are skipped, but the enemy's
                // own cell may be chosen.
                if (this.range[cell] < 0 || this.unitAt(x, y) >= 0 && this.unitAt(x, y) != enemy) continue;
                // A cell's score is its grid distance to the nearest player unit on the field; the
                // comparison is strict, so ties keep the earlier cell in scan order.
                for (int i = 0; i < this.unitCount; ++i) {
                    int distance = Math.abs(this.units[i][X] - x) + Math.abs(this.units[i][Y] - y);
                    if (this.units[i][ENEMY] == 0 && this.units[i][FORCE] > 0 && distance < bestDistance) {
                        bestDistance = distance;
                        best = cell;
                    }
                }
            }
            this.moveUnit(enemy, best % this.map.getMapWidth(), best / this.map.getMapWidth());
        }
        // Checked again after moving, so an enemy that has just come alongside a foe strikes in
        // the same step.
        int foe = this.adjacentFoe(enemy);
        if (foe >= 0) {
            this.attack(enemy, foe);
        }
        // Enemies also refill from a granary they end on.
        this.endAction(enemy);
        this.cursorX = unit[X];
        this.cursorY = unit[Y];
        // The camera and cursor follow the enemy that just acted.
        this.map.setCamera(unit[X] * 24 + 12, unit[Y] * 24 + 12);
    }

    /**
     * Only units on the field count, so a fallen unit's cell is free.
     */
    private int unitAt(int x, int y) {
        for (int i = 0; i < this.unitCount; ++i) {
            if (this.units[i][FORCE] > 0 && this.units[i][X] == x && this.units[i][Y] == y) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Only the four orthogonal neighbours count; diagonal cells do not.
     */
    private boolean adjacent(int a, int b) {
        return Math.abs(this.units[a][X] - this.units[b][X]) + Math.abs(this.units[a][Y] - this.units[b][Y]) == 1;
    }

    /**
     * Returns the lowest-index opposing unit on the field next to the given one, or -1 if there is
     * none.
     */
    private int adjacentFoe(int unit) {
        for (int i = 0; i < this.unitCount; ++i) {
            if (this.units[i][FORCE] > 0 && this.units[i][ENEMY] != this.units[unit][ENEMY] && this.adjacent(unit, i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Spreads the unit's move points over the map: each step pays its cell's cost, and no step
     * enters a cell held by another unit. A unit without provisions stays where it is.
     */
    private void findRange(int unit) {
        int width = this.map.getMapWidth();
        this.range = new int[this.terrain.length];
        for (int i = 0; i < this.range.length; ++i) {
            this.range[i] = -1;
        }
        // The start cell gets the class budget, or 0 with no provisions, so the unit can only stay
        // in place.
        this.range[this.units[unit][Y] * width + this.units[unit][X]] = this.units[unit][PROVISIONS] > 0 ? MOVE_POINTS[this.units[unit][CLASS]] : 0;
        // Relaxes the whole map repeatedly until a pass changes nothing, so a cheaper path found
        // later still raises a cell's value.
        for (boolean changed = true; changed; ) {
            changed = false;
            for (int cell = 0; cell < this.range.length; ++cell) {
                // Cells with no points left, or out of reach, spread nothing further.
                if (this.range[cell] <= 0) continue;
                for (int k = 0; k < 4; ++k) {
                    int x = cell % width + (k == 2 ? -1 : (k == 3 ? 1 : 0));
                    int y = cell / width + (k == 0 ? -1 : (k == 1 ? 1 : 0));
                    // Every occupied cell blocks, whether friend or foe.
                    if (x < 0 || y < 0 || x >= width || y >= this.map.getMapHeight() || this.unitAt(x, y) >= 0) continue;
                    // Example: infantry with 3 points entering forest (cost 2) keeps 1, then a
                    // plain cell leaves 0, which is still reachable. Impassable terrain costs 99
                    // and goes negative, and negative values never beat the -1 start.
                    int left = this.range[cell] - MOVE_COST[this.units[unit][CLASS]][this.terrain[y * width + x]];
                    if (left > this.range[y * width + x]) {
                        this.range[y * width + x] = left;
                        changed = true;
                    }
                }
            }
        }
    }

    private void moveUnit(int unit, int x, int y) {
        // Facing changes only on an actual move, so staying put keeps the old direction.
        if (x != this.units[unit][X] || y != this.units[unit][Y]) {
            this.face(unit, CampaignMenu.facing(x - this.units[unit][X], y - this.units[unit][Y]));
        }
        this.units[unit][X] = x;
        this.units[unit][Y] = y;
    }

    /**
     * The larger axis wins, with ties going to the horizontal; for example dx 2, dy -2 gives 4,
     * facing right.
     */
    private static int facing(int dx, int dy) {
        return Math.abs(dx) >= Math.abs(dy) ? (dx < 0 ? 3 : 4) : (dy < 0 ? 1 : 2);
    }

    private void face(int unit, int facing) {
        this.units[unit][FACING] = facing;
        this.sprites[unit].setFacing(facing);
    }

    /**
     * damage = force * (command + morale + 10 * level) / 600, times 3/2 with the class advantage,
     * at least 1. The attacker gains half the damage as experience.
     */
    private void attack(int attacker, int defender) {
        int[] unit = this.units[attacker];
        // Example: force 100, command 70, morale 60 and level 2 give 100 * 150 / 600 = 25.
        int damage = unit[FORCE] * (officerStats[unit[OFFICER]][2] + unit[MORALE] + 10 * unit[LEVEL]) / 600;
        // The mask is tested at the defender's class bit. For example, 24 holds bits 3 and 4, so
        // halberdiers beat both cavalry; 31 gives giants the edge over every class but their own.
        // The example above then becomes 25 * 3 / 2 = 37.
        if ((ADVANTAGE[unit[CLASS]] & 1 << this.units[defender][CLASS]) != 0) {
            damage = damage * 3 / 2;
        }
        // Capped at the defender's force, so force ends at 0 at worst and never below.
        damage = Math.max(1, Math.min(damage, this.units[defender][FORCE]));
        this.units[defender][FORCE] -= damage;
        // Every 100 experience points give a level.
        unit[EXP] += damage / 2;
        unit[LEVEL] += unit[EXP] / 100;
        unit[EXP] %= 100;
        this.face(attacker, CampaignMenu.facing(this.units[defender][X] - unit[X], this.units[defender][Y] - unit[Y]));
        this.sprites[attacker].setState(2);
        this.sprites[defender].setState(7);
        // A defender brought to 0 leaves the field and shifts both sides' morale.
        if (this.units[defender][FORCE] == 0) {
            this.removeUnit(defender);
        }
    }

    /**
     * The unit leaves the field; its side loses MORALE_STEP morale and the other side gains it.
     */
    private void removeUnit(int unit) {
        this.units[unit][FORCE] = 0;
        for (int i = 0; i < this.unitCount; ++i) {
            // Every row is adjusted, fallen units and the removed unit included.
            int step = this.units[i][ENEMY] == this.units[unit][ENEMY] ? -MORALE_STEP : MORALE_STEP;
            this.units[i][MORALE] = Math.max(0, Math.min(100, this.units[i][MORALE] + step));
        }
    }

    /**
     * The PK duel, challenger first. Each round the striker hits when a roll of 100 falls below
     * its physical force, and the hit wounds when another falls below its military force; the
     * wounded officer's unit leaves the field.
     */
    private void duel(int challenger, int opponent) {
        // The cost is charged before the outcome is known.
        this.units[challenger][SPENT] += PK_COST;
        int striker = challenger;
        int other = opponent;
        // The loop keeps running while the striker misses and then swaps roles, so at the exit the
        // striker has wounded other. For example, physical 80 and military 90 win a round 0.8 *
        // 0.9 = 72 percent of the time.
        while (this.random.nextInt(100) >= officerStats[this.units[striker][OFFICER]][1] || this.random.nextInt(100) >= officerStats[this.units[striker][OFFICER]][0]) {
            other = striker;
            striker = striker == challenger ? opponent : challenger;
        }
        this.removeUnit(other);
        this.showMessage(other == opponent ? "DUEL WON" : "DUEL LOST", CURSOR);
    }

    /**
     * Ends the unit's action. A unit standing on a granary refills its provisions from the stock;
     * an emptied granary becomes plain ground.
     */
    private void endAction(int unit) {
        // Marks the unit as done for this turn; countUnits with onlyReady then leaves it out.
        this.units[unit][ACTED] = 1;
        int cell = this.units[unit][Y] * this.map.getMapWidth() + this.units[unit][X];
        for (int i = 0; i < this.granaryCount; ++i) {
            if (this.granaryCells[i] == cell && this.granaryStock[i] > 0) {
                // Example: provisions 7 and a stock of 10 take 3, which leaves a stock of 7.
                int amount = Math.min(this.granaryStock[i], START_PROVISIONS - this.units[unit][PROVISIONS]);
                this.units[unit][PROVISIONS] += amount;
                this.granaryStock[i] -= amount;
                if (this.granaryStock[i] == 0) {
                    this.emptyGranary(cell);
                }
            }
        }
    }

    private void emptyGranary(int cell) {
        int x = cell % this.map.getMapWidth();
        int y = cell / this.map.getMapWidth();
        // The terrain byte is read back from the changed tile, so later move costs follow the new
        // ground.
        this.map.setTileByte(x, y, (byte) 63, 1);
        this.terrain[cell] = (byte) (this.map.getTypeAt(x, y) >> 5 & 7);
    }

    private void showMessage(String text, int next) {
        this.message = text;
        this.returnMode = next;
        this.mode = MESSAGE;
    }

    private void showPanel(int unit) {
        // An index of -1, meaning no unit under the cursor, opens nothing; the mode that opened
        // the panel is the one it returns to.
        if (unit >= 0) {
            this.shownUnit = unit;
            this.returnMode = this.mode;
            this.mode = PANEL;
        }
    }

    private void putCursor(int unit) {
        this.cursorX = this.units[unit][X];
        this.cursorY = this.units[unit][Y];
    }

    /**
     * Keys: 0 up, 1 down, 2 left, 3 right, 4 left soft key, 5 right soft key (back), 6 key 0, 7
     * select. A direction that moves the cursor stays pending while held; every other key is
     * consumed.
     */
    public int handleKey(int key) {
        if (this.state != 0) {
            return -1;
        }
        // Read before any move, so each branch sees the unit under the cursor when the key came
        // in.
        int under = this.unitAt(this.cursorX, this.cursorY);
        // Direction keys in the other modes fall through to the switch, where they pick menu items
        // or actions.
        if (key >= 0 && key <= 3 && (this.mode == CURSOR || this.mode == RANGE || this.mode == TARGET)) {
            // A new press moves at once, a held key again after 8 ticks and then every 2, so a
            // tap, pending for two ticks after its release, moves one cell.
            if (key != this.lastKey || --this.repeatTimer == 0) {
                this.repeatTimer = key != this.lastKey ? 8 : 2;
                this.cursorX = Math.max(0, Math.min(this.map.getMapWidth() - 1, this.cursorX + (key == 2 ? -1 : (key == 3 ? 1 : 0))));
                this.cursorY = Math.max(0, Math.min(this.map.getMapHeight() - 1, this.cursorY + (key == 0 ? -1 : (key == 1 ? 1 : 0))));
            }
            this.lastKey = key;
            // Returning the key keeps it pending, as the comment on this method describes.
            return key;
        }
        // Updated here as well, so a direction pressed after any other key counts as a new press.
        this.lastKey = key;
        switch (this.mode) {
            case CURSOR: {
                // In the prelude, select starts turn 1 and nothing else.
                if (key == 7 && this.turn == 0) {
                    this.startTurn(true);
                } else if (key == 7 && under >= 0 && this.units[under][ENEMY] == 0 && this.units[under][ACTED] == 0) {
                    this.selected = under;
                    this.originX = this.cursorX;
                    this.originY = this.cursorY;
                    this.originFacing = this.units[under][FACING];
                    this.findRange(under);
                    this.mode = RANGE;
                } else if (key == 4) {
                    this.menuIndex = 0;
                    this.mode = MENU;
                } else if (key == 6) {
                    this.showPanel(under);
                }
                break;
            }
            case RANGE: {
                // The target must be reachable and empty, or the unit's own cell so it can act
                // without moving.
                if (key == 7 && this.range[this.cursorY * this.map.getMapWidth() + this.cursorX] >= 0 && (under < 0 || under == this.selected)) {
                    this.moveUnit(this.selected, this.cursorX, this.cursorY);
                    this.mode = ACTION;
                } else if (key == 5) {
                    this.putCursor(this.selected);
                    this.mode = CURSOR;
                } else if (key == 6) {
                    this.showPanel(under);
                }
                break;
            }
            case ACTION: {
                int[] unit = this.units[this.selected];
                // The keys follow the panel layout: up for attack, left for skill, right for
                // property, down for rest. Left opens targeting only with enough physical force
                // left.
                if (key == 0 || key == 2 && officerStats[unit[OFFICER]][1] - unit[SPENT] >= PK_COST) {
                    this.skill = key == 2;
                    this.mode = TARGET;
                } else if (key == 2) {
                    this.showMessage("NOT ENOUGH $PHYSICAL FORCE", ACTION);
                } else if (key == 3) {
                    this.showPanel(this.selected);
                } else if (key == 1) {
                    // Resting restores REST_POINTS of physical force and uses up the action.
                    unit[SPENT] = Math.max(0, unit[SPENT] - REST_POINTS);
                    this.endAction(this.selected);
                    this.mode = CURSOR;
                } else if (key == 5) {
                    // Back restores the unit's start cell and facing and returns to the range.
                    this.moveUnit(this.selected, this.originX, this.originY);
                    this.face(this.selected, this.originFacing);
                    this.putCursor(this.selected);
                    this.mode = RANGE;
                }
                break;
            }
            case TARGET: {
                if (key == 7 && under >= 0 && this.units[under][ENEMY] != 0 && this.adjacent(this.selected, under)) {
                    // Set before acting, so the message that a duel shows replaces it and then
                    // returns to CURSOR.
                    this.mode = CURSOR;
                    if (this.skill) {
                        this.duel(this.selected, under);
                    } else {
                        this.attack(this.selected, under);
                    }
                    // A challenger who lost the duel has left and takes nothing from a granary.
                    if (this.units[this.selected][FORCE] > 0) {
                        this.endAction(this.selected);
                    }
                    // After a lost duel the cursor stays on the challenger's last cell.
                    this.putCursor(this.selected);
                } else if (key == 5) {
                    // Back keeps the move already made and offers the actions again.
                    this.putCursor(this.selected);
                    this.mode = ACTION;
                } else if (key == 6) {
                    this.showPanel(under);
                }
                break;
            }
            case PANEL:
            case MESSAGE: {
                // Only keys 4 to 7 close; direction keys are ignored.
                if (key >= 4 && key <= 7) {
                    this.mode = this.returnMode;
                }
                break;
            }
            case MENU: {
                if (key == 0 || key == 1) {
                    // Adding 4 mod 5 steps back one, so moving up from 0 wraps to 4.
                    this.menuIndex = (this.menuIndex + (key == 0 ? 4 : 1)) % 5;
                } else if (key == 5) {
                    this.mode = CURSOR;
                } else if (key == 7 || key == 4) {
                    this.mode = CURSOR;
                    if (this.menuIndex == 0) {
                        this.startTurn(false);
                    } else if (this.menuIndex == 1) {
                        this.menuIndex = 0;
                        this.mode = SAVE;
                    } else if (this.menuIndex == 2) {
                        // Load leaves the battle with state 6 and releases its map and frames.
                        this.leave(6);
                    } else if (this.menuIndex == 3) {
                        // Help releases the battle's images; setState(19) loads them again.
                        this.map.releaseImages();
                        // Releases frames 0 through 19.
                        for (int i = 0; i < 20; ++i) {
                            AnimatedSprite.releaseFrame(i);
                        }
                        this.state = 5;
                    } else {
                        // Toggling sound keeps the menu open.
                        GameCanvas.toggleSound();
                        this.mode = MENU;
                    }
                }
                break;
            }
            case SAVE: {
                if (key == 0 || key == 1) {
                    // With two slots, xor 1 flips between them.
                    this.menuIndex ^= 1;
                } else if (key == 5) {
                    // Back returns to the menu with SAVE highlighted.
                    this.menuIndex = 1;
                    this.mode = MENU;
                } else if (key == 7 || key == 4) {
                    this.save(this.menuIndex);
                    this.showMessage("PROGRESS SAVED", CURSOR);
                }
                break;
            }
        }
        return -1;
    }

    public void paint(Graphics graphics) {
        // Everything draws inside the 128 by 150 view, starting from black.
        graphics.setClip(0, 0, 128, 150);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 150);
        if (this.map == null) {
            return;
        }
        this.map.paint(graphics);
        int left = this.map.getCameraX();
        int top = this.map.getCameraY();
        int width = this.map.getMapWidth();
        // The reachable cells are marked only while a destination is being chosen.
        for (int cell = 0; this.mode == RANGE && cell < this.range.length; ++cell) {
            if (this.range[cell] >= 0) {
                this.map.drawPreview(graphics, cell % width * 24 - left, cell / width * 24 - top);
            }
        }
        for (int i = 0; i < this.unitCount; ++i) {
            if (this.units[i][FORCE] > 0) {
                // A cell's pixel position is its index times 24 minus the camera offset.
                this.sprites[i].paint(graphics, this.units[i][X] * 24 - left, this.units[i][Y] * 24 - top, this.playerTurn);
            }
        }
        // Cells and units at the view's edge draw past it; the screen beyond 128x150 stays blank.
        graphics.setClip(0, 0, 999, 999);
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(128, 0, 999, 999);
        graphics.fillRect(0, 150, 999, 999);
        graphics.setClip(0, 0, 128, 150);
        if (this.mode == CURSOR || this.mode == RANGE || this.mode == TARGET) {
            // Blinks every five ticks between white and a mode colour, red while picking a target.
            graphics.setColor(this.ticks % 10 < 5 ? 0xFFFFFF : (this.mode == TARGET ? 0xFF0000 : 16699249));
            // Two nested outlines make a two-pixel frame inside the cell.
            graphics.drawRect(this.cursorX * 24 - left, this.cursorY * 24 - top, 23, 23);
            graphics.drawRect(this.cursorX * 24 - left + 1, this.cursorY * 24 - top + 1, 21, 21);
        }
        // The bar moves to the bottom while the cursor is near the top.
        GameCanvas.drawTitleBarText(graphics, "Campaign " + (this.campaign + 1) + (this.turn == 0 ? " Prelude" : (this.playerTurn ? " Turn " : " Enemy ") + this.turn), this.cursorY * 24 - top < 48 ? 141 : 9);
        graphics.setClip(0, 0, 128, 150);
        if (this.mode == ACTION) {
            // The labels sit in the same positions as the keys that choose them.
            GameCanvas.drawPanel(graphics, 4, 70, 120, 78, false, 0);
            SpriteDrawer.drawText(graphics, 1, "Attack", 64, 88, 17);
            SpriteDrawer.drawText(graphics, 1, "Skill", 20, 102, 20);
            SpriteDrawer.drawText(graphics, 1, "Property", 108, 102, 24);
            SpriteDrawer.drawText(graphics, 1, "Rest", 64, 116, 17);
        } else if (this.mode == PANEL) {
            int[] unit = this.units[this.shownUnit];
            int[] stats = officerStats[unit[OFFICER]];
            // Physical shows the points left over the officer's maximum.
            String[] lines = new String[]{officerNames[unit[OFFICER]], CLASS_NAMES[unit[CLASS]], "Force " + unit[FORCE], "Command " + stats[2], "Morale " + unit[MORALE], "Level " + unit[LEVEL] + "  Exp " + unit[EXP], "Physical " + (stats[1] - unit[SPENT]) + "/" + stats[1], "Provisions " + unit[PROVISIONS]};
            GameCanvas.drawPanel(graphics, 4, 20, 120, 128, false, 0);
            for (int i = 0; i < lines.length; ++i) {
                SpriteDrawer.drawText(graphics, i == 0 ? 2 : (i == 1 ? 1 : 0), lines[i], 20, 36 + i * 12, 20);
            }
        } else if (this.mode == MENU || this.mode == SAVE) {
            int count = this.mode == MENU ? 5 : 2;
            GameCanvas.drawPanel(graphics, 14, 30, 100, 36 + count * 14, false, 0);
            for (int i = 0; i < count; ++i) {
                // Save slot 0 is labelled ONE and slot 1 TWO.
                String item = this.mode == SAVE ? "PROGRESS" + (i == 0 ? " ONE" : " TWO") : MENU_ITEMS[i] + (i == 4 ? (GameCanvas.isSoundOn() ? "ON" : "OFF") : "");
                SpriteDrawer.drawText(graphics, i == this.menuIndex ? 2 : 1, item, 64, 48 + i * 14, 17);
            }
        } else if (this.mode == MESSAGE) {
            GameCanvas.drawPanel(graphics, 4, 45, 120, 60, false, 0);
            SpriteDrawer.drawMarkupText(graphics, 1, this.message, 64, 63, 17);
        }
    }
}
