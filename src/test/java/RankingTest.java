/*
 * Checks the ranking both through the game's name entry and by calling ScoreTable directly.
 * toNameEntry ends a board with a chosen score and returns the Form the game shows. Tests then
 * fire that Form's commands through commandAction and read the table from the game's private
 * scoreTable field. Empty stores from startClean make every place start as AAAA with 0.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class RankingTest extends Phone
{
    /** Plays until time runs out with the score given, and waits for the name entry. */
    private static Form toNameEntry(int score)
    {
        toPlay();
        // Any score above 0 beats a place of the empty table, so the game asks for a name.
        game.score = score;
        game.timeLeft = 0;
        waitFor(40);
        game.keyPressed(SELECT);
        waitFor(80);
        waitUntil(() -> midlet.display.getCurrent() instanceof Form);
        return (Form) midlet.display.getCurrent();
    }

    private static ScoreTable ranking()
    {
        return (ScoreTable) get(game, "scoreTable");
    }

    @Test
    public void nameEntrySavesNameIntoRanking() throws Exception
    {
        startClean();
        Form form = toNameEntry(900);
        TextField nameField = (TextField) get(game, "nameField");
        Command ok = (Command) get(game, "okCommand");
        // A name of only spaces is refused: the screen stays on 80 with the same Form, and the
        // rank store gets no record.
        nameField.setString("  ");
        game.commandAction(ok, form);
        assertEquals(80, game.screenState);
        assertSame(form, midlet.display.getCurrent());
        assertEquals(0, RecordStore.openRecordStore("rank", true).getNumRecords());
        nameField.setString("BOB");
        game.commandAction(ok, form);
        // A real name saves and hands the display back to the canvas on the menu.
        waitFor(60);
        waitUntil(() -> midlet.display.getCurrent() == game);
        assertEquals("BOB", ranking().names[0]);
        assertEquals(900, ranking().scores[0]);
        // The old first place moved down one.
        assertEquals("AAAA", ranking().names[1]);
        // The new run reads record 1 of the rank store, so the name is still there.
        start();
        toMenu();
        assertEquals("BOB", ranking().names[0]);
    }

    @Test
    public void backOnNameEntrySavesNothing() throws Exception
    {
        startClean();
        Form form = toNameEntry(900);
        game.commandAction((Command) get(game, "backCommand"), form);
        waitFor(60);
        // Back drops the entry, so the top score stays 0.
        assertEquals(0, ranking().scores[0]);
    }

    @Test
    public void entryGoesInRankOrderAndPushesTenthOut()
    {
        startClean();
        // After startClean the store is empty, so the table starts with ten zeros.
        ScoreTable table = new ScoreTable();
        for(int i = 1; i <= 10; i++)
        {
            // Each rising score beats the whole table and goes first, so the loop ends with 1000
            // down to 100.
            table.addScore("P" + i, i * 100);
        }
        // 550 goes before 500, the first lower score, at index 5, and 100 drops off the end.
        table.addScore("NEW", 550);
        assertArrayEquals(new int[] {1000, 900, 800, 700, 600, 550, 500, 400, 300, 200}, table.scores);
        assertEquals("NEW", table.names[5]);
        assertEquals("P5", table.names[6]);
        // 200 is not above the tenth place, 200, so a tie leaves the table as it is and P2 stays
        // last.
        table.addScore("LOW", 200);
        assertArrayEquals(new int[] {1000, 900, 800, 700, 600, 550, 500, 400, 300, 200}, table.scores);
        assertEquals("P2", table.names[9]);
        table.close();
    }
}
