/*
 * Walks the menus through new emulated starts: the sound prompt and splash, the language list, the
 * main menu's ring of entries and their pages, scrolling text, the high-score table, the gallery,
 * the links page, and what a restart brings back. Scenes are checked through GameScreen.sceneId.
 * Some tests set GameScreen statics such as recordCount or scores directly to reach states that
 * would otherwise take won matches. Game(false) wipes the RecordStore to act as a first run, while
 * Game(true) keeps what an earlier start saved.
 */
package base;

import static base.Game.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import base.ui.MenuRenderer;
import base.ui.SoundManager;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
    @Test
    public void soundPromptThenSplashLeadsToLanguageOnFirstRunAndToMainMenuLater() throws Exception {
        Game g = new Game(false);
        g.press(UP);
        // The sound prompt waits for one of the two soft answers; up changes nothing.
        assertEquals("other keys leave the prompt", 27, GameScreen.sceneId);
        // The right soft key answers no sound and goes on to the splash, which after 20 frames
        // leads to the language list on a first run.
        g.press(RIGHT_SOFT);
        assertEquals(0, GameScreen.settings[0]);
        assertEquals(23, GameScreen.sceneId);
        g.frames(20);
        assertEquals(0, GameScreen.sceneId);

        // The RecordStore is kept, so this start is not a first run and the splash leads to the
        // main menu.
        g = new Game(true);
        g.press(FIRE);
        assertEquals(1, GameScreen.settings[0]);
        g.frames(20);
        assertEquals(7, GameScreen.sceneId);
    }

    @Test
    public void choosingALanguageReloadsTextsSetsDefaultNamesAndSaves() throws Exception {
        Game g = new Game(false);
        g.press(RIGHT_SOFT);
        g.frames(20);
        // From the first language, down gives 1 and two presses of up wrap past 0 to 6, the last
        // one.
        g.press(DOWN);
        assertEquals(1, GameScreen.sceneId);
        g.press(UP);
        g.press(UP);
        assertEquals(6, GameScreen.sceneId);
        g.press(FIRE);
        assertEquals(7, GameScreen.sceneId);
        assertEquals(6, GameScreen.settings[2]);
        // Texts are read again in the chosen language, and the default names in the score table
        // take the new word.
        assertEquals("Игрок", GameScreen.texts[21]);
        assertEquals("Игрок", GameScreen.playerNames[9]);
        // The language is saved as byte 2 of the record.
        assertEquals(6, record()[2]);
    }

    @Test
    public void mainMenuEntriesLeadToTheirPagesAndBack() throws Exception {
        Game g = atMainMenu();
        // Scenes down the main menu, back round to 7, and the page each entry's fire opens.
        int[] ring = {7, 8, 9, 10, 11, 22, 25, 12, 7};
        int[] pages = {16, 13, 18, 19, 17, 22, 25, 12};
        for (int i = 0; i < pages.length; i++) {
            assertEquals(ring[i], GameScreen.sceneId);
            // Fire on gallery, links and exit doesn't open a page that the right soft key returns
            // from, so these are only stepped over.
            if (ring[i] != 22 && ring[i] != 25 && ring[i] != 12) {
                g.press(FIRE);
                assertEquals(pages[i], GameScreen.sceneId);
                g.press(RIGHT_SOFT);
                assertEquals(ring[i], GameScreen.sceneId);
            }
            g.press(DOWN);
        }
        assertEquals(7, GameScreen.sceneId);
        // Up from the first entry wraps to the last, exit.
        g.press(UP);
        assertEquals(12, GameScreen.sceneId);
        g.press(FIRE);
        assertNull("exit ends the MIDlet", MIDletBridge.getMIDletContext(g.midlet));
    }

    @Test
    public void settingsFlipSoundAndVibrationSaveThemAndReachTheLanguages() throws Exception {
        Game g = atMainMenu();
        g.toEntry(8);
        g.press(FIRE);
        assertEquals(13, GameScreen.sceneId);
        g.press(FIRE);
        // Sound starts off after the first run's answer, so fire turns it on and saves it as byte
        // 0.
        assertEquals(1, GameScreen.settings[0]);
        assertEquals(1, record()[0]);
        g.press(DOWN);
        g.press(FIRE);
        // Vibration was on, so fire turns it off, the sound manager's flag with it, and saves byte
        // 1.
        assertEquals(0, GameScreen.settings[1]);
        assertFalse(SoundManager.vibrationOn);
        assertEquals(0, record()[1]);
        g.press(DOWN);
        // The third entry opens the language list, where down and fire choose index 1.
        g.press(FIRE);
        assertEquals(0, GameScreen.sceneId);
        g.press(DOWN);
        g.press(FIRE);
        assertEquals(1, GameScreen.settings[2]);
        assertEquals("Spieler", GameScreen.texts[21]);
    }

    @Test
    public void textPanelScrollsAndOnlyTheRightSoftKeyClosesIt() throws Exception {
        Game g = atMainMenu();
        g.toEntry(10);
        g.press(FIRE);
        assertEquals(19, GameScreen.sceneId);
        assertTrue(MenuRenderer.layoutReady);
        assertTrue(g.screen.scene.scrollable);
        g.press(DOWN);
        int top = value(g.screen.scene, "topLine");
        assertTrue(top > 0);
        g.press(UP);
        assertTrue(value(g.screen.scene, "topLine") < top);
        // Neither fire nor left closes the text page.
        g.press(FIRE);
        g.press(LEFT);
        assertEquals(19, GameScreen.sceneId);
        g.press(RIGHT_SOFT);
        // Closing clears the layout flag, so the next text page lays its text out again.
        assertFalse(MenuRenderer.layoutReady);
        assertEquals(10, GameScreen.sceneId);
    }

    @Test
    public void aFirstWordWiderThanTheLineStandsOnALineOfItsOwn() throws Exception {
        Game g = atMainMenu();
        String word = GameScreen.texts[21];
        // One pixel narrower than the word, so the word never fits on a line beside another word.
        int width = GameScreen.fonts[0].getStringWidth(word) - 1;
        Graphics gr = Image.createImage(176, 220).getGraphics();
        // Returns the number of lines: two words each take a line, and with "a" first the first
        // word goes down to a line of its own, giving three.
        assertEquals(2, g.screen.scene.drawWrappedText(gr, word + " " + word, 0, 0, 0, 20, width, 0));
        assertEquals(3, g.screen.scene.drawWrappedText(gr, "a " + word + " " + word, 0, 0, 0, 20, width, 0));
    }

    @Test
    public void highScoresShowOneMoreRowEachFrame() throws Exception {
        Game g = atMainMenu();
        g.toEntry(9);
        g.press(FIRE);
        assertEquals(18, GameScreen.sceneId);
        int rows = value(g.screen, "visibleRows");
        g.frame();
        // visibleRows grows by one each frame and stops at the table's ten rows.
        assertEquals(rows + 1, value(g.screen, "visibleRows"));
        g.frames(10);
        assertEquals(10, value(g.screen, "visibleRows"));
        assertEquals("the rank icon set", 2, GameScreen.rankIcon);
    }

    @Test
    public void galleryIgnoresFireUntilAPictureIsUnlockedThenBrowsesTheUnlockedOnes() throws Exception {
        Game g = atMainMenu();
        g.toEntry(22);
        g.press(FIRE);
        assertEquals(22, GameScreen.sceneId);
        // Two unlocked pictures set by hand; fire opens the latest one.
        GameScreen.recordCount = 2;
        g.press(FIRE);
        assertEquals(24, GameScreen.sceneId);
        assertEquals(1, GameScreen.selectedLevel);
        // Right goes no further than the last unlocked picture and left no lower than 0.
        g.press(RIGHT);
        assertEquals(1, GameScreen.selectedLevel);
        g.press(LEFT);
        g.press(LEFT);
        assertEquals(0, GameScreen.selectedLevel);
        assertEquals(120, g.screen.scene.images[1].getWidth());
        g.press(RIGHT_SOFT);
        assertEquals(22, GameScreen.sceneId);
    }

    @Test
    public void moreGamesNeedLinksThenCycleThoseOfTheLanguageAndOpenThem() throws Exception {
        Game g = atMainMenu();
        g.toEntry(25);
        g.press(FIRE);
        assertEquals(25, GameScreen.sceneId);

        // Links for the English game keys 1 and 3 are set, then a restart keeps the English
        // choice, and the page now opens as 26.
        MicroEmu.setAppProperty("SG_BUYURL_GAME1_EN", "(One,http://localhost/one)");
        MicroEmu.setAppProperty("SG_BUYURL_GAME3_EN", "(Three,http://localhost/three)");
        g = new Game(true);
        g.press(FIRE);
        g.frames(20);
        g.toEntry(25);
        g.press(FIRE);
        assertEquals(26, GameScreen.sceneId);
        // Drops any requests made before, so only these fires are counted.
        MicroEmu.platformRequests.clear();
        // Right from the second link wraps to the first and left from the first wraps to the
        // second; key 2 has no link and is skipped.
        g.press(FIRE);
        g.press(RIGHT);
        g.press(FIRE);
        g.press(RIGHT);
        g.press(FIRE);
        g.press(LEFT);
        g.press(FIRE);
        assertEquals(java.util.Arrays.asList("http://localhost/one", "http://localhost/three",
                "http://localhost/one", "http://localhost/three"), MicroEmu.platformRequests);
    }

    @Test
    public void progressSurvivesARestart() throws Exception {
        Game g = atMainMenu();
        g.toEntry(8);
        g.press(FIRE);
        // Up from the sound entry wraps to the language entry, whose list then gives index 2 after
        // two downs.
        g.press(UP);
        g.press(FIRE);
        g.press(DOWN);
        g.press(DOWN);
        g.press(FIRE);
        assertEquals(2, GameScreen.settings[2]);
        // Set by hand; fire on exit is the only step after them, so that fire writes them to the
        // RecordStore.
        GameScreen.recordCount = 3;
        GameScreen.scores[0] = 70000;
        GameScreen.playerNames[0] = "Gößł";
        g.toEntry(12);
        g.press(FIRE);

        // Cleared so that only the restart's reading of the record can bring the count back.
        GameScreen.recordCount = 0;
        new Game(true);
        assertEquals(2, GameScreen.settings[2]);
        assertEquals("Jugador", GameScreen.texts[21]);
        assertEquals(3, GameScreen.recordCount);
        assertEquals(70000, GameScreen.scores[0]);
        // The name comes back with its non-ASCII letters, padded with spaces to eight characters.
        assertEquals("Gößł    ", GameScreen.playerNames[0]);
        assertEquals(0, GameScreen.settings[0]);
    }
}
