/*
 * Covers the opening of the game: the sound prompt, the title, the authorization screens, pause
 * and resume, and the menu. Each test starts from empty stores. ImageLoader.paid decides whether
 * authorization succeeds, and Phone resets it to false before every test. Screen changes made
 * inside keyPressed are asserted at once, and those the game thread makes are awaited with
 * waitFor.
 */
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StartTest extends Phone
{
    @Test
    public void soundPromptLeadsToTitleWithOrWithoutMusic() throws Exception
    {
        startClean();
        // Screen 0 is the sound prompt. LEFT_SOFT answers with music on, so the player is started.
        assertEquals(0, game.screenState);
        game.keyPressed(LEFT_SOFT);
        assertEquals(5, game.screenState);
        assertEquals(Player.STARTED, player().getState());
        // A fresh start tries the other answer: music off leaves the player prefetched but not
        // playing.
        startClean();
        game.keyPressed(RIGHT_SOFT);
        assertEquals(5, game.screenState);
        assertEquals(Player.PREFETCHED, player().getState());
    }

    @Test
    public void holdingNineOnTitleShowsCustomerNumber()
    {
        startClean();
        toTitle();
        game.keyPressed(GameCanvas.KEY_NUM9);
        // The number shows only while 9 is held down.
        assertTrue((Boolean) get(game, "customerIdShown"));
        game.keyReleased(GameCanvas.KEY_NUM9);
        assertFalse((Boolean) get(game, "customerIdShown"));
    }

    @Test
    public void rightSoftKeyOnTitleEndsGame()
    {
        startClean();
        toTitle();
        game.keyPressed(RIGHT_SOFT);
        // The MIDlet ends, so the emulator's current MIDlet changes.
        waitUntil(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    @Test
    public void refusedAuthorizationShowsFailureAndRecordsNothing() throws Exception
    {
        startClean();
        toTitle();
        game.keyPressed(SELECT);
        // SELECT opens the prompt on 90. A second SELECT asks, and with paid false it ends on
        // screen 92.
        assertEquals(90, game.screenState);
        game.keyPressed(SELECT);
        waitFor(92);
        RecordStore sms = RecordStore.openRecordStore("sms", true);
        // A refused step writes nothing to the sms store.
        assertEquals(0, sms.getNumRecords());
        sms.closeRecordStore();
        // LEFT_SOFT on 92 tries the prompt again, and RIGHT_SOFT gives up and goes to the title.
        game.keyPressed(LEFT_SOFT);
        assertEquals(90, game.screenState);
        waitFor(92);
        game.keyPressed(RIGHT_SOFT);
        assertEquals(5, game.screenState);
    }

    @Test
    public void paidAuthorizationIsRecordedAndOpensMenuOnEveryStart() throws Exception
    {
        startClean();
        toMenu();
        RecordStore sms = RecordStore.openRecordStore("sms", false);
        // A paid authorization stores a record whose first byte is 3.
        assertEquals(3, sms.getRecord(1)[0]);
        sms.closeRecordStore();
        ImageLoader.paid = false;
        start();
        toTitle();
        // start keeps that record, so the title's SELECT goes through screen 10 to the menu even
        // with paid now false.
        game.keyPressed(SELECT);
        assertEquals(10, game.screenState);
        waitFor(60);
    }

    @Test
    public void pausedAuthorizationStaysOnPromptUntilResumed() throws Exception
    {
        startClean();
        toTitle();
        ImageLoader.paid = true;
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        // pauseApp sets stopping, which holds the authorization back while paused.
        access.pauseApp();
        game.keyPressed(SELECT);
        game.keyPressed(SELECT);
        Thread.sleep(500);
        // The prompt may reach 91, but no purchase is counted.
        assertTrue(game.screenState == 90 || game.screenState == 91);
        assertEquals(0, game.purchaseCount);
        // startApp clears stopping, and the authorization goes on to the menu.
        access.startApp();
        waitFor(60);
    }

    @Test
    public void menuWrapsTogglesMusicShowsHelpAndExits()
    {
        startClean();
        toMenu();
        // The menu opens on item 1.
        assertEquals(1, game.menuIndex);
        game.keyPressed(UP);
        // UP from item 1 wraps to item 5, and DOWN wraps back.
        assertEquals(5, game.menuIndex);
        game.keyPressed(DOWN);
        assertEquals(1, game.menuIndex);
        // Settings: a direction turns the sound on, confirm starts the music, and back again.
        game.keyPressed(DOWN);
        game.keyPressed(SELECT);
        game.keyPressed(RIGHT);
        game.keyPressed(SELECT);
        assertEquals(Player.STARTED, player().getState());
        game.keyPressed(SELECT);
        game.keyPressed(LEFT);
        game.keyPressed(SELECT);
        assertEquals(Player.PREFETCHED, player().getState());
        game.keyPressed(DOWN);
        game.keyPressed(DOWN);
        game.keyPressed(SELECT);
        // Item 4 opens submenuState 4, and RIGHT_SOFT closes it to 0.
        assertEquals(4, get(game, "submenuState"));
        game.keyPressed(RIGHT_SOFT);
        assertEquals(0, get(game, "submenuState"));
        game.keyPressed(DOWN);
        game.keyPressed(SELECT);
        // Item 5 ends the MIDlet.
        waitUntil(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
