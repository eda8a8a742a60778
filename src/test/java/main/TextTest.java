/*
 * Checks RichText's layout of stray "<" and null text, drawn with the launched game's fonts, and
 * how PropertyFile reads keys from a resource file; the game is launched once before all tests,
 * since drawing needs it.
 */
package main;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.PropertyFile;
import unnamed.RichText;

/**
 * RichText, which lays out the help pages and the SMS dialogs, with the fonts of the running
 * MIDlet, and the "key: value" files that PropertyFile reads.
 */
public class TextTest {
    @BeforeClass
    public static void launch() throws Exception {
        GameDriver.launch();
    }

    private static String drawn(RichText text) {
        // Draws at the origin through GameDriver and drops line breaks, so wrapping does not
        // change the result.
        return GameDriver.drawn(g -> text.draw(g, 0, 0, 0)).replace("\n", "");
    }

    @Test(timeout = 10000)
    public void aLessThanSignThatStartsNoTagIsLaidOutAsText() {
        // Each string has a "<" with no tag after it; the timeout fails the test if layout never
        // ends.
        for (String s : new String[] {"1 <2 > 0", "a<"}) {
            RichText text = new RichText(s, 230, 220, 41215);
            text.showAll(1);
            assertEquals(s, drawn(text));
        }
    }

    @Test
    public void textThatWasNullDrawsNothingAndTakesNewTextOnReset() {
        RichText text = new RichText(null, 230, 220, 41215);
        // update() and drawing must not fail on null text; nothing is drawn.
        text.update();
        assertEquals("", drawn(text));
        text.reset("Ready", 230, 220);
        text.showAll(1);
        assertEquals("Ready", drawn(text));
    }

    @Test
    public void theLastLineCountsWithoutANewlineAndCommentsDoNot() {
        PropertyFile settings = new PropertyFile("/settings.txt");
        // A comment line is not a key, so looking up its text returns the given default -1.
        assertEquals(3, settings.getInt("lives", 0));
        assertEquals(2, settings.getInt("speed", 0));
        assertEquals(-1, settings.getInt("# settings for the PropertyFile test", -1));
    }
}
