/*
 * Drives play from the menu through rolls, cleared levels, running out of time and pause, on the
 * emulator that Phone starts. Each test starts from empty stores, or plants a level record first,
 * then reaches a board with toPlay or a chosen chapter. Tests write game.boardScene and game.die
 * directly to plant a board or read the die. They wait on screenState wherever the game thread,
 * not the key press, moves the screen on.
 */
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class PlayTest extends Phone
{
    /**
     * Counts the nonzero cells, so it checks the grid itself and not the targets counter.
     */
    private static int targetsOnBoard()
    {
        int count = 0;
        for(int row = 0; row < 7; row++)
        {
            for(int column = 0; column < 7; column++)
            {
                if(game.boardScene.cells[row][column] != 0)
                {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Compares all five values as one array, so a failure shows the whole die state at once.
     */
    private static void assertDie(int row, int column, int top, int front, int right)
    {
        assertArrayEquals(new int[] {row, column, top, front, right},
            new int[] {game.die.row, game.die.column, game.die.top, game.die.front, game.die.right});
    }

    /** Leaves one target right of the die's start cell, with the value the roll turns on top. */
    private static void clearLevel()
    {
        waitFor(30);
        int[][] cells = new int[7][7];
        // A roll to the right puts 7 - right on top, so with the start faces 1, 2, 3 the target
        // gets 4 and that one move clears it.
        cells[0][1] = 7 - game.die.right;
        game.boardScene.cells = cells;
        // The counter must match the planted grid, or clearing the one cell would leave it above 0
        // and the level would not end.
        game.boardScene.targets = 1;
        game.keyPressed(RIGHT);
        // Screens 52 and 55 follow a cleared board, and each needs a SELECT before the next board
        // comes up.
        waitFor(52);
        game.keyPressed(SELECT);
        waitFor(55);
        game.keyPressed(SELECT);
    }

    @Test
    public void gameStartsOnNewBoardWithFullTime()
    {
        // Level 0 gives 0 + 3 = 3 targets, and cell 0,0 is never picked because the cell index
        // runs 1..48.
        startClean();
        toPlay();
        assertDie(0, 0, 1, 2, 3);
        assertEquals(3, game.boardScene.targets);
        assertEquals(3, targetsOnBoard());
        assertEquals(0, game.boardScene.cells[0][0]);
        assertTrue(game.timeLeft > 950 && game.timeLeft <= 1000);
    }

    @Test
    public void dieRollsAndTurnsItsFacesAndStaysAtTheEdge()
    {
        startClean();
        toPlay();
        // An empty board keeps any roll in the trace from clearing a target.
        game.boardScene.cells = new int[7][7];
        // At 0,0 up and left both hit the edge, so the die neither moves nor turns.
        game.keyPressed(UP);
        game.keyPressed(GameCanvas.KEY_NUM4);
        assertDie(0, 0, 1, 2, 3);
        game.keyPressed(RIGHT);
        // Right: top = 7 - 3 = 4, and right takes the old top 1.
        assertDie(0, 1, 4, 2, 1);
        game.keyPressed(GameCanvas.KEY_NUM8);
        // Key 8 rolls down: top = 7 - front 2 = 5, and front takes 4.
        assertDie(1, 1, 5, 4, 1);
        game.keyPressed(LEFT);
        // Left: top takes right 1, and right = 7 - 5 = 2.
        assertDie(1, 0, 1, 4, 2);
        game.keyPressed(GameCanvas.KEY_NUM2);
        // Key 2 rolls up: top takes front 4, and front = 7 - 1 = 6.
        assertDie(0, 0, 4, 6, 2);
        game.keyPressed(GameCanvas.KEY_NUM6);
        assertDie(0, 1, 5, 6, 4);
        game.keyPressed(DOWN);
        assertDie(1, 1, 1, 5, 4);
    }

    @Test
    public void clearedLevelsAddScoreAndUnlockChapters() throws Exception
    {
        startClean();
        toPlay();
        clearLevel();
        waitFor(30);
        // Level 1 gives 1 + 3 = 4 targets, and the die is back at its start cell and faces.
        assertEquals(4, game.boardScene.targets);
        assertDie(0, 0, 1, 2, 3);
        // The bound leaves room for the time that ticked away before the clear.
        assertTrue(game.score >= 500 + 950);
        RecordStore level = RecordStore.openRecordStore("level", false);
        // The level store keeps the reached level as one int in record 1.
        assertEquals(1, new DataInputStream(new ByteArrayInputStream(level.getRecord(1))).readInt());
        level.closeRecordStore();
        clearLevel();
        waitFor(30);
        // start keeps the stores, so the new run reads the saved level.
        start();
        toMenu();
        game.keyPressed(SELECT);
        // Two cleared levels give maxChapter 1.
        waitUntil(() -> (Integer) get(game, "maxChapter") == 1);
        game.keyPressed(DOWN);
        game.keyPressed(SELECT);
        waitFor(30);
        // 5 = 2 + 3 targets, so chapter 1 begins at level 2.
        assertEquals(5, game.boardScene.targets);
    }

    @Test
    public void levelSevenClearedWinsAndAsksForName() throws Exception
    {
        startClean();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A saved level of 6 gives maxChapter 3 on the next start, without playing the levels
        // before it.
        new DataOutputStream(bytes).writeInt(6);
        RecordStore level = RecordStore.openRecordStore("level", true);
        level.addRecord(bytes.toByteArray(), 0, 4);
        level.closeRecordStore();
        // start and not startClean, so the planted record survives.
        start();
        toMenu();
        game.keyPressed(SELECT);
        waitUntil(() -> (Integer) get(game, "maxChapter") == 3);
        // UP moves the chapter cursor from 0 round to 3.
        game.keyPressed(UP);
        game.keyPressed(SELECT);
        clearLevel();
        clearLevel();
        // After the second clear the game goes to screen 50 and not to another board, and its
        // SELECT leads to name entry on 80.
        waitFor(50);
        game.keyPressed(SELECT);
        waitFor(80);
        waitUntil(() -> midlet.display.getCurrent() instanceof Form);
    }

    @Test
    public void timeRunningOutWithLowScoreReturnsToMenu()
    {
        startClean();
        toPlay();
        // Zero time ends the board on the game thread's next tick.
        game.timeLeft = 0;
        waitFor(40);
        game.keyPressed(SELECT);
        // Score 0 beats no place of the empty table, since addScore needs a strictly higher score,
        // so no name entry comes and the menu opens on item 1.
        waitFor(60);
        assertEquals(1, game.menuIndex);
    }

    @Test
    public void pauseResumesAndMenuItemZeroContinuesTheBoard() throws Exception
    {
        startClean();
        toPlay();
        game.keyPressed(RIGHT_SOFT);
        // The pause takes effect inside keyPressed, so no wait is needed before the check.
        assertEquals(70, game.screenState);
        int time = game.timeLeft;
        // While paused, timeLeft must not move.
        Thread.sleep(300);
        assertEquals(time, game.timeLeft);
        game.keyPressed(RIGHT_SOFT);
        assertEquals(30, game.screenState);
        int[][] cells = new int[7][7];
        // A lone target far away keeps the next roll from clearing anything.
        cells[6][6] = 3;
        game.boardScene.cells = cells;
        // Down from the start: top = 7 - 2 = 5, front takes 1, right stays 3.
        game.keyPressed(DOWN);
        game.keyPressed(LEFT_SOFT);
        waitFor(60);
        // Reached from pause, the menu selects item 0, which continues the board.
        assertEquals(0, game.menuIndex);
        time = game.timeLeft;
        game.keyPressed(SELECT);
        waitFor(30);
        assertDie(1, 0, 5, 1, 3);
        // init with restarted returns at once, so the same array and the same die come back.
        assertSame(cells, game.boardScene.cells);
        // Time goes on from where it stood, less what passed while waiting.
        assertTrue(game.timeLeft <= time && game.timeLeft > time - 50);
    }
}
