/*
 * Runs the game's front end on a MIDP canvas. A tick loop in run takes the latest key, advances
 * the current screen's timeline and repaints, with at least 50 ms per tick. The short screen field
 * decides what paint, handleInput and updateTimeline do, and setScreen switches it, resets
 * frameCounter and does per-screen setup. Timelines spread image and data loading across fixed
 * frame numbers, and CampaignMenu takes over once a campaign is running. Static helpers draw tiled
 * panels and image regions, recolour PNG palettes and rewrite their CRC, load resources, read
 * packed stream values and drive one looping MIDI player.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * paint and keyPressed are platform callbacks, while run is the tick loop that calls handleInput,
 * updateTimeline and repaint in that order. The two sides share pendingInput under this object's
 * lock.
 */
public final class GameCanvas extends Canvas implements Runnable {

    private static String resourceAnchor = "   ";
    /**
     * Screen ids: 0 splash, 1 sound prompt, 2 title menu, 3 help, 4 loading, 5 campaign, 6 closing
     * story, 7 credits, 8 music option, 9 story shown before a campaign, 10 save slots, 12 game
     * over; any other value paints nothing and drops input.
     */
    private short screen;
    /**
     * Written by setScreen before screen changes; the title setup reads it to decide whether to
     * swap in the title music.
     */
    private short previousScreen;
    /**
     * Shown only on the splash screen and set to null at splash frame 63 so the image can be
     * reclaimed.
     */
    private Image splashImage;
    private Image titleImage;
    /**
     * Title menu strip. It is nulled with titleImage at loading frame 11 and reloaded by
     * setScreen(2) when it is null.
     */
    private Image overlayImage;
    /**
     * Ticks left after a key release before run clears pendingInput; 0 means no countdown is
     * running.
     */
    private byte keyTimer;
    /**
     * Picture for the story and game-over screens. Setting it to null makes updateTimeline end
     * those screens on the next tick.
     */
    private Image sceneImage;
    /**
     * Shared sprite sheet for the panel and region helpers. It is loaded at splash frame 44,
     * before any screen that draws a panel.
     */
    private static Image tileImage;
    /**
     * Read by the loading timeline: 0 starts a new game, 1 loads the selected save slot, 2 starts
     * the next campaign.
     */
    private int menuMode;
    /**
     * Two slots of (campaign, turn) pairs, with campaign -1 meaning empty. It is created at splash
     * frame 11 and filled by loadSaveData.
     */
    private int[] campaignSlots;
    private static byte lastMode;

    /**
     * Each source colour is paired by index with the colour in PALETTE_DST that recolorPng writes
     * in its place.
     */
    private static final int[] PALETTE_SRC = new int[]{4182, 10095, 21658, 815793, 4041949, 10083839};
    private static final int[] PALETTE_DST = new int[]{5636096, 7274496, 10092544, 11602956, 14499133, 10083839};
    /**
     * Pairs of (x, y) points for the credits line, scaled by 3 when drawn. The last x, 28, gives
     * the line width 84.
     */
    private static final byte[] CURVE = new byte[]{7, 0, 8, 1, 9, 0, 11, 0, 12, -1, 13, 10, 14, -3, 15, 0, 17, 0, 19, 2, 21, 0, 28, 0};
    /**
     * Number of wrapped credit lines shown in each of the 8 credits phases; they sum to 13 and are
     * taken from textLines in order.
     */
    private static final byte[] PHASE_LENGTHS = new byte[]{1, 1, 3, 1, 3, 1, 2, 1};
    /**
     * Help layout: 0 is the help title, 1 and 2 are the basic-operation title and body, 3 is the
     * handbook title, 4 to 13 are topic title and body pairs, 14 is the credits, 15 and 16 are ON
     * and OFF.
     */
    private String[] texts = new String[]{"HELP", "BASIC OPERATION", "$Left Soft Key: &Menu / Confirm $Right Soft Key: &Cancel $Number Key 0: &Information &$^CURSOR OPERATION $*Upper Navigation Key / Number Key 2: &Up $Lower Navigation Key / Number Key 8: &Down $Left Navigation Key / Number Key 4: &Left $Right Navigation Key / Number Key 6: &Right $Center Key / Number Key 5: &Select / confirm &$^COMBAT OPERATIONS MENU $*Upper Navigation Key / Number Key 2: &Attack $Left Navigation Key / Number Key 4: &Skill $Right Navigation Key / Number Key 6: &Property $Lower Navigation Key / Number Key 8: &Rest ", "BATTLEFIELD $HANDBOOK", "BATTLE $EFFECTIVENESS", "$^SOLDIERS' EFFECTIVENESS $*Reflect the offensive and defensive ability of your army. &$#FORCE: $*The number of soldiers in the army. The higher the number, the stronger it is. &$#COMMAND: $*The military officer's ability to control the army. The higher the command ability, the stronger Battle effectiveness. &$#MORALE: $*Morale increases with the destruction of the enemy, however Morale will decrease when a retreat occurs or your army is defeated. &$#BATTLEFIELD EXPERIENCE: $*Battlefield experience for new soldiers is zero. Veteran soldiers experience is based on battle experience per battalion. &$^MILITARY OFFICER SKILL $*Each military officer has a certain amount of skill which limits the type of military force they can use. Each military officer has a set number of physical force points. Every time an officer uses physical force then points are required to start the battle. If the officer's physical force points falls below the minimum required to start a battle, the battle will not commence. ", "EXPERIENCE $UPGRADE", "$For every 100 experience points gained a unit will increase a level. ", "INTRODUCTION OF $MILITARY UNITS ", "$^INFANTRY: $*Has the advantage over Archers. &$^HALBERDIER: $*Has the advantage over cavalry units. &$^ARCHERS: $*Adapt at moving in mountain areas and forest lands, have the advantage over halberdier and cavalry. &$^SPEAR CAVALRY: $*Affected by mountain areas, has the advantage over infantry. &$^ARCHER CAVALRY: $*Affected by mountain areas, has the advantage over halberdier. &$^GIANTS: $*Have strong adaptability against a variety of enemy units and terrain. ", "PROVISIONS $AND GRANARIES ", "$^PROVISIONS: $*Dictates the amount of rounds an army can operate, when the provisions are exhausted the army will lose the ability to move for the rest of the campaign. There are two types of provisions Rolling provisions and Granary provisions. &$^GRANARIES: $*A storage facility for a large amount of provisions. This facility can be used to replenish an army. After the granary is exhausted, rolling provisions can be used. ", "PK", "$You can invite an opponent's military officer to a duel. The loser will have to leave the battlefield immediately. &$^MILITARY FORCE: $*Chance of inflicting damage to opponent. &$^PHYSICAL FORCE: $*Chance of probability of hit. ", "$#PLANNING: *bluejay $#CODER: *Tom Hart $#ART: *Ann Foster $#ART: *Ben Moss $#ART: *Clara Whitby $#MUSIC: *Dan Reed $#TESTING: *Eve Lang $#TESTING: *Finn Cole $#TESTING: *Gus Marlow $#PRODUCER: *Hal Brook $#NORTHWIND STUDIO PRESENTS $*www.northwindstudio.example ", "ON", "OFF"};
    /**
     * Index into texts of the help page being shown: 0 is the root, 1 basic operation, 3 the
     * handbook list, and 4, 6, 8, 10 and 12 the topics.
     */
    private int currentSection;
    /**
     * Entries 0 to 3 play before campaigns 0, 6, 11 and 13; entry 4 is shown on screen 6.
     */
    private String[] storyTexts = new String[]{"$A military wizard of his generation - Han Xin, joined Liu Bang after fleeing from Xiang Yu. Wanting more recognition he expected he could have great accomplishment, however, he couldn't achieve it. Han Xin left with much apathy and hatred but Xiao He - the most important officer of Liu Bang, discovered his betrayal and pursed him himself. This became the famous historical event:\"The moonlight chase of Han Xin\". &$Under the strong suggestion of the Xiao He, Liu Bang appointed Han Xin as commander-in-chief of his armed forces, in order to prepare for the war of central plains. The four years of Chu-Han contention was about to being. ", "$After got the message of the fall of Peng city to the enemy, Xiang Yu was so angry, he left Long Qie to settle the situation of Qi. Taking 3 million soldiers with him and met with Fan Zeng to attack Peng city, since Liu Bang had been turn his brain by victory he had no chance to defense, the situation turned against him immediately, the Han army fled. ", "$Under the suggestion of Zhang Liang, Liu Bang sent Sui He on a diplomatic mission to Jiujiang City, to meet Ying Bu and to oppose Xiang Yu, in order to shift his national strength. &$Sui He caught Ying Bu's animosity and was able to persuade him, the success turned the balance into Liu Bang's favor. ", "$Han Xin started the war in the east in Qi, the king of Qi asked for help from Xiang Yu, Long Qie took 20 million men to help Qi. The Han army could not continue against Long Qie for long since they are only 5 million men, the only way to win the war is to use a better strategy. Han Xin set a trap at Wei River, the rest of the military force of Long Qie was surrounded and trapped. ", "$Liu Bang was proclaimed emperor on February of 202 BC and called \"Han Gaozu\", the empire was called \"Han\" which the capital was set up in Luoyang. "};
    public static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Wrapped lines from SpriteDrawer.wrapText for the current help page, story or credits. Null
     * means there is nothing to scroll.
     */
    private byte[][] textLines;
    /**
     * Cleared by stopGame; run then leaves its loop and destroys the app.
     */
    private static boolean running = true;
    private boolean paused = false;
    /**
     * Shared by several screens: first visible line on help text pages, texts index of the first
     * visible topic in the handbook list, and slot 0 or 1 on the save screen.
     */
    private int selectedIndex;
    /**
     * Title entry 0 to 5 (5 is new game), help root choice 0 or 1, or handbook topic 0 to 4.
     */
    private int cursor = 5;
    /**
     * Lines per help page; 7 is exactly how many lines drawTextLines fits in the 92-pixel area at
     * a 13-pixel pitch.
     */
    private short pageSize;
    private static boolean soundOn;
    private CampaignMenu campaignMenu;
    /**
     * True while help was opened from a campaign, so that cancel returns to screen 5 and the
     * campaign's help request is cleared only once.
     */
    private boolean helpFromCampaign;
    /**
     * Ticks since the last setScreen; every timeline and animation is keyed to it.
     */
    private long frameCounter;
    /**
     * 0 until initCrcTable has filled crcTable, then 1.
     */
    private static int crcReady = 0;
    private static long[] crcTable;
    /**
     * Latest mapped key code, or -1 for none. It is written by keyPressed and consumed by
     * handleInput.
     */
    private int pendingInput = -1;
    /**
     * Single shared MIDI player; null when released, and startMusic creates it from musicPath.
     */
    public static Player music;
    public static String musicPath;

    public static byte getMode() {
        return lastMode;
    }


    /**
     * Draws lines from startLine downward at a pitch of 9 + lineGap while a whole 9-pixel line
     * still fits in height. The help pages pass height 92 and gap 4, giving offsets 0, 13, up to
     * 78 (78 + 9 < 92), so 7 lines show per page.
     */
    private static void drawTextLines(Graphics graphics, byte[][] lines, int x, int y, int height, int lineGap, int startLine, int textColor) {
        // the text style returned by each line carries over to the next one
        int offsetX = 0;
        for (int offsetY = 0; offsetY + 9 < height && startLine < lines.length; offsetY += 9 + lineGap) {
            offsetX = SpriteDrawer.drawEncodedLine(graphics, offsetX, lines[startLine++], x, y + offsetY, textColor);
        }
    }

    /**
     * Reads progress from record store "ki". Slot one takes the first byte of record 1 and the
     * last byte of record 6; slot two takes record 7 and record 12 the same way.
     */
    private void loadSaveData() {
        try {
            RecordStore store = RecordStore.openRecordStore("ki", true);
            int count = store.getNumRecords();
            // With 6 records only slot one exists. Any count other than 6 or 12 leaves both slots
            // as they were, normally -1 from the splash setup.
            if (count == 6) {
                this.campaignSlots[0] = store.getRecord(1)[0];
                byte[] record = store.getRecord(6);
                this.campaignSlots[1] = record[record.length - 1];
            } else if (count == 12) {
                this.campaignSlots[0] = store.getRecord(1)[0];
                byte[] record = store.getRecord(6);
                this.campaignSlots[1] = record[record.length - 1];
                this.campaignSlots[2] = store.getRecord(7)[0];
                record = store.getRecord(12);
                this.campaignSlots[3] = record[record.length - 1];
            }
            // The store is closed only when no exception is thrown before this line; on failure
            // the stack trace is printed and the slots keep their values.
            store.closeRecordStore();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws lines from y downward at a pitch of 9 + lineGap, stopping at the 150-pixel screen
     * bottom or the last line.
     */
    private static void drawTextBlock(Graphics graphics, byte[][] lines, int x, int y, int lineGap, int startLine, int textColor) {
        graphics.setColor(16777215);
        int offsetY = 0;
        // A negative y skips the lines fully above the top. With y = -30 and pitch 12, startLine
        // grows by 2 and y becomes -6, so the third line starts partly clipped.
        if (y < 0) {
            startLine -= y / (9 + lineGap);
            y %= 9 + lineGap;
        }
        while (y + offsetY < 150 && startLine < lines.length) {
            SpriteDrawer.drawEncodedLine(graphics, 0, lines[startLine++], x, y + offsetY, textColor);
            offsetY += lineGap + 9;
        }
    }

    /**
     * Draws the text in outlineColor shifted by one pixel left, right, up and down, then in
     * fillColor on top, which leaves a one-pixel outline around the glyphs.
     */
    public static void drawOutlinedText(Graphics graphics, String textValue, int x, int y, int fillColor, int outlineColor, int anchor) {
        graphics.setColor(outlineColor);
        for (int i = -1; i < 2; ++i) {
            graphics.drawString(textValue, x + i, y, anchor);
        }
        for (int i = -1; i < 2; ++i) {
            graphics.drawString(textValue, x, y + i, anchor);
        }
        graphics.setColor(fillColor);
        graphics.drawString(textValue, x, y, anchor);
    }

    /**
     * Only the splash image loads here. The rest is spread over the splash timeline so each tick
     * does a small piece of work.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        this.splashImage = loadImage(12);
        setScreen((short) 0);
    }

    /**
     * Each case draws one screen in the 128 by 150 area; most cases set their own clip because
     * helpers leave the clip at their last region.
     */
    public final void paint(Graphics graphics) {
        graphics.setFont(font);
        switch (this.screen) {
            case 0: {
                // The splash is drawn only for the first 55 frames; after that nothing is painted
                // until the switch to the sound prompt at frame 63.
                if (this.frameCounter < 55L) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 150);
                    graphics.drawImage(this.splashImage, 0, 11, 20);
                    break;
                }
                break;
            }
            case 1: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 150);
                SpriteDrawer.drawText(graphics, 1, "ENABLE SOUND?", 64, 75, 17);
                SpriteDrawer.drawText(graphics, 0, "YES", 4, 146, 36);
                SpriteDrawer.drawText(graphics, 0, "NO", 124, 146, 40);
                break;
            }
            case 2: {
                graphics.drawImage(this.titleImage, 0, 0, 20);
                // The overlay holds six 15-pixel menu rows. Shifting it up by (5 - cursor) * 15
                // puts row 5 - cursor in the strip at y 123: cursor 5 shows the top row and cursor
                // 0 the row 75 pixels down.
                graphics.setClip(0, 123, 128, 15);
                graphics.drawImage(this.overlayImage, 64, 123 - (5 - this.cursor) * 15, 17);
                break;
            }
            case 3: {
                this.paintMenu(graphics);
                break;
            }
            case 4: {
                graphics.setClip(0, 0, 128, 150);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 150);
                graphics.setColor(7585317);
                // The bar grows one pixel per tick inside an 80-wide frame; the loading timeline
                // leaves at frame 80, when the bar is full.
                graphics.fillRect(24, 141, (int) this.frameCounter + 1, 4);
                graphics.setColor(16777215);
                graphics.drawRect(24, 141, 80, 4);
                SpriteDrawer.drawText(graphics, 1, "HAN DYNASTY II", 64, 75, 17);
                break;
            }
            case 5: {
                this.campaignMenu.paint(graphics);
                break;
            }
            case 9:
            case 6: {
                graphics.setClip(0, 0, 128, 150);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 150);
                if (this.textLines != null) {
                    // The text starts at the bottom and rises one pixel every two ticks, with 12
                    // pixels per line. The offset wraps after lines * 12 + 150 steps, so the
                    // scroll restarts from the bottom.
                    GameCanvas.drawTextBlock(graphics, this.textLines, 8, 150 - (int) (this.frameCounter / 2L) % (this.textLines.length * 12 + 150), 3, 0, 20);
                }
                graphics.setColor(0);
                graphics.setClip(0, 0, 128, 150);
                // The top 86 pixels are blanked again and covered by the scene image, so the
                // scrolling text shows only in the lower band.
                graphics.fillRect(0, 0, 128, 86);
                if (this.sceneImage == null) break;
                graphics.drawImage(this.sceneImage, 0, 0, 20);
                break;
            }
            case 7: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 150);
                // width is 28 * 3 = 84 and delay is 84 / 5 + 75 = 91 ticks per phase. The 8 phases
                // loop every 728 ticks, and currentFrame is the tick within the current phase.
                int width = GameCanvas.CURVE[GameCanvas.CURVE.length - 2] * 3;
                int delay = width / 5 + 75;
                int currentFrame = (int) (this.frameCounter % (delay * PHASE_LENGTHS.length) % delay);
                // For the first 17 ticks of a phase the line is drawn; the clip widens by 5 pixels
                // a tick, from x = (128 - 84) / 2 = 22, to 80 pixels at tick 16.
                if (currentFrame <= width / 5) {
                    graphics.setColor(37119);
                    int left = (128 - width) / 2;
                    int prevY = 75;
                    int prevX = left;
                    graphics.setClip(left, 0, currentFrame * 5, 150);
                    int i = 0;
                    while (i < GameCanvas.CURVE.length / 2) {
                        int x = left + GameCanvas.CURVE[i * 2] * 3;
                        int y = 75 - GameCanvas.CURVE[i * 2 + 1] * 3;
                        graphics.drawLine(prevX, prevY, x, y);
                        graphics.drawLine(prevX, prevY + 1, x, y + 1);
                        // Points beyond the clip edge add nothing visible, so paint returns early
                        // once a segment reaches it.
                        if (x >= left + currentFrame * 5) {
                            return;
                        }
                        prevX = x;
                        prevY = y;
                        ++i;
                    }
                    break;
                }
                // After the line, t = currentFrame - 16 runs from 1 to 74. Below 16 the grey is
                // 0x111111 * t, rising to 0xFFFFFF; from 16 to 59 it stays white; from 60 the grey
                // falls by 0x111111 a tick to black at t = 74.
                if (currentFrame - width / 5 < 16) {
                    graphics.setColor(1118481 * (currentFrame - width / 5));
                } else if (currentFrame - width / 5 < 60) {
                    graphics.setColor(0xFFFFFF);
                } else {
                    graphics.setColor(16777215 - 1118481 * (currentFrame - width / 5 - 59));
                }
                // first line of the current credits phase
                int currentPhaseIndex = 0;
                int i = 0;
                while (i < this.frameCounter % (delay * PHASE_LENGTHS.length) / delay) {
                    currentPhaseIndex += PHASE_LENGTHS[i];
                    ++i;
                }
                byte numLines = PHASE_LENGTHS[(int) (this.frameCounter % (delay * PHASE_LENGTHS.length) / delay)];
                int lineHeight = 9;
                // The block is centred vertically at a 13-pixel pitch: one line gives y = (150 -
                // 9) / 2 = 70, and three lines give a height of 35 and y = 57.
                int totalTextHeight = lineHeight + (numLines - 1) * (4 + lineHeight);
                int y = (150 - totalTextHeight) / 2;
                int line = 0;
                while (line < numLines) {
                    SpriteDrawer.drawEncodedLine(graphics, 0, this.textLines[currentPhaseIndex + line], 64, y + line * 13, 17);
                    ++line;
                }
                break;
            }
            case 8: {
                GameCanvas.drawPanel(graphics, 0, 0, 128, 150, true, 0);
                SpriteDrawer.drawText(graphics, 1, "MUSIC", 64, 75, 24);
                if (GameCanvas.soundOn) {
                    SpriteDrawer.drawText(graphics, 1, this.texts[15], 74, 75, 20);
                    break;
                }
                SpriteDrawer.drawText(graphics, 1, this.texts[16], 74, 75, 20);
                break;
            }
            case 10: {
                GameCanvas.drawPanel(graphics, 0, 0, 128, 150, true, 0);
                graphics.translate(0, -8);
                // Slot one is drawn 13 pixels higher and slot two 18 pixels higher; each pass
                // undoes its own translate, and the one after the loop undoes the first.
                int i = 0;
                while (i < 2) {
                    graphics.setColor(0xFFFFFF);
                    graphics.translate(0, -5 - i * 5);
                    if (this.campaignSlots[i * 2] == -1) {
                        SpriteDrawer.drawText(graphics, 0, "Empty", 64, i * 150 / 2 + 33, 17);
                    } else {
                        // Displayed campaign number is the stored value plus 1, or minus 3 above
                        // 18: stored 0 shows 1 and stored 20 shows 17.
                        SpriteDrawer.drawText(graphics, 0, "   " + (this.campaignSlots[i * 2] > 18 ? this.campaignSlots[i * 2] - 3 : this.campaignSlots[i * 2] + 1), 64, i * 150 / 2 + 34, 20);
                        // Turn 0 prints no number and labels the slot "Prelude" centred; any other
                        // turn prints the number and a right-anchored "Turn" label.
                        if (this.campaignSlots[i * 2 + 1] != 0) {
                            SpriteDrawer.drawText(graphics, 0, "   " + this.campaignSlots[i * 2 + 1], 64, i * 150 / 2 + 47, 20);
                        }
                        SpriteDrawer.drawText(graphics, 0, "Campaign", 64, i * 150 / 2 + 33, 24);
                        SpriteDrawer.drawText(graphics, 0, this.campaignSlots[i * 2 + 1] == 0 ? "Prelude" : "Turn", 64, i * 150 / 2 + 46, 16 | (this.campaignSlots[i * 2 + 1] == 0 ? 1 : 8));
                    }
                    // The selected slot frame blinks, switching colour every 5 ticks; unselected
                    // frames are grey.
                    graphics.setColor(i == this.selectedIndex ? (this.frameCounter % 10L < 5L ? 0xFF0000 : 16699249) : 8947848);
                    graphics.setClip(0, 0, 128, 150);
                    graphics.fillRect(124, 24 + i * 150 / 2, -16, 2);
                    graphics.fillRect(118, 24 + i * 150 / 2, 2, 35);
                    graphics.fillRect(10, 59 + i * 150 / 2, 110, 2);
                    graphics.fillRect(10, 24 + i * 150 / 2, 2, 35);
                    graphics.fillRect(10, 24 + i * 150 / 2, 10, 2);
                    SpriteDrawer.drawText(graphics, i == this.selectedIndex ? 2 : 1, "PROGRESS" + (i == 0 ? " ONE" : " TWO"), 24, 20 + i * 150 / 2, 20);
                    graphics.translate(0, 5 + i * 5);
                    ++i;
                }
                graphics.translate(0, 8);
                break;
            }
            case 12: {
                graphics.setClip(0, 0, 128, 150);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 150);
                if (this.sceneImage == null) break;
                graphics.drawImage(this.sceneImage, 0, 37, 20);
                GameCanvas.drawOutlinedText(graphics, "GAME OVER", 64, 75, Math.min(0xFFFFFF, 1118481 * ((int) this.frameCounter / 4)), 0, 17);
            }
        }
    }

    /**
     * The section title from texts is drawn at the top. The rest depends on the section: root
     * choices, the handbook topic list, or a paged text body.
     */
    private void paintMenu(Graphics graphics) {
        GameCanvas.drawPanel(graphics, 0, 0, 128, 150, false, 0);
        SpriteDrawer.drawMarkupText(graphics, 1, this.texts[this.currentSection], 8, 8, 20);
        if (this.currentSection == 0) {
            SpriteDrawer.drawText(graphics, this.cursor == 0 ? 2 : 1, this.texts[1], 64, 45, 17);
            // Styles 2 and 1 mark the highlighted and plain root entries; the two entries swap
            // them as cursor moves between 0 and 1.
            SpriteDrawer.drawMarkupText(graphics, this.cursor == 0 ? 1 : 2, this.texts[3], 64, 105, 33);
        } else if (this.currentSection == 3) {
            // Shows two topic titles, texts[selectedIndex] and texts[selectedIndex + 2], 50 pixels
            // apart. Title i is highlighted when (i - 4) / 2 equals cursor, so cursor 0 maps to
            // texts[4].
            for (int i = this.selectedIndex; i < Math.min(14, this.selectedIndex + 4); i += 2) {
                SpriteDrawer.drawMarkupText(graphics, (i - 4) / 2 == this.cursor ? 2 : 1, this.texts[i], 64, 50 * ((i - this.selectedIndex) / 2 + 1), 17);
            }
            graphics.setClip(0, 0, 128, 150);
            graphics.setColor(0xFFFFFF);
            // A down-pointing triangle shows while topics remain below (window start below 10);
            // the up-pointing one shows once the window has moved past the first topic.
            if (this.selectedIndex < 10) {
                graphics.fillTriangle(58, 145, 52, 139, 64, 139);
            }
            if (this.selectedIndex > 4) {
                graphics.fillTriangle(70, 139, 64, 145, 76, 145);
            }
        } else {
            graphics.setClip(0, 0, 128, 150);
            GameCanvas.drawTextLines(graphics, this.textLines, 8, 38, 38 + 54, 4, this.selectedIndex, 20);
            // Page indicator: page selectedIndex / pageSize + 1 of the rounded-up page count, so
            // 16 lines at selectedIndex 7 show "2 / 3".
            SpriteDrawer.drawText(graphics, 0, this.selectedIndex / this.pageSize + 1 + " / " + (this.textLines.length / this.pageSize + (this.textLines.length % this.pageSize == 0 ? 0 : 1)), 64, 146, 33);
        }
    }

    /**
     * Same as drawFramedPanel with a 16-pixel gap kept free of edge tiles at each end of every
     * side.
     */
    public static void drawPanel(Graphics graphics, int x, int y, int width, int height, boolean drawMapTiles, int solidColorBackground) {
        GameCanvas.drawFramedPanel(graphics, x, y, width, height, 16, drawMapTiles, solidColorBackground);
    }

    /**
     * Fills the rectangle with sheet tiles or a solid colour, then draws 16-pixel edge tiles and
     * four corners from the shared sheet. Mirrored transforms reuse one edge or corner image for
     * the opposite sides.
     */
    public static void drawFramedPanel(Graphics graphics, int x, int y, int width, int height, int padding, boolean drawMapTiles, int solidColorBackground) {
        if (drawMapTiles) {
            for (int left = x; left - x < width; left += 16) {
                for (int top = y; top - y < height; top += 16) {
                    // Each 16 by 16 cell is clipped, with the last row and column cut to the
                    // rectangle, and the sheet is shifted left 198 pixels so its tile at x 198
                    // lands in the cell.
                    graphics.setClip(left, top, Math.min(width - left + x, 16), Math.min(height - top + y, 16));
                    graphics.drawImage(tileImage, left - 198, top, 20);
                }
            }
        } else {
            graphics.setClip(x, y, width, height);
            graphics.setColor(solidColorBackground);
            graphics.fillRect(x, y, width, height);
        }
        if (width > padding * 2) {
            // With width 128 and padding 16, 96 / 16 gives 6 top tiles and no leftover. Height 150
            // gives 118 / 16 = 7 side tiles with 6 pixels left over.
            int repeat = (width - padding * 2) / 16;
            int leftover = (width - padding * 2) % 16;
            int i = 0;
            while (i < repeat) {
                GameCanvas.drawImageRegion(graphics, tileImage, 252, 0, 16, 16, 0, x + padding + 16 * i, y);
                GameCanvas.drawImageRegion(graphics, tileImage, 252, 0, 16, 16, 1, x + padding + 16 * i, y + height - 16);
                ++i;
            }
            // A leftover is covered by one more tile placed flush with the far padding edge,
            // overlapping the last full tile; for height 150 it sits at y 118.
            if (leftover != 0) {
                GameCanvas.drawImageRegion(graphics, tileImage, 252, 0, 16, 16, 0, x + width - 16 - padding, y);
                GameCanvas.drawImageRegion(graphics, tileImage, 252, 0, 16, 16, 1, x + width - 16 - padding, y + height - 16);
            }
        }
        if (height > padding * 2) {
            int repeat = (height - padding * 2) / 16;
            int leftover = (height - padding * 2) % 16;
            int i = 0;
            while (i < repeat) {
                GameCanvas.drawImageRegion(graphics, tileImage, 234, 0, 16, 16, 0, x, y + padding + 16 * i);
                GameCanvas.drawImageRegion(graphics, tileImage, 234, 0, 16, 16, 2, x + width - 16, y + padding + 16 * i);
                ++i;
            }
            if (leftover != 0) {
                GameCanvas.drawImageRegion(graphics, tileImage, 234, 0, 16, 16, 0, x, y + height - 16 - padding);
                GameCanvas.drawImageRegion(graphics, tileImage, 234, 0, 16, 16, 2, x + width - 16, y + height - 16 - padding);
            }
        }
        // Corners shrink to the panel height when the panel is shorter than the padding.
        int corner = Math.min(height, padding);
        GameCanvas.drawImageRegion(graphics, tileImage, 180, 0, corner, corner, 0, x, y);
        GameCanvas.drawImageRegion(graphics, tileImage, 180, 0, corner, corner, 2, x + width - corner, y);
        GameCanvas.drawImageRegion(graphics, tileImage, 180, 0, corner, corner, 1, x, y + height - corner);
        GameCanvas.drawImageRegion(graphics, tileImage, 180, 0, corner, corner, 3, x + width - corner, y + height - corner);
        // drawImageRegion leaves the clip on its last region, so the full screen clip is restored
        // for later drawing.
        graphics.setClip(0, 0, 128, 150);
    }

    public static void drawImageRegionAt(Graphics graphics, int sx, int sy, int w, int h, int transform, int dx, int dy) {
        GameCanvas.drawImageRegion(graphics, tileImage, sx, sy, w, h, transform, dx, dy);
    }

    /**
     * Clips to the target rectangle first. Untransformed regions are drawn by offsetting the whole
     * image so that only the region falls inside the clip; other transforms use drawRegion. The
     * clip is left set on return.
     */
    public static void drawImageRegion(Graphics graphics, Image image, int sx, int sy, int w, int h, int transform, int dx, int dy) {
        graphics.setClip(dx, dy, w, h);
        if (transform == 0) {
            graphics.drawImage(image, dx - sx, dy - sy, 20);
        } else {
            graphics.drawRegion(image, sx, sy, w, h, transform, dx, dy, 20);
        }
    }

    /**
     * Blanks a 19-pixel black strip starting 9 pixels above y, then draws the encoded line centred
     * at x 64, 4 pixels above y.
     */
    public static void drawTitleBar(Graphics graphics, byte[] textLines, int y) {
        graphics.setColor(0);
        graphics.setClip(0, y - 4 - 5, 128, 15 + 4);
        graphics.fillRect(0, y - 4 - 5, 128, 15 + 4);
        SpriteDrawer.drawEncodedLine(graphics, 0, textLines, 64, y - 4, 17);
    }

    public static void drawTitleBarText(Graphics graphics, String textValue, int y) {
        graphics.setColor(0);
        graphics.setClip(0, y - 4 - 5, 128, 15 + 4);
        graphics.fillRect(0, y - 4 - 5, 128, 15 + 4);
        SpriteDrawer.drawText(graphics, 0, textValue, 64, y - 4, 17);
    }

    /**
     * previousScreen must be saved before screen changes because the title setup below reads it.
     * frameCounter restarts at 0 for every screen, including a switch to the same one.
     */
    private void setScreen(short value) {
        this.previousScreen = this.screen;
        this.screen = value;
        this.frameCounter = 0L;
        switch (this.screen) {
            case 2: {
                if (this.overlayImage == null) {
                    this.overlayImage = loadImage(13);
                    this.titleImage = loadImage(0);
                }
                GameCanvas.musicPath = "/0.mid";
                // From the campaign or the sound prompt, the old player is stopped and released so
                // that startMusic builds a new one for the title path. From other screens the
                // current player is kept.
                if (this.previousScreen == 5 || this.previousScreen == 1) {
                    GameCanvas.pauseMusic();
                    GameCanvas.releaseMusic();
                    GameCanvas.startMusic();
                }
                if (!GameCanvas.soundOn) break;
                GameCanvas.resumeMusic();
                break;
            }
            case 3: {
                this.currentSection = 0;
                this.cursor = 0;
                this.pageSize = 7;
                break;
            }
            case 10: {
                this.selectedIndex = 0;
                this.loadSaveData();
                break;
            }
            case 12: {
                this.sceneImage = loadImage(39);
                break;
            }
            case 6: {
                this.sceneImage = loadImage(9);
                // The story is wrapped 10 pixels narrower than the screen; credits are wrapped to
                // the full 128.
                this.textLines = SpriteDrawer.wrapText(0, this.storyTexts[4], 128 - 10);
                break;
            }
            case 7: {
                this.textLines = SpriteDrawer.wrapText(0, this.texts[14], 128);
            }
        }
    }

    /**
     * Set while the phone has paused the MIDlet: run then idles, with no input, timeline or
     * repaint.
     */
    public final void setPaused(boolean value) {
        this.paused = value;
    }

    /**
     * Each unpaused tick takes input, advances the timeline, repaints and waits for the paint to
     * finish, then counts the frame. While paused the loop only yields, so frameCounter and
     * timelines stand still.
     */
    public final void run() {
        long lastTime = System.currentTimeMillis();
        while (GameCanvas.running) {
            if (!this.paused) {
                // The countdown starts at key release, so a key stays in pendingInput for two more
                // ticks unless a handler clears it first.
                if (this.keyTimer > 0 && --this.keyTimer == 0) {
                    this.pendingInput = -1;
                }
                this.handleInput();
                this.updateTimeline();
                this.repaint();
                this.serviceRepaints();
                ++this.frameCounter;
                // Busy-waits with yields until 50 ms have passed since the previous tick, capping
                // the loop at 20 ticks a second.
                while (System.currentTimeMillis() - lastTime < 50L) {
                    Thread.yield();
                }
                lastTime = System.currentTimeMillis();
                continue;
            }
            Thread.yield();
        }
        // Reached only after running becomes false.
        Kiel.instance.destroyApp(true);
    }

    /**
     * Advances the current screen by frame number; most screens change at fixed ticks or when a
     * condition holds.
     */
    private void updateTimeline() {
        switch (this.screen) {
            // Splash loading steps run 11 ticks apart so each tick loads at most one image; the
            // sound prompt follows at frame 63.
            case 0: {
                if (this.frameCounter == 11L) {
                    this.campaignSlots = new int[]{-1, -1, -1, -1};
                } else if (this.frameCounter == 22L) {
                    this.titleImage = loadImage(0);
                } else if (this.frameCounter == 33L) {
                    this.overlayImage = loadImage(13);
                } else if (this.frameCounter == 44L) {
                    GameCanvas.tileImage = loadImage(31);
                } else if (this.frameCounter == 63L) {
                    this.splashImage = null;
                    this.setScreen((short) 1);
                }
                break;
            }
            case 4: {
                // Loading steps run 11 ticks apart: create and load the campaign, set it up for
                // menuMode, prepare the battle, load shared data and images, choose the story
                // scene, then open the story at frame 80.
                if (this.frameCounter == 11L) {
                    this.overlayImage = null;
                    this.titleImage = null;
                    if (this.campaignMenu == null) {
                        this.campaignMenu = new CampaignMenu();
                    }
                    if (this.menuMode == 0) {
                        this.campaignMenu.setCampaign(0);
                    } else if (this.menuMode == 1) {
                        this.campaignMenu.setCampaign(this.campaignSlots[this.selectedIndex * 2]);
                    }
                    this.campaignMenu.loadCampaign();
                    break;
                }
                if (this.frameCounter == 22L) {
                    this.campaignMenu.reset();
                    if (this.menuMode == 0) {
                        this.campaignMenu.startNewGame();
                        break;
                    }
                    if (this.menuMode == 1) {
                        // The second argument is true when the slot's stored turn is not 0, the
                        // same test that labels a slot "Prelude" on the save screen.
                        this.campaignMenu.loadSavedGame(this.selectedIndex, this.campaignSlots[this.selectedIndex * 2 + 1] != 0);
                        break;
                    }
                    if (this.menuMode != 2) break;
                    this.campaignMenu.startNextCampaign();
                    break;
                }
                if (this.frameCounter == 33L) {
                    this.campaignMenu.prepareBattle();
                    break;
                }
                if (this.frameCounter == 44L) {
                    CampaignMenu.loadCommonData();
                    break;
                }
                if (this.frameCounter == 55L) {
                    CampaignMenu.loadCommonImages();
                    break;
                }
                if (this.frameCounter == 66L) {
                    if (this.menuMode == 1) {
                        this.textLines = null;
                        break;
                    }
                    // Only campaigns 0, 6, 11 and 13 have a story scene; loading a save or any
                    // other campaign clears textLines.
                    if (this.campaignMenu.getCampaign() == 0) {
                        this.sceneImage = loadImage(10);
                        this.textLines = SpriteDrawer.wrapText(0, this.storyTexts[0], 120 - 8);
                        break;
                    }
                    if (this.campaignMenu.getCampaign() == 6) {
                        this.sceneImage = loadImage(8);
                        this.textLines = SpriteDrawer.wrapText(0, this.storyTexts[1], 120 - 8);
                        break;
                    }
                    if (this.campaignMenu.getCampaign() == 11) {
                        this.sceneImage = loadImage(7);
                        this.textLines = SpriteDrawer.wrapText(0, this.storyTexts[2], 120 - 8);
                        break;
                    }
                    if (this.campaignMenu.getCampaign() == 13) {
                        this.sceneImage = loadImage(6);
                        this.textLines = SpriteDrawer.wrapText(0, this.storyTexts[3], 120 - 8);
                        break;
                    }
                    this.textLines = null;
                    break;
                }
                if (this.frameCounter != 80L) break;
                this.setScreen((short) 9);
                // Music files /1.mid to /4.mid come from getMusicIndex, while /0.mid is the title
                // music. Release comes before start because startMusic keeps an existing player
                // and would not load the new path.
                GameCanvas.musicPath = "/" + getMusicIndex(this.campaignMenu.getCampaign()) + ".mid";
                GameCanvas.pauseMusic();
                GameCanvas.releaseMusic();
                GameCanvas.startMusic();
                if (!GameCanvas.soundOn) break;
                GameCanvas.resumeMusic();
                break;
            }
            case 5: {
                // Only these states of the campaign switch screens; any other state lets the
                // campaign run its own update this tick.
                int state = this.campaignMenu.pollState();
                if (state == 2) {
                    this.setScreen((short) 12);
                    break;
                }
                if (state == 6) {
                    this.setScreen((short) 2);
                    // cursor is set after setScreen so that the title opens on the load entry.
                    this.cursor = 4;
                    break;
                }
                if (state == 3) {
                    this.setScreen((short) 6);
                    break;
                }
                if (state == 1) {
                    this.menuMode = 2;
                    this.setScreen((short) 4);
                    break;
                }
                // The first time state 5 is seen, help opens. Seen again after help closes, state
                // 19 is set and the flag cleared, so help does not reopen in a loop.
                if (state == 5) {
                    if (!this.helpFromCampaign) {
                        this.setScreen((short) 3);
                        this.helpFromCampaign = true;
                        break;
                    }
                    this.campaignMenu.setState(19);
                    this.helpFromCampaign = false;
                    break;
                }
                this.campaignMenu.update();
                break;
            }
            case 9:
            case 6: {
                // The scroll ends once frameCounter / 2 exceeds 64 + lines * 12 + 10, which is 64
                // for the band below the top 86 pixels, the text height, and 10 spare. With 10
                // lines it ends after frame 389. It also ends at once when sceneImage is null.
                if (this.sceneImage != null && this.frameCounter / 2L <= 64 + this.textLines.length * 12 + 10) break;
                this.sceneImage = null;
                this.textLines = null;
                // The pre-campaign story goes into the campaign; the closing story returns to the
                // title with new game selected.
                if (this.screen == 9) {
                    this.setScreen((short) 5);
                    break;
                }
                this.setScreen((short) 2);
                this.cursor = 5;
                break;
            }
            case 12: {
                // Game over lasts 60 frames unless cancelled, which is also when the outlined text
                // fade reaches 0x111111 * 15 = 0xFFFFFF.
                if (this.sceneImage != null && this.frameCounter <= 60L) break;
                this.sceneImage = null;
                this.textLines = null;
                this.setScreen((short) 2);
                this.cursor = 4;
            }
        }
    }

    /**
     * Picks the number of the MIDI file for a campaign: campaign 13 gives 2, so "/2.mid", and any
     * campaign not listed gives 4.
     */
    private static int getMusicIndex(int campaign) {
        switch (campaign) {
            case 0:
            case 5:
            case 8:
            case 14:
            case 20: {
                return 1;
            }
            case 1:
            case 2:
            case 4:
            case 9:
            case 11:
            case 13: {
                return 2;
            }
            case 6:
            case 7:
            case 12:
            case 15:
            case 17: {
                return 3;
            }
        }
        return 4;
    }

    /**
     * Loads "/index.png", so index 12 reads /12.png. It returns null on any failure and asks for
     * garbage collection after each load.
     */
    public static Image loadImage(int index) {
        Image image = null;
        try {
            image = Image.createImage("/" + index + ".png");
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return image;
    }

    public static Image createImageFromBytes(byte[] data) {
        return Image.createImage(data, 0, data.length);
    }

    // swaps matching PLTE colours of an indexed PNG and rewrites the chunk CRC
    public static Image recolorPng(byte[] data) {
        try {
            // Byte 25 is the IHDR colour type in the PNG layout, and 3 means indexed colour; other
            // images are returned as null without changes.
            if (data[25] != 3) {
                return null;
            }
            int paletteIndex = 0;
            // Finds the first "PLTE" chunk type. When none is found, paletteIndex stays 0, the
            // length read before it throws, and the catch returns null.
            for (int i = 25; i < data.length; ++i) {
                if (data[i] != 80 || data[i + 1] != 76 || data[i + 2] != 84 || data[i + 3] != 69) continue;
                paletteIndex = i;
                break;
            }
            // The chunk's data length is the big-endian 32-bit value in the 4 bytes before its
            // type.
            int paletteLength = data[paletteIndex - 4] << 24 & 0xFF000000 | data[paletteIndex - 4 + 1] << 16 & 0xFF0000 | 
                    data[paletteIndex - 4 + 2] << 8 & 0xFF00 | data[paletteIndex - 4 + 3] & 0xFF;
            int entryStep = 4;
            // Entries start right after the 4 type bytes and are 3 bytes each, red, green and
            // blue.
            int p = paletteIndex + entryStep;
            while (p < paletteIndex + 4 + paletteLength) {
                entryStep = 3;
                // Each entry is compared with every source colour; on a match all three channels
                // are replaced.
                for (int k = 0; k < PALETTE_SRC.length; ++k) {
                    if (data[p] != GameCanvas.extractColorChannel(PALETTE_SRC[k], 0) || 
                            data[p + 1] != GameCanvas.extractColorChannel(PALETTE_SRC[k], 1) || data[p + 2] != GameCanvas.extractColorChannel(PALETTE_SRC[k], 2)) continue;
                    data[p] = GameCanvas.extractColorChannel(PALETTE_DST[k], 0);
                    data[p + 1] = GameCanvas.extractColorChannel(PALETTE_DST[k], 1);
                    data[p + 2] = GameCanvas.extractColorChannel(PALETTE_DST[k], 2);
                    // Pushing k past the end stops the search after the first match, so a replaced
                    // entry is never compared with the sources again.
                    k = PALETTE_SRC.length + 1;
                }
                p += entryStep;
            }
            int i = paletteIndex + paletteLength + 4;
            // The PNG chunk CRC covers the type and data bytes and sits in the 4 bytes after the
            // data, written big-endian. The input array is changed in place before the image is
            // built.
            int crc = GameCanvas.crc32(data, paletteIndex, paletteIndex + paletteLength + 4);
            data[i] = (byte) (crc >>> 24);
            data[i + 1] = (byte) (crc >>> 16);
            data[i + 2] = (byte) (crc >>> 8);
            data[i + 3] = (byte) crc;
            return Image.createImage(data, 0, data.length);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Standard CRC-32 as PNG uses it: start at all ones, one table step per byte, final inversion.
     * Only bytes from start up to end - 1 are included.
     */
    private static int crc32(byte[] data, int start, int end) {
        if (crcReady == 0) {
            GameCanvas.initCrcTable();
        }
        long crc = 0xFFFFFFFFL;
        for (int i = start; i < end; ++i) {
            // The byte is sign-extended, but masking with 0xFF keeps only its low 8 bits, so the
            // table index is always 0 to 255.
            long index = (crc ^ data[i]) & 0xFFL;
            crc = crcTable[(int) index] ^ crc >> 8;
        }
        return (int) (crc ^ 0xFFFFFFFFL);
    }

    /**
     * Builds the 256-entry lookup table for the reflected polynomial 0xEDB88320 by running each
     * byte value through 8 shift-and-xor steps.
     */
    private static void initCrcTable() {
        GameCanvas.crcTable = new long[256];
        for (int n = 0; n < 256; ++n) {
            long crc = n;
            for (int k = 0; k < 8; ++k) {
                crc = (crc & 1L) == 1L ? 0xEDB88320L ^ crc >> 1 : crc >> 1;
            }
            crcTable[n] = crc;
        }
        crcReady = 1;
    }

    /**
     * Reads all bytes of "/(16 + index).png" into an array of the listed size, so index 0 reads
     * /16.png as 2410 bytes. Indices 0 to 7 are valid; any failure, including a short file,
     * returns null.
     */
    public static byte[] loadResourceBytes(int index) {
        short[] sizes = new short[]{2410, 2375, 2681, 2782, 2583, 2645, 2315, 2077};
        try {
            // resourceAnchor only supplies a Class to resolve the absolute resource path.
            InputStream inputStream = resourceAnchor.getClass().getResourceAsStream("/" + (16 + index) + ".png");
            byte[] buffer = new byte[sizes[index]];
            new DataInputStream(inputStream).readFully(buffer);
            inputStream.close();
            System.gc();
            return buffer;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Maps key codes to inputs. Number keys 2, 8, 4, 6 (codes 50, 56, 52, 54) give 0 up, 1 down, 2
     * left, 3 right; key 5 gives 7 select; key 0 gives 6; star gives 8; pound gives 9. Inputs 4
     * and 5 come only from codes -21 and -22. Any other code gives -1.
     */
    private static int mapKeyCode(int keyCode) {
        switch (keyCode) {
            case -1:
            case 50: {
                return 0;
            }
            case -2:
            case 52: {
                return 2;
            }
            case -5:
            case 54: {
                return 3;
            }
            case -6:
            case 56: {
                return 1;
            }
            case -20:
            case 53: {
                return 7;
            }
            case -21: {
                return 4;
            }
            case -22: {
                return 5;
            }
            case 48: {
                return 6;
            }
            case 42: {
                return 8;
            }
            case 35: {
                return 9;
            }
        }
        return -1;
    }

    /**
     * Applies pendingInput to the current screen. Every screen except the campaign clears it
     * afterwards, so one press acts once; the campaign keeps whatever value handleKey returns.
     */
    private synchronized void handleInput() {
        switch (this.screen) {
            case 1: {
                // Input 4 turns sound on and input 5 turns it off; both then go to the title,
                // whose setup starts the music when sound is on.
                if (this.pendingInput == 4) {
                    GameCanvas.soundOn = true;
                    this.setScreen((short) 2);
                } else if (this.pendingInput == 5) {
                    GameCanvas.soundOn = false;
                    this.setScreen((short) 2);
                }
                this.pendingInput = -1;
                break;
            }
            case 2: {
                if (this.pendingInput == 2) {
                    // Left steps the cursor forward and right steps it back, both wrapping over
                    // the six entries, so 5 + 1 gives 0.
                    this.cursor = (this.cursor + 1) % 6;
                } else if (this.pendingInput == 3) {
                    this.cursor = (this.cursor + 5) % 6;
                } else if (this.pendingInput == 7) {
                    switch (this.cursor) {
                        case 0: {
                            GameCanvas.stopGame();
                            break;
                        }
                        case 1: {
                            this.setScreen((short) 7);
                            break;
                        }
                        case 2: {
                            this.setScreen((short) 3);
                            break;
                        }
                        case 3: {
                            this.setScreen((short) 8);
                            break;
                        }
                        case 4: {
                            this.setScreen((short) 10);
                            break;
                        }
                        case 5: {
                            this.menuMode = 0;
                            this.setScreen((short) 4);
                            break;
                        }
                    }
                }
                this.pendingInput = -1;
                break;
            }
            case 3: {
                if (this.pendingInput == 0) {
                    // On the root and the handbook list, and on a text page already at its first
                    // line, up moves the cursor; on text pages it otherwise pages back by pageSize
                    // lines.
                    if (this.currentSection != 1 && this.currentSection <= 3 || this.selectedIndex - this.pageSize < 0) {
                        if (this.currentSection == 0) {
                            this.cursor = (this.cursor + 1) % 2;
                        } else if (this.currentSection == 3 && this.cursor > 0) {
                            --this.cursor;
                            // When the cursor moves above the first visible topic, the list window
                            // shifts up by one topic, which is two texts entries.
                            if (this.cursor < (this.selectedIndex - 4) / 2) {
                                --this.selectedIndex;
                                --this.selectedIndex;
                            }
                        }
                    } else {
                        this.selectedIndex -= this.pageSize;
                    }
                } else if (this.pendingInput == 1) {
                    // Paging forward happens only when a full page step stays within the lines;
                    // selectedIndex 7 with 16 lines pages to 14, and a second step is refused.
                    if (this.currentSection != 1 && this.currentSection <= 3 || this.selectedIndex + this.pageSize > this.textLines.length - 1) {
                        if (this.currentSection == 0) {
                            this.cursor = (this.cursor + 1) % 2;
                        } else if (this.currentSection == 3 && this.cursor < 4) {
                            ++this.cursor;
                            // When the cursor moves below the second visible topic, the window
                            // shifts down one topic. With the window at 4 and cursor moving to 2,
                            // the window moves to 6 and shows texts[6] and texts[8].
                            if (this.cursor > (this.selectedIndex - 4) / 2 + 1) {
                                ++this.selectedIndex;
                                ++this.selectedIndex;
                            }
                        }
                    } else {
                        this.selectedIndex += this.pageSize;
                    }
                } else if (this.pendingInput == 5) {
                    if (this.currentSection == 0) {
                        if (this.helpFromCampaign) {
                            this.setScreen((short) 5);
                        } else {
                            this.setScreen((short) 2);
                            this.cursor = 2;
                        }
                    } else if (this.currentSection <= 3) {
                        // Going back from section 1 or 3 sets the root cursor to section / 2,
                        // giving 0 and 1, so the entry just left stays highlighted.
                        this.cursor = this.currentSection / 2;
                        this.currentSection = 0;
                    } else {
                        this.currentSection = 3;
                        // Back from a topic reopens the list with that topic at the top, capped at
                        // 10 so that two titles always show; cursor is kept, so the topic stays
                        // highlighted.
                        this.selectedIndex = Math.min(this.cursor * 2 + 4, 10);
                    }
                } else if (this.pendingInput == 7) {
                    if (this.currentSection == 0) {
                        // Root choice 0 opens section 1 and choice 1 opens section 3. Only section
                        // 1 has text to wrap now; the handbook list starts at texts[4].
                        this.currentSection = 1 + this.cursor * 2;
                        this.cursor = 0;
                        if (this.currentSection == 1) {
                            this.selectedIndex = 0;
                            this.textLines = SpriteDrawer.wrapText(0, this.texts[this.currentSection + 1], 120 - 8);
                        } else {
                            this.selectedIndex = 4;
                        }
                    } else if (this.currentSection == 3) {
                        // Topic cursor c opens texts[c * 2 + 4] as the title and wraps texts[c * 2
                        // + 5] as its body, so cursor 1 opens entries 6 and 7.
                        this.currentSection = this.cursor * 2 + 4;
                        this.selectedIndex = 0;
                        this.textLines = SpriteDrawer.wrapText(0, this.texts[this.currentSection + 1], 120 - 8);
                    }
                }
                this.pendingInput = -1;
                break;
            }
            case 5: {
                this.pendingInput = this.campaignMenu.handleKey(this.pendingInput);
                break;
            }
            case 7: {
                if (this.pendingInput == 5) {
                    this.setScreen((short) 2);
                }
                this.pendingInput = -1;
                break;
            }
            case 9:
            case 6: 
            case 12: {
                // Cancel drops the scene and text, which ends the story or game-over screen on the
                // next timeline tick.
                if (this.pendingInput == 5) {
                    this.sceneImage = null;
                    this.textLines = null;
                }
                this.pendingInput = -1;
                break;
            }
            case 8: {
                if (this.pendingInput == 7) {
                    GameCanvas.toggleSound();
                } else if (this.pendingInput == 5) {
                    this.setScreen((short) 2);
                }
                this.pendingInput = -1;
                break;
            }
            case 10: {
                if (this.pendingInput == 0 || this.pendingInput == 1) {
                    // Up or down flips the selection between slot 0 and slot 1.
                    this.selectedIndex ^= 1;
                } else if (this.pendingInput == 5) {
                    this.setScreen((short) 2);
                } else if (this.pendingInput == 7 && this.campaignSlots[this.selectedIndex * 2] != -1) {
                    this.menuMode = 1;
                    this.setScreen((short) 4);
                }
                this.pendingInput = -1;
                break;
            }
            default: {
                this.pendingInput = -1;
            }
        }
    }

    /**
     * The player is released here only when sound is on; with sound off, toggleSound has already
     * released it.
     */
    private static void stopGame() {
        if (GameCanvas.soundOn) {
            GameCanvas.pauseMusic();
            GameCanvas.releaseMusic();
        }
        GameCanvas.running = false;
    }

    /**
     * Runs on the UI thread. The game thread consumes pendingInput on its next tick; a key
     * pressed while handleInput runs waits for it, so its clearing does not drop the key.
     */
    public final synchronized void keyPressed(int keyCode) {
        this.keyTimer = 0;
        this.pendingInput = GameCanvas.mapKeyCode(keyCode);
    }

    /**
     * Starts the two-tick countdown that run uses to clear the key.
     */
    public final void keyReleased(int keyCode) {
        this.keyTimer = 2;
    }

    /**
     * Returns an image transform: 0 none, 1 for a vertical flip (mirror with 180 degree rotation),
     * 2 for a horizontal mirror, 3 for both (a 180 degree rotation), matching the Sprite transform
     * constants.
     */
    public static int combineFlags(boolean mirror, boolean flip) {
        if (mirror) {
            if (flip) {
                return 3;
            }
            return 2;
        }
        if (flip) {
            return 1;
        }
        return 0;
    }

    /**
     * Reads a table of offsets and leaves the stream at the start of item index, returning that
     * item's length as the next offset minus its own. The table holds count + 1 offsets: with
     * count 3 and index 1 it skips 2 bytes, reads offsets 1 and 2, skips the last 2 bytes, then
     * skips offset 1 bytes of data.
     */
    public static int readOffsetDelta(DataInputStream dataInputStream, int index) throws Exception {
        int count = GameCanvas.readVarShort(dataInputStream);
        dataInputStream.skip(index * 2);
        int offset = GameCanvas.readUShort(dataInputStream);
        int length = GameCanvas.readUShort(dataInputStream) - offset;
        dataInputStream.skip((count - index - 1) * 2);
        dataInputStream.skip(offset);
        return length;
    }

    /**
     * Values 0 to 127 take one byte. When the high bit is set, its low 7 bits and the next byte
     * form a 15-bit value, so 0x81 0x02 gives 258.
     */
    public static short readVarShort(DataInputStream dataInputStream) throws Exception {
        int value = dataInputStream.readUnsignedByte();
        if ((value & 0x80) == 0) {
            return (short) (value & 0x7F);
        }
        return (short) (((value & 0x7F) << 8) + GameCanvas.readUByte(dataInputStream));
    }

    public static int readUShort(DataInputStream dataInputStream) throws Exception {
        return dataInputStream.readUnsignedShort();
    }

    public static int readUByte(DataInputStream dataInputStream) throws Exception {
        return dataInputStream.readUnsignedByte();
    }

    /**
     * Channel 0 is red, 1 green and 2 blue; any other channel gives 0. For 0x123456, channel 1
     * gives 0x34.
     */
    private static byte extractColorChannel(int rgb, int channel) {
        byte result = 0;
        switch (channel) {
            case 0: {
                result = (byte) ((rgb & 0xFF0000) >> 16);
                break;
            }
            case 1: {
                result = (byte) ((rgb & 0xFF00) >> 8);
                break;
            }
            case 2: {
                result = (byte) (rgb & 0xFF);
            }
        }
        return result;
    }

    /**
     * Builds a player for musicPath only when none exists, realised, prefetched and set to loop
     * forever, but not started. Errors are ignored, which leaves music null.
     */
    private static void startMusic() {
        if (GameCanvas.music == null) {
            try {
                InputStream resourceStream = GameCanvas.resourceAnchor.getClass().getResourceAsStream(GameCanvas.musicPath);
                GameCanvas.music = Manager.createPlayer(resourceStream, "audio/midi");
                GameCanvas.music.realize();
                GameCanvas.music.prefetch();
                GameCanvas.music.setLoopCount(-1);
                resourceStream.close();
                System.gc();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Starts the player, building one first if needed; when creation failed, the null access is
     * caught and nothing plays.
     */
    private static void resumeMusic() {
        if (GameCanvas.music == null) {
            GameCanvas.startMusic();
        }
        try {
            // A player that is already started is not started again.
            if (GameCanvas.music.getState() == Player.PREFETCHED) {
                GameCanvas.music.start();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Stops playback but keeps the player, so a later start can resume it.
     */
    private static void pauseMusic() {
        if (GameCanvas.music != null) {
            try {
                GameCanvas.music.stop();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Closes the player and sets it to null so the next startMusic loads musicPath again.
     */
    private static void releaseMusic() {
        if (GameCanvas.music != null) {
            GameCanvas.music.close();
            GameCanvas.music = null;
        }
    }

    /**
     * Turning sound on starts or resumes the current music; turning it off stops and releases the
     * player.
     */
    public static void toggleSound() {
        soundOn = !soundOn;
        if (soundOn) {
            resumeMusic();
        } else {
            pauseMusic();
            releaseMusic();
        }
    }

    public static boolean isSoundOn() {
        return GameCanvas.soundOn;
    }
}
