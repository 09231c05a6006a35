/*
 * Constructs a Game with false, then checks static GameScreen state: soft key codes, screen mode,
 * per-font character width, text table contents and scene id.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstPaintLoadsSettingsFontsTextsAndShowsTheSoundPrompt() throws Exception {
        new Game(false);
        assertEquals(-6, GameScreen.leftSoftKey1);
        assertEquals(-7, GameScreen.rightSoftKey1);
        // The second key pair is not pinned to exact codes, only required to differ from each
        // other and from -5.
        assertTrue(GameScreen.leftSoftKey2 != GameScreen.rightSoftKey2 && GameScreen.rightSoftKey2 != -5);
        assertEquals(3, GameScreen.screenMode);
        for (int i = 0; i < GameScreen.fonts.length; i++)
            assertEquals(6, GameScreen.fonts[i].getStringWidth("Я"));
        assertEquals(58, GameScreen.texts.length);
        assertEquals("Player", GameScreen.texts[21]);
        assertEquals(27, GameScreen.sceneId);
    }
}
