/*
 * Runs a full-screen phone game as one state machine driven by screenState. A game thread ticks
 * about every 100 ms in run(), advancing timers and moving between screens, while the platform
 * calls paint, keyPressed and commandAction on its own thread, and all of them read and change the
 * same fields. Screen 10 is a loading step: run() first frees what nextState names, then builds
 * what nextScene names and sets the new screenState, bumping repaintCount along the way so the
 * loading dots move. Play is delegated to BoardScene and MenuScene, and a level clear passes
 * through the flash, bonus and picture screens before play resumes. maxLevel and purchaseCount are
 * kept in record stores, and the menu opens only once a background thread has counted three
 * successful imageLoader.authorize steps.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas
implements Runnable, CommandListener
{
    /**
     * Owning midlet; its display is swapped to the name form and back, and it is destroyed when
     * the loop ends.
     */
    private RollMid midlet;
    private Thread gameThread;
    /**
     * Ends the run loop after the current tick. Set by the right soft key on the title screen and
     * by the last main menu item.
     */
    private boolean exitRequested = false;
    /**
     * Name-entry widgets, built when loading nextScene 80 and dropped when the loader later leaves
     * screen 80.
     */
    private Form form;
    private TextField nameField;
    private Command okCommand;
    private Command backCommand;
    /**
     * Current screen: 0 sound choice, 5 title, 10 loading, 20 help before the first level, 30
     * play, 40 game over, 45 clear flash, 50 win, 52 bonus tally, 55 picture, 60 menu, 70 paused,
     * 80 name entry, 90 to 92 the screens around the authorize thread.
     */
    public int screenState;
    /**
     * Screen whose resources the loading step frees; read only while screenState is 10.
     */
    private int nextState;
    /**
     * Screen the loading step builds and then switches to.
     */
    private int nextScene;
    /**
     * Zero-based level with two levels per chapter, so level / 2 picks the chapter picture and a
     * chapter starts at chapterIndex * 2.
     */
    private int level;
    /**
     * Highest level reached, stored in the "level" record store and raised only in the clear step.
     */
    private int maxLevel;
    /**
     * Selected row on the chapter page, kept within 0..maxChapter; maxChapter is recomputed only
     * when that page paints.
     */
    private int chapterIndex;
    private int maxChapter;
    /**
     * Active page of screen 60: 0 main list, 1 chapters, 2 sound setting, 3 ranking, 4 help.
     */
    private int submenuState;
    /**
     * Selected main menu item, 0 to 5; item 0 is reachable only while restarted is set.
     */
    public int menuIndex;
    public final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Drawn one line per 20 px on screen 20 and on the help page of the menu.
     */
    private final String[] helpLines = {
        "\u64cd\u4f5c\u8bf4\u660e\uff1a", "2\u4e0a 8\u4e0b 4\u5de6 6\u53f3\u6216", "\u5bfc\u822a\u65b9\u5411\u952e\u63a7\u5236\u8272\u5b50", "\u6309\u65b9\u5411\u79fb\u52a8\u4e00\u683c", "\u5de6\u8f6f\u952e:\u786e\u5b9a/\u4e3b\u83dc\u5355", "\u53f3\u8f6f\u952e:\u8fd4\u56de/\u6682\u505c"
    };
    private Image titleImage;
    private Image helpImage;
    private Image confirmImage;
    private Image backImage;
    /**
     * Loaded from menu0.png to menu4.png. Index 0 is the main background, 1 the chapter
     * background, 2 the strip of item labels, 3 the frame behind items, 4 the strip of chapter
     * labels.
     */
    private Image[] menuImages;
    private Image sceneImage;
    private Image numberImage;
    private Image frameImage;
    private Image timelineImage;
    private Image winImage;
    private Image overImage;
    private Image pictureImage;
    private Image grayImage;
    public Random random;
    /**
     * Tick counter whose meaning depends on the screen: the title blink cycle, the wait before
     * leaving the game-over, win, picture and prompt screens, and the blink on screen 91. Keys
     * jump it to the limit to skip a wait.
     */
    private int frameCounter;
    /**
     * Counts from 10 down to 0 during the clear flash; the stripes widen as it falls.
     */
    private int fadeFrames;
    /**
     * Value 1 to 3. Bit 0 draws vertical stripes, bit 1 horizontal ones, so 3 draws both.
     */
    private int flashMask;
    /**
     * Added to score on each clear; loadScene resets it to 500.
     */
    public int levelBonus;
    public int score;
    /**
     * Loading progress: each load or unload step bumps it, paint shows one of four dot patterns by
     * its value mod 4, and the loader clears it when done.
     */
    public int repaintCount;
    /**
     * Play time in ticks of about 100 ms. Play takes one per tick, the bar is drawn from it, and
     * the bonus screen shows it divided by 10 as whole seconds.
     */
    public int timeLeft;
    /**
     * Play scenes handed this canvas. loadScene calls init on each with level and restarted, and
     * unloadScene calls release.
     */
    public MenuScene die;
    public BoardScene boardScene;
    /**
     * Set when the player leaves play with the left soft key. It lets menu item 0 reload the same
     * level, makes the menu wrap over 0 to 5 rather than 1 to 5, and is passed to both scene
     * inits.
     */
    private boolean restarted = false;
    private boolean soundOn = true;
    /**
     * Read after each board update; when true, the clear flash starts. loadScene resets it.
     */
    public boolean levelReady = false;
    /**
     * The one current track; playTrack replaces it and closeMusic closes it and sets it to null.
     */
    private Player player;
    private ScoreTable scoreTable;
    private RecordStore recordStore;
    /**
     * Corner image on the title screen; index 1 is shown once purchaseCount reaches 3.
     */
    Image [] moneyImages;
    ImageLoader imageLoader;
    /**
     * Count of successful authorize steps, saved as one byte in the "sms" store. At 3 or more, the
     * title screen opens the menu instead of screen 90.
     */
    byte purchaseCount;
    /**
     * Read by the authorize thread; when set, the thread leaves its loop and puts the screen back
     * to 90.
     */
    boolean stopping; 
    /**
     * True only while key 9 is held on the title screen.
     */
    private boolean customerIdShown = false;

    /**
     * Starts at screen 0 with the counters cleared. The stored purchaseCount and maxLevel are read
     * before the scenes are built. Nothing advances until startThread runs run().
     */
    public GameCanvas(RollMid midlet)
    {
 	this.midlet = midlet;
        random = new Random();
        screenState = 0;
        nextState = 0;
	nextScene = 0;
        frameCounter = 0;
        repaintCount = 0;
	imageLoader=new ImageLoader(this.midlet,"/game.png");
        // Must come before any drawing of screen 5, since purchaseCount chooses the corner image
        // and the title key's target.
        loadSettings(); 
        loadLevel();
        die = new MenuScene(this);
        boardScene = new BoardScene(this);
    }

    /**
     * Draws the text at four 1 px offsets in outlineColor, then in textColor on top.
     */
    private static void drawOutlinedText(Graphics g, String str, int x, int y, int anchor, int outlineColor, int textColor)
    {
        g.setColor(outlineColor);
        g.drawString(str, x - 1, y, anchor);
        g.drawString(str, x, y - 1, anchor);
        g.drawString(str, x + 1, y, anchor);
        g.drawString(str, x, y + 1, anchor);
        g.setColor(textColor);
        g.drawString(str, x, y, anchor);
    }

    /**
     * run() does all timed work, so screens and timers stay still until this is called.
     */
    public final void startThread()
    {
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Hiding the canvas mid-play switches to the pause screen. run() takes time only in state 30,
     * so time stops until the right soft key resumes.
     */
    protected final void hideNotify()
    {
        if(screenState == 30)
            screenState = 70;
        if(soundOn)
            stopMusic();
    }

    /**
     * Music comes back on return unless the game is paused; play itself resumes only from screen
     * 70.
     */
    protected final void showNotify() {
        if(screenState != 70 && soundOn)
            playMusic();
    }

    /**
     * Reached on the game thread once run() leaves its loop. It hands shutdown to the midlet.
     */
    private void quit()
    {
        gameThread = null;
        try {
			midlet.destroyApp(true);
			midlet = null;
		} 
        catch (MIDletStateChangeException ex) {
			ex.printStackTrace();
		}
    }

    /**
     * Loads the title picture and both corner images, then prepares the looping menu track without
     * starting it. The caller decides whether to start it with playMusic.
     */
    private void loadTitle() {
        try
        {
            titleImage = Image.createImage("/menu0.png");
            repaintCount++;
            repaint();
            moneyImages =new Image[2];
			moneyImages[0]=Image.createImage("/money0.png");
			moneyImages[1]=Image.createImage("/money1.png");
			repaintCount++;
            repaint();
        }
        catch(IOException ioexception) {
            ioexception.printStackTrace();
        }
        // Runs even if an image failed to load, so the track is prepared in every case.
        playTrack(0);
    }

    /**
     * Closes the menu track and drops the title images. Each step repaints so the loading dots
     * advance.
     */
    private void unloadTitle()
    {
        closeMusic();
        titleImage = null;
        repaintCount++;
        repaint();
        moneyImages=null;
        repaintCount++;
        repaint();
    }

    /**
     * Prepares the menu track, builds a ScoreTable for the ranking page, and loads menu0 to menu4
     * plus the help, confirm and back images. One repaint per step feeds the loading animation.
     */
    private void loadMenu()
    {
        playTrack(0);
        scoreTable = new ScoreTable();
        repaintCount++;
        repaint();
        frameCounter = 0;
        menuImages = new Image[5];
        // One try covers every load, so an IOException leaves all images after the failing one
        // null.
        try
        {
            for(int i = 0; i < menuImages.length; i++) {
                menuImages[i] = Image.createImage("/menu" + i + ".png");
                repaintCount++;
                repaint();
            }
            helpImage = Image.createImage("/help.png");
            repaintCount++;
            repaint();
            confirmImage = Image.createImage("/confirm.png");
            repaintCount++;
            repaint();
            backImage = Image.createImage("/back.png");
            repaintCount++;
            repaint();
        }
        catch (IOException ioexception){
            ioexception.printStackTrace();
        }
    }

    private void unloadMenu() {
        closeMusic();
        scoreTable = null;
        repaintCount++;
        repaint();
        menuImages = null;
        repaintCount++;
        repaint();
        helpImage = null;
        repaintCount++;
        repaint();
        backImage = null;
        repaintCount++;
        repaint();
        confirmImage = null;
        repaintCount++;
        repaint();
    }

    /**
     * Sets up level play. It prepares the play track, inits both scenes with level and restarted,
     * clears levelReady, resets the bonus to 500 and loads the play images. frameCounter is zeroed
     * last.
     */
    private void loadScene()
    {
        playTrack(1);
        die.init(level,restarted);
        repaintCount++;
        repaint();
        boardScene.init(level, restarted);
        repaintCount++;
        repaint();
        levelReady = false;
        levelBonus = 500;
        try
        {
            sceneImage = Image.createImage("/scene.png");
            repaintCount++;
            repaint();
            numberImage = Image.createImage("/num.png");
            repaintCount++;
            repaint();
            frameImage = Image.createImage("/kuang.png");
            repaintCount++;
            repaint();
            timelineImage = Image.createImage("/timeline.png");
            repaintCount++;
            repaint();
            // Two levels share a picture: levels 0 and 1 use pic1, and levels 6 and 7 use pic4.
            // From level 8 up, pictureImage keeps whatever it already holds.
            switch(level / 2)
            {
	            case 0 : 
            	pictureImage = Image.createImage("/pic1.png");
            	break;
	            case 1: 
            	pictureImage = Image.createImage("/pic2.png");
            	break;
	            case 2: 
            	pictureImage = Image.createImage("/pic3.png");
            	break;
	            case 3: 
            	pictureImage = Image.createImage("/pic4.png");
            	break;
	            default:
            	break;
            }
            repaintCount++;
            repaint();
        }
        catch(IOException ioexception) {
            ioexception.printStackTrace();
        }
        frameCounter = 0;
    }

    /**
     * Frees the scenes, the music and the play images but keeps pictureImage, because the picture
     * screen after a clear still draws it. The unload step for screen 55 frees it.
     */
    private void unloadScene()
    {
        die.release();
        repaintCount++;
        repaint();
        boardScene.release();
        repaintCount++;
        repaint();
        closeMusic();
        sceneImage = null;
        repaintCount++;
        repaint();
        numberImage = null;
        repaintCount++;
        repaint();
        frameImage = null;
        repaintCount++;
        repaint();
        timelineImage = null;
        repaintCount++;
        repaint();
    }

    /**
     * Clears the 176x208 screen to white, then draws the screen chosen by screenState. Several
     * screens paint over it in black.
     */
    protected final void paint(Graphics g)
    {
        g.setFont(font);
        g.setClip(0, 0, 176, 208);
        g.setColor(0xffffff);
        g.fillRect(0, 0, 176, 208);
        switch(screenState) {
	        default:
	            break;
	
	        case 0: 
	            g.setColor(0);
	            g.fillRect(0, 0, 176, 208);
	            g.setColor(0xffffff);
	            // The bottom-left and bottom-right anchors place the labels over the soft keys.
	            g.drawString("\u662f\u5426\u5f00\u542f\u97f3\u4e50\uff1f", 88, 104, Graphics.HCENTER | Graphics.BOTTOM);
	            g.drawString("\u662f", 0, 208, Graphics.LEFT | Graphics.BOTTOM);
	            g.drawString("\u5426", 176, 208, Graphics.RIGHT | Graphics.BOTTOM);
	            break;
	
	        case 5: 
	            g.drawImage(titleImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
	            g.setColor(0);
	            if(customerIdShown)
	            {
	                // Shown only while key 9 is held; keyReleased hides it again.
	                g.drawString("\u5ba2\u6237\u7f16\u53f7=" + imageLoader.customerId, 0, 0, 0);
	            }
	            g.setColor(0xff0000);
	            // run() cycles frameCounter through 0..60, so the two prompt lines are hidden on
	            // every third tick, for example at 0, 3 and 6.
	            if(frameCounter % 3 != 0)
	            {
	                drawOutlinedText(g, "\u6309\u4efb\u610f\u952e\u786e\u5b9a", 88, 104, Graphics.HCENTER | Graphics.BOTTOM, 0xffffff, 0);
	                drawOutlinedText(g, "\u5f00\u542f\u65e0\u9650\u4e50\u8da3", 88, 104, Graphics.HCENTER | Graphics.TOP, 0xffffff, 0);
	            }
	            // Needs loadTitle to have filled moneyImages first.
	            if (purchaseCount>=3) 
	            {
	            	g.drawImage(moneyImages[1],  0, 208, Graphics.LEFT | Graphics.BOTTOM);
	            }
	            else 
	            {
	            	g.drawImage(moneyImages[0],  0, 208, Graphics.LEFT | Graphics.BOTTOM);
	            }
	            break;
	
	        case 10: 
	            g.setColor(0);
	            g.fillRect(0, 0, 176, 208);
	            g.setColor(0xffffff);
	            // repaintCount grows with each load step, so the dots cycle through four lengths
	            // as loading goes on.
	            switch(repaintCount % 4)
	            {
	                case 0:
	                    g.drawString("\u8bfb\u53d6\u4e2d...", 50, 50, Graphics.LEFT | Graphics.TOP);
	                    break;
	
	                case 1:
	                    g.drawString("\u8bfb\u53d6\u4e2d....", 50, 50, Graphics.LEFT | Graphics.TOP);
	                    break;
	
	                case 2:
	                    g.drawString("\u8bfb\u53d6\u4e2d.....", 50, 50, Graphics.LEFT | Graphics.TOP);
	                    break;
	
	                case 3:
	                    g.drawString("\u8bfb\u53d6\u4e2d......", 50, 50, Graphics.LEFT | Graphics.TOP);
	                    break;
	
	                default:
	                    break;
	            }
	            break;
	
	        case 20: 
	            g.setColor(0);
	            g.fillRect(0, 0, 176, 208);
	            g.setColor(0xffffff);
	            for(int i = 0; i < helpLines.length; i++)
	            {
	                // Lines are placed at y = 20, 40, 60 and so on.
	                g.drawString(helpLines[i], 15, 20 * (i + 1), Graphics.LEFT | Graphics.TOP);
	            }
	
	            break;
	
	        case 30: 
	            // Layers are drawn back to front: picture, scene frame and time bar, then score,
	            // board, and the die on top.
	            drawTimeBar(g);
	            drawStatusBar(g);
	            boardScene.draw(g);
	            die.draw(g);
	            break;
	
	        case 40:
	            g.drawImage(overImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
	            break;
	
	        case 45:
	            drawFlashStripes(g);
	            break;
	
	        case 50:
	            g.drawImage(winImage, 0, 0, Graphics.LEFT | Graphics.TOP);
	            break;
	
	        case 52: 
	            g.drawImage(helpImage, 0, 0, Graphics.LEFT | Graphics.TOP);
	            g.setColor(0);
	            // Whole seconds only; for example, 257 ticks show as 25.
	            g.drawString("\u5269\u4f59\u65f6\u95f4\uff1a" + timeLeft / 10, 20, 50, Graphics.LEFT | Graphics.TOP);
	            g.drawString("\u5173\u5361\u5956\u52b1\uff1a" + levelBonus, 20, 70, Graphics.LEFT | Graphics.TOP);
	            g.drawString("\u603b    \u5206\uff1a" + score, 20, 90, Graphics.LEFT | Graphics.TOP);
	            break;
	
	        case 55: 
	            g.drawImage(pictureImage, 0, 0, Graphics.LEFT | Graphics.TOP);
	            // level has already been raised by the clear, so an odd value means the first
	            // level of the pair is done and the picture is grayed. After the second level, it
	            // is shown clear.
	            if(level % 2 == 1)
	            {
	                g.drawImage(grayImage, 0, 0, Graphics.LEFT | Graphics.TOP);
	            }
	            break;
	
	        case 60:
	            switch(submenuState)
	            {
	                case 0:
	                    drawMenu(g);
	                    break;
	
	                case 1:
	                    // The keys on this page rely on this value. For example, maxLevel 5 gives
	                    // 2, so chapters 0 to 2 can be chosen; from maxLevel 6 up it is capped at
	                    // 3.
	                    maxChapter = maxLevel / 2;
	                    if(maxChapter > 3)
	                    {
	                        maxChapter = 3;
	                    }
	                    // Four item frames spaced 40 px apart, one per chapter.
	                    g.drawImage(menuImages[1], 0, 0, Graphics.LEFT | Graphics.TOP);
	                    g.drawImage(menuImages[3], 5, 20, Graphics.LEFT | Graphics.TOP);
	                    g.drawImage(menuImages[3], 5, 60, Graphics.LEFT | Graphics.TOP);
	                    g.drawImage(menuImages[3], 5, 100, Graphics.LEFT | Graphics.TOP);
	                    g.drawImage(menuImages[3], 5, 140, Graphics.LEFT | Graphics.TOP);
	                    // Unlocked chapters fall through so every lower chapter is drawn too
	                    switch(maxChapter)
	                    {
	                        case 3: 
	                            // Each clip is a 60x14 window into the label strip. Here the strip
	                            // is drawn at y 104 and clipped from y 146, which shows strip rows
	                            // 42 to 55, so chapter k's label lies 14k px down the strip.
	                            g.setClip(12, 146, 60, 14);
	                            g.drawImage(menuImages[4], 12, 104, Graphics.LEFT | Graphics.TOP);
	
	                        case 2: 
	                            g.setClip(12, 106, 60, 14);
	                            g.drawImage(menuImages[4], 12, 78, Graphics.LEFT | Graphics.TOP);
	
	                        case 1: 
	                            g.setClip(12, 66, 60, 14);
	                            g.drawImage(menuImages[4], 12, 52, Graphics.LEFT | Graphics.TOP);
	
	                        case 0: 
	                            g.setClip(12, 26, 60, 14);
	                            g.drawImage(menuImages[4], 12, 26, Graphics.LEFT | Graphics.TOP);
	                            break;
	                    }
	                    // The switch left the clip on chapter 0's window, so it must be reset
	                    // before the highlight is drawn.
	                    g.setClip(0, 0, 176, 208);
	                    g.setColor(0xffff00);
	                    // Two nested rectangles make a 2-pixel yellow border around the selected
	                    // chapter's frame. The rows are 40 px apart.
	                    switch(chapterIndex)
	                    {
	                        case 0: 
	                            g.drawRect(5, 20, 74, 25);
	                            g.drawRect(4, 19, 76, 27);
	                            break;
	
	                        case 1: 
	                            g.drawRect(5, 60, 74, 25);
	                            g.drawRect(4, 59, 76, 27);
	                            break;
	
	                        case 2: 
	                            g.drawRect(5, 100, 74, 25);
	                            g.drawRect(4, 99, 76, 27);
	                            break;
	
	                        case 3: 
	                            g.drawRect(5, 140, 74, 25);
	                            g.drawRect(4, 139, 76, 27);
	                            break;
	                    }
	                  
	                    break;
	
	                case 2: 
	                    g.setColor(0);
	                    g.fillRect(0, 0, 176, 208);
	                    g.setColor(0xffffff);
	                    g.drawString("\u6e38\u620f\u8bbe\u7f6e", 88, 30, Graphics.HCENTER | Graphics.TOP);
	                    if(soundOn)
	                    {
	                        g.drawString("\u58f0\u97f3\u3000\u3000\u5f00", 88, 60, Graphics.HCENTER | Graphics.TOP);
	                    } else
	                    {
	                        g.drawString("\u58f0\u97f3\u3000\u3000\u5173", 88, 60, Graphics.HCENTER | Graphics.TOP);
	                    }
	                    g.drawImage(confirmImage, 0, 208, Graphics.LEFT | Graphics.BOTTOM);
	                    g.drawImage(backImage, 176, 208, Graphics.RIGHT | Graphics.BOTTOM);
	                    break;
	
	                case 3:
	                    g.setColor(0);
	                    g.fillRect(0, 0, 176, 208);
	                    // drawRanking fills its own black background, so this fill is repeated
	                    // there.
	                    drawRanking(g);
	                    g.drawImage(backImage, 176, 208, Graphics.RIGHT | Graphics.BOTTOM);
	                    break;
	
	                case 4: 
	                    g.drawImage(helpImage, 0, 0, Graphics.LEFT | Graphics.TOP);
	                    g.setColor(0);
	                    g.drawString("\u5e2e\u52a9\u8bf4\u660e", 88, 7, Graphics.HCENTER | Graphics.TOP);
	                    for(int i = 0; i < helpLines.length; i++)
	                    {
	                        g.drawString(helpLines[i], 15, 40 + i * 20, Graphics.LEFT | Graphics.TOP);
	                    }
	
	                    g.drawImage(confirmImage, 0, 208, Graphics.LEFT | Graphics.BOTTOM);
	                    g.drawImage(backImage, 176, 208, Graphics.RIGHT | Graphics.BOTTOM);
	                    break;
	            }
	            break;
	
	        case 70: 
	            drawTimeBar(g);
	            drawStatusBar(g);
	            drawOutlinedText(g, "\u6e38\u620f\u6682\u505c\u4e2d", 88, 104, Graphics.HCENTER | Graphics.BOTTOM, 0xffff00, 0xff0000);
	            break;
	
	        // Nothing is drawn because the name form is the current displayable.
	        case 80: 
	            break;
	
	        case 90: 
	            g.setColor(0);
	            g.fillRect(0, 0, 176, 208);
	            g.setColor(0xffffff);
	            g.drawString("\u7cfb\u7edf\u5c06\u8fde\u63a5\u7f51\u7edc\u8fdb\u884c\u6e38", 88, 30, Graphics.HCENTER | Graphics.TOP);
	            g.drawString("\u620f\u6388\u6743\uff0c\u8bf7\u786e\u8ba4\u60a8\u7684\u624b", 88, 50, Graphics.HCENTER | Graphics.TOP);
	            g.drawString("\u673a\u80fd\u8fde\u63a5\u7f51\u7edc\uff0c\u4e00\u822c\u7684", 88, 70, Graphics.HCENTER | Graphics.TOP);
	            g.drawString("\u63a5\u5165\u70b9\u53ef\u9009\u62e9\u79fb\u52a8\u68a6\u7f51", 88, 90, Graphics.HCENTER | Graphics.TOP);
	            // This label sits over the left soft key. Any key except the right soft key skips
	            // the wait on this screen.
	            g.drawString("\u786e\u5b9a", 0, 208, Graphics.LEFT | Graphics.BOTTOM);
	            break;
	
	        case 91: 
	            g.setColor(0);
	            g.fillRect(0, 0, 176, 208);
	            g.setColor(0xffffff);
	            g.drawString("\u7cfb\u7edf\u6b63\u5728\u8fdb\u884c\u8f6f\u4ef6\u6388\u6743", 88, 20, Graphics.HCENTER | Graphics.TOP);
	            g.drawString("\u8bf7\u8010\u5fc3\u7b49\u5f85\uff0c\u5373\u523b\u5f00\u542f", 88, 40, Graphics.HCENTER | Graphics.TOP);
	            g.drawString("\u7cbe\u5f69\u6e38\u620f\u54e6\uff01", 88, 60, Graphics.HCENTER | Graphics.TOP);
	            g.drawString("\u63d0\u793a:\u4e00\u822c\u53ef\u9009\u62e9\u79fb\u52a8", 88, 80, Graphics.HCENTER | Graphics.TOP);
	            g.drawString("\u68a6\u7f51\u4f5c\u4e3a\u63a5\u5165\u70b9", 88, 100, Graphics.HCENTER | Graphics.TOP);
	            // paint advances frameCounter here because run() has no case for screen 91. It
	            // wraps after 120.
	            frameCounter++;
	            if(frameCounter > 120)
	            {
	                frameCounter = 0;
	            }
	            // The status line turns yellow on one frame in three.
	            if(frameCounter % 3 == 0)
	            {
	                g.setColor(0xffff00);
	            } else
	            {
	                g.setColor(0xffffff);
	            }
	            g.drawString("\u7cfb\u7edf\u6388\u6743\u4e2d...", 88, 120, Graphics.HCENTER | Graphics.TOP);
	            break;
	
	        case 92: 
	            g.setColor(0);
	            g.fillRect(0, 0, 176, 208);
	            g.setColor(0xffffff);
	            g.drawString("\u6388\u6743\u5931\u8d25\uff0c\u8bf7\u786e\u8ba4\u60a8\u7684", 88, 50, Graphics.HCENTER | Graphics.TOP);
	            g.drawString("\u624b\u673a\u5df2\u5f00\u901aGRPS\u5e76\u80fd", 88, 70, Graphics.HCENTER | Graphics.TOP);
	            g.drawString("\u8fde\u63a5\u7f51\u7edc,\u5f00\u901a\u65b9\u6cd5\u8bf7", 88, 90, Graphics.HCENTER | Graphics.TOP);
	            g.drawString("\u54a8\u8be210086", 88, 110, Graphics.HCENTER | Graphics.TOP);
	            // The left soft key retries by going back to screen 90.
	            g.drawString("\u518d\u8bd5\u4e00\u6b21", 0, 208, Graphics.LEFT | Graphics.BOTTOM);
	            break;
        }
    }

    /**
     * Covers the picture with black stripes 16 px apart: 11 columns span 176 px and 13 rows span
     * 208 px. Width is (10 - fadeFrames) * 2 + 2, so fadeFrames 10 gives 2 px and 0 gives 22 px,
     * which is wider than the gap and closes the screen.
     */
    private void drawFlashStripes(Graphics g)
    {
        g.setClip(0, 0, 176, 208);
        g.drawImage(pictureImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        g.drawImage(sceneImage, 88, 12, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0);
        if((flashMask & 1) == 1)
        {
            for(int i = 0; i < 11; i++)
            {
                g.fillRect(16 * i, 0, (10 - fadeFrames) * 2 + 2, 208);
            }

        }
        if((flashMask >> 1 & 1) == 1)
        {
            for(int i = 0; i < 13; i++)
            {
                g.fillRect(0, 16 * i, 176, (10 - fadeFrames) * 2 + 2);
            }

        }
    }

    // Draws the digits right to left from a strip of 11-pixel-wide glyphs
    private void drawNumber(Graphics g, int value, int x, int y) {
        int digit;
        int pos = 0;
        int rest = value;
        // The do-while always draws at least one glyph, so a value of 0 shows a single zero.
        do
        {
            // Digits come from least significant to most. 305 drawn at x 54 puts the 5 in the cell
            // at 54, the 0 at 43 and the 3 at 32.
            digit = rest % 10;
            rest /= 10;
            // The clip limits drawing to one 11x13 cell. The strip is shifted left by digit * 11,
            // so the glyph for that digit lands in the cell.
            g.setClip(x - pos * 11, y, 11, 13);
            g.drawImage(numberImage, (x - pos * 11) - digit * 11, y, Graphics.LEFT | Graphics.TOP);
            pos++;
        } while(rest > 0);
        g.setClip(0, 0, 176, 208);
    }

    /**
     * The score number is right-aligned so that its last digit sits at x 54.
     */
    private void drawStatusBar(Graphics g)
    {
        g.drawImage(frameImage, 5, 5, Graphics.LEFT | Graphics.TOP);
        drawNumber(g, score, 54, 11);
    }

    /**
     * Draws the main menu. Only a 64x16 window of the label strip is shown, at y 176.
     */
    private void drawMenu(Graphics g)
    {
        g.drawImage(menuImages[0], 0, 0, Graphics.LEFT | Graphics.TOP);
        g.drawImage(menuImages[3], 88, 171, Graphics.TOP | Graphics.HCENTER);
        // The strip's offset picks which 16-px row shows in the window: row = (176 - y) / 16. So
        // item 1 shows row 0, item 0 row 1, and items 2 to 5 rows 2 to 5.
        g.setClip(56, 176, 64, 16);
        switch(menuIndex)
        {
            case 0: 
                g.drawImage(menuImages[2], 88, 160, Graphics.TOP | Graphics.HCENTER);
                break;

            case 1: 
                g.drawImage(menuImages[2], 88, 176, Graphics.TOP | Graphics.HCENTER);
                break;

            case 2: 
                g.drawImage(menuImages[2], 88, 144, Graphics.TOP | Graphics.HCENTER);
                break;

            case 3: 
                g.drawImage(menuImages[2], 88, 128, Graphics.TOP | Graphics.HCENTER);
                break;

            case 4: 
                g.drawImage(menuImages[2], 88, 112, Graphics.TOP | Graphics.HCENTER);
                break;

            case 5: 
                g.drawImage(menuImages[2], 88, 96, Graphics.TOP | Graphics.HCENTER);
                break;
        }
    }

    /**
     * Draws the play background and the remaining time bar.
     */
    private void drawTimeBar(Graphics g)
    {
        g.drawImage(pictureImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        g.drawImage(sceneImage, 88, 12, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(timelineImage, 176, 0, Graphics.RIGHT | Graphics.TOP);
        g.setColor(0xffff00);
        // The bar width is timeLeft * 8 / 100. For example, 1000 ticks give 80 px and 125 give 10.
        g.fillRect(84, 4, (timeLeft * 8) / 100, 4);
    }

    /**
     * Runs on the platform's event thread. Apart from the title load on screen 0 and music calls,
     * it only changes fields. Loads are requested by setting nextState, nextScene and screenState
     * 10, and run() then does them.
     */
    protected final void keyPressed(int key_code) {
        switch(screenState)
        {
	        default:
	            break;
	
	        case 0: 
	            switch(key_code)
	            {
	                default:
	                    break;
	
	                // On this Nokia canvas -6 is the left soft key and -7 the right. -5 is select,
	                // -1..-4 are up, down, left and right.
	                case -7:
	                    // With soundOn false, every later playMusic call does nothing until the
	                    // settings page turns sound on.
	                    soundOn = false;
	                    loadTitle();
	                    screenState = 5;
	                    break;
	
	                case -6:
	                    soundOn = true;
	                    loadTitle();
	                    // loadTitle has just prepared the menu track, so the player is PREFETCHED
	                    // and can start.
	                    playMusic();
	                    screenState = 5;
	                    break;
	            }
	            break;
	
	        case 5: 
	            switch(key_code)
	            {
	                case -7:
	                    exitRequested = true;
	                    closeMusic();
	                    break;
	                // keyReleased clears this when 9 is let go.
	                case KEY_NUM9:
	                	customerIdShown = true;
	                	break;
	                default:
	                // Every other key leaves the title. With three steps counted it loads the
	                // menu; otherwise it opens the prompt screen.
	                if(purchaseCount >=3)
	                 { 
	                	nextState = 5;
	                    screenState = 10;
	                    nextScene=60;
	                    frameCounter = 0;
	                }
	                else 
	                {
	                	screenState = 90;
	                     frameCounter = 0;
	                }
	                    break;
	            }
	            break;
	
	        // Keys are ignored while loading, so a request cannot change nextState or nextScene
	        // halfway.
	        case 10: 
	            break;
	
	        case 20: 
	            switch(key_code)
	            {
	                case -7:
	                case -6:
	                case -5:
	                case KEY_NUM5:
	                    // The scene was already loaded when nextScene 20 was built, so play can
	                    // start at once.
	                    screenState = 30;
	                    break;
	            }
	            break;
	
	        case 30: 
	            switch(key_code)
	            {
	                case -7:
	                    screenState = 70;
	                    break;
	
	                case -6:
	                    // restarted is passed to die.init and boardScene.init when item 0 reloads
	                    // the scene at the same level.
	                    restarted = true;
	                    // Unloads the scene and opens the menu. Because restarted is set, the menu
	                    // opens on item 0.
	                    nextState = 30;
	                    screenState = 10;
	                    nextScene=60;
	                    break;
	
	                case -4: 
	                case KEY_NUM6:
	                    // Each move also tries to start the track, so a stopped or ended track
	                    // gets a start attempt.
	                    playMusic();
	                    die.moveRight();
	                    break;
	
	                case -3:
	                case KEY_NUM4:
	                    playMusic();
	                    die.moveLeft();
	                    break;
	
	                case -2:
	                case KEY_NUM8:
	                    playMusic();
	                    die.moveDown();
	                    break;
	
	                case -1:
	                case KEY_NUM2:
	                    playMusic();
	                    die.moveUp();
	                    break;
	            }
	            break;
	
	        case 40: 
	            switch(key_code)
	            {
	                case -5:
	                case -6:
	                case KEY_NUM5:
	                    // Jumps to the limit that run() checks, so the next tick leaves the
	                    // game-over screen.
	                    frameCounter = 40;
	                    break;
	            }
	            break;
	
	        case 45:
	            break;
	
	        case 50: 
	            switch(key_code)
	            {
	                case -5:
	                case -6:
	                case KEY_NUM5:
	                    frameCounter = 20;
	                    break;
	            }
	            break;
	
	        case 52:
	            switch(key_code)
	            {
	                case -5:
	                case -6:
	                case KEY_NUM5:
	                    // Pays all remaining whole seconds at once at 10 points each, the same
	                    // rate run() pays per tick. timeLeft 257 adds 250, and the 7 ticks left
	                    // over are dropped.
	                    score += (timeLeft / 10) * 10;
	                    timeLeft = 0;
	                    break;
	            }
	            break;
	
	        case 55:
	            switch(key_code)
	            {
	                case -5:
	                case -6:
	                case KEY_NUM5:
	                    frameCounter = 50;
	                    break;
	            }
	            break;
	
	        case 60: 
	            switch(submenuState)
	            {
	                case 0:
	                    switch(key_code)
	                    {
	                        case -4:
	                        case -2:
	                        case KEY_NUM6:
	                        case KEY_NUM8:
	                            // The main list wraps with restarted set over 0 to 5. Without it,
	                            // item 0 is skipped: down from 5 gives 1, and up from 1 gives 5.
	                            menuIndex++;
	                            if(restarted)
	                            {
	                                if(menuIndex > 5)
	                                {
	                                    menuIndex = 0;
	                                }
	                            } else
	                            if(menuIndex > 5)
	                            {
	                                menuIndex = 1;
	                            }
	                            break;
	
	                        case -3:
	                        case -1:
	                        case KEY_NUM2:
	                        case KEY_NUM4:
	                            menuIndex--;
	                            if(restarted)
	                            {
	                                if(menuIndex < 0)
	                                {
	                                    menuIndex = 5;
	                                }
	                            } else
	                            if(menuIndex < 1)
	                            {
	                                menuIndex = 5;
	                            }
	                            break;
	
	                        case -7:
	                            break;
	
	                        case -6:
	                        case -5:
	                        case KEY_NUM5:
	                                // Item 0 reloads play at the current level, items 1 to 4 open
	                                // pages, and item 5 ends the loop.
	                                switch(menuIndex)
                                {
                                    default:
                                        break;
	
                                    case 0: 
                                        nextState = 60;
                                        screenState = 10;
                                        nextScene=30;
                                        break;
	
                                    case 1: 
                                        // The chapter page always opens on chapter 0.
                                        submenuState = 1;
                                        chapterIndex = 0;
                                        break;
	
                                    case 2: 
                                        submenuState = 2;
                                        break;
	
                                    case 3: 
                                        submenuState = 3;
                                        break;
	
                                    case 4: 
                                        submenuState = 4;
                                        break;
	
                                    case 5: 
                                        // Music is closed before the loop ends and quit destroys
                                        // the midlet.
                                        closeMusic();
                                        exitRequested = true;
                                        break;
                                }
	                            break;
	                    }
	                    break;
	
	                case 1: 
	                    switch(key_code)
	                    {
	                        case -2:
	                        case KEY_NUM8:
	                            chapterIndex++;
	                            // Wraps within 0..maxChapter. maxChapter comes from the last paint
	                            // of this page.
	                            if(chapterIndex > maxChapter)
	                            {
	                                chapterIndex = 0;
	                            }
	                            break;
	
	                        case -1:
	                        case KEY_NUM2:
	                            chapterIndex--;
	                            if(chapterIndex < 0)
	                            {
	                                chapterIndex = maxChapter;
	                            }
	                            break;
	
	                        case -7:
	                            submenuState = 0;
	                            break;
	
	                        case -6:
	                        case -5:
	                        case KEY_NUM5:
	                            // A new chapter run clears restarted and score. Chapter 0 shows
	                            // the help screen before play, and other chapters go straight to
	                            // play; both paths load the scene.
	                            restarted = false;
	                            score = 0;
	                            level = chapterIndex * 2;
	                            if(level == 0)
	                            {
	                                nextState = 60;
	                                screenState = 10;
	                                nextScene=20;
	                            } else
	                            {
	                                nextState = 60;
	                                screenState = 10;
	                                nextScene=30;
	                            }
	                            break;
	                    }
	                    break;
	
	                case 2: 
	                    switch(key_code){
		                    case -7:
		                    case -6:
		                    case -5:
		                    case KEY_NUM5:
		                        // Applies the flag the arrow keys toggled: it starts the prepared
		                        // player or stops and rewinds it.
		                        if(soundOn){
		                        	playMusic();
		                         }
		                        else {
		                        	stopMusic();
		                        }
		                        submenuState = 0;
		                        break;
		
		                    case -4:
		                    case -3:
		                    case -2:
		                    case -1:
		                    case KEY_NUM2:
		                    case KEY_NUM4:
		                    case KEY_NUM6:
		                    case KEY_NUM8:
		                    	// Directions only flip the flag. Confirm or back applies it by
		                    	// starting or stopping the music.
		                    	soundOn = !soundOn;
		                        break;
	                    }
	                    break;
	
	                case 3: 
	                    if(key_code == -7){	
	                        submenuState = 0;
	                    }
	                    break;
	
	                case 4: 
	                    switch(key_code)
	                    {
	                        case -7:
	                        case -6:
	                            submenuState = 0;
	                            break;
	                    }
	                    break;
	            }
	            break;
	
	        case 70: 
	            // Only the right soft key leaves the pause. Play time resumes because run() counts
	            // only in state 30.
	            if(key_code == -7)
	            {
	                screenState = 30;
	            }
	            break;
	
	        case 80: 
	            break;
	
	        case 90: 
	            // The right soft key returns to the title. Any other key sets frameCounter to 30,
	            // which makes run() start the authorize thread on its next tick.
	            if(key_code == -7)
	            {
	                screenState = 5;
	            } else
	            {
	                frameCounter = 30;
	            }
	            break;
	
	        case 91: 
	            if(key_code == -7){
		            screenState = 5;
		            }
	            break;
	
	        case 92:
	            switch(key_code)
	            {
	                case -7:
	                    screenState = 5;
	                    break;
	
	                case -5:
	                case -6:
	                case KEY_NUM5:
	                    // Going back to 90 waits out the 30 ticks again before a new thread is
	                    // started.
	                    screenState = 90;
	                    break;
	            }
	            break;
        }
    }

    /**
     * Only screen 5 reacts to releases: it hides the id when key 9 is let go.
     */
    protected final void keyReleased(int key_code)
    {
        switch(screenState)
        {
        case 5: 
            if(key_code == KEY_NUM9)
            {
                customerIdShown = false;
            }
            break;
        }
    }

    /**
     * Updates the board, then starts the clear flash when levelReady is set.
     */
    private void updateBoard()
    {
        boardScene.update();
        if(levelReady)
        {
            fadeFrames = 10;
            // nextInt() % 3 is in -2..2, Math.abs maps that to 0..2, and adding 1 gives 1..3. So
            // at least one stripe direction is drawn.
            flashMask = Math.abs(random.nextInt() % 3) + 1;
            // A cleared level is no longer a restart, so item 0 is dropped from the menu again.
            restarted = false;
            screenState = 45;
        }
    }

    /**
     * Each pass handles one tick for the current screen, repaints, then sleeps whatever is left of
     * 100 ms. A slow tick skips the sleep, so timers counted in ticks stretch rather than catch
     * up.
     */
    public final void run()
    {
        while(!exitRequested) 
        {
            long startTime = System.currentTimeMillis();
            switch(screenState)
            {
                case 5: 
                    // Cycles 0..60 for the blink that paint draws.
                    if(frameCounter < 60)
                    {
                        frameCounter++;
                    } else
                    {
                        frameCounter = 0;
                    }
                    break;

                case 10: 
                    // Release the resources of the previous screen, then load the next one
                    switch(nextState)
                    {
                        case 5: 
                        	unloadTitle();
                            break;
                        case 30:
                        	unloadScene();
                            break;
                        case 40:
                            closeMusic();
                            overImage = null;
                            repaintCount++;
                            repaint();
                            break;

                        case 45: 
                        	unloadScene();
                            break;
                        case 50: 
                            closeMusic();
                            winImage = null;
                            repaintCount++;
                            repaint();
                            break;
                        case 52: 
                            closeMusic();
                            helpImage = null;
                            repaintCount++;
                            repaint();
                            break;
                        case 55:
                            closeMusic();
                            pictureImage = null;
                            grayImage = null;
                            repaintCount++;
                            repaint();
                            break;
                        case 60:
                        	unloadMenu();
                            break;
                        case 80: 
                            // The canvas becomes the current displayable again before the form
                            // references are dropped.
                            midlet.display.setCurrent(this);
                            form = null;
                            nameField = null;
                            okCommand = null;
                            backCommand = null;
                            break;
                        default:
                            break;
                    }
                    // Each case sets screenState after its loads, so the new screen appears only
                    // once its images and track are ready.
                    switch(nextScene)
                    {
                        case 20: 
                        	loadScene();
                            // Chapter 0 is loaded like any level but shows the help text first. A
                            // key on that screen then starts play.
                            screenState = 20;
                            break;

                        case 30: 
                            loadScene();
                            screenState = 30;
                            break;

                        case 40: 
                            try
                            {
                                overImage = Image.createImage("/over.png");
                            }
                            catch(IOException e) {
                                e.printStackTrace();
                            }
                            // The game-over track plays once. playTrack prefetches it, so
                            // playMusic can start it now if sound is on.
                            playTrack(3);
                            playMusic();
                            screenState = 40;
                            break;

                        case 50: 
                            try
                            {
                                winImage = Image.createImage("/win.png");
                            }
                            catch(IOException e) {
                                e.printStackTrace();
                            }
                            playTrack(2);
                            playMusic();
                            screenState = 50;
                            break;

                        case 52: 
                            try{
                                helpImage = Image.createImage("/help.png");
                            }
                            catch(IOException e) {
                                e.printStackTrace();
                            }
                            playTrack(2);
                            playMusic();
                            screenState = 52;
                            break;

                        case 55: 
                            try {
                                grayImage = Image.createImage("/gray.png");
                            }
                            catch(IOException e) {
                                e.printStackTrace();
                            }
                            screenState = 55;
                            break;

                        case 60: 
                            loadMenu();
                            playMusic();
                            screenState = 60;
                            submenuState = 0;
                            // After a restart the cursor lands on item 0, which reloads the level;
                            // otherwise it lands on item 1.
                            if(restarted)
                            {
                                menuIndex = 0;
                            } else
                            {
                                menuIndex = 1;
                            }
                            break;

                        case 80:
                        {
                            form = new Form("\u8bf7\u8f93\u5165\u59d3\u540d");
                            // The name field holds at most 4 characters and starts with a default
                            // text. commandAction handles the two commands.
                            nameField = new TextField("\u8bf7\u8f93\u5165\u59d3\u540d", "AAAA", 4, TextField.ANY);
                            okCommand = new Command("\u786e\u5b9a", Command.OK, 1);
                            backCommand = new Command("\u8fd4\u56de", Command.CANCEL, 1);
                            form.append(nameField);
                            form.addCommand(okCommand);
                            form.addCommand(backCommand);
                            form.setCommandListener(this);
                            screenState = 80;
                            midlet.display.setCurrent(form);
                        }
                        break;
                        default:
                            break;
                    }
                    // Zeroed so the next loading screen starts its dot cycle from the shortest
                    // pattern.
                    repaintCount = 0;
                    break;

                case 30: 
                    timeLeft--;
                    // Running out of time queues the game-over screen. This tick's board update
                    // still runs below.
                    if(timeLeft < 0)
                    {
                        frameCounter = 0;
                        nextState = 30;
                        screenState=10;
                        nextScene=40;
                        }
                    updateBoard();
                    break;

                case 40: 
                    frameCounter++;
                    if(frameCounter >= 40)
                    {
                        // Only scores above 500 ask for a name for the ranking; lower scores
                        // return to the menu.
                        if(score > 500)
                        {
                            nextState = 40;
                            screenState=10;
                            nextScene=80;
                        } else
                        {
                            restarted = false;
                            nextState = 40;
                            screenState=10;
                            nextScene=60;
                        }
                    }
                    break;

                case 45: 
                    // The flash lasts 10 ticks, about a second, before the level is advanced.
                    if(fadeFrames > 0)
                    {
                        fadeFrames--;
                    } else
                    {
                        level++;
                        // The record store is written only when a new highest level is reached.
                        if(maxLevel < level)
                        {
                            maxLevel = level;
                            saveLevel();
                        }
                        // The bonus is paid now, and the remaining time is paid on the tally
                        // screen that follows.
                        score += levelBonus;
                        nextState = 45;
                        screenState=10;
                        nextScene=52;
                    }
                    break;

                case 50: 
                    frameCounter++;
                    if(frameCounter >= 20)
                    {
                        frameCounter = 0;
                        nextState = 50;
                        screenState=10;
                        nextScene=80;
                    }
                    break;

                case 52: 
                    // Moves 10 ticks into 10 points per tick. For example, timeLeft 257 takes 25
                    // ticks, adds 250, and then the 7 left over end the tally.
                    if(timeLeft >= 10)
                    {
                        timeLeft -= 10;
                        score += 10;
                    } else
                    {
                        nextState = 52;
                        screenState=10;
                        nextScene=55;}
                    break;

                case 55: 
                    frameCounter++;
                    if(frameCounter >= 50)
                    {
                        frameCounter = 0;
                        // Levels 0 to 7 make four chapters of two. The clear of level 7 raises
                        // level to 8, which leads to the win screen instead of another level.
                        if(level > 7)
                        {
                            nextState = 55;
                            screenState=10;
                            nextScene=50;
                        } else
                        {
                            nextState = 55;
                            screenState=10;
                            nextScene=30;
                        }
                    }
                    break;

                case 80: 
                    break;

                case 90: 
                    // Waits 30 ticks, about 3 s. A key sets frameCounter to 30 to skip the wait.
                    if(frameCounter < 30)
                    {
                        frameCounter++;
                    } else
                    {
                        // Run the authorization steps in the background until three have succeeded
                        Thread thread;
                        thread = new Thread()
{
 private final GameCanvas game;
{
 game = GameCanvas.this;
}
public final synchronized void run()
{
    try
    {
        boolean flag;
        // Step numbers start at purchaseCount + 1, so a count saved earlier resumes at the next
        // step. Each success is saved at once.
        while(game.purchaseCount < 3&&!game.stopping)
        {
            flag = game.imageLoader.authorize(game.purchaseCount +1,true);
            if(!flag)
            {
                // A failed step jumps to the empty catch, which ends the loop with the count below
                // 3, so screen 92 follows.
                throw new Exception();
            }
            game.purchaseCount++;
            game.saveSettings();
        }
    }
    catch(Exception exception)
    {
    }
    // A set stopping flag takes priority over the count and puts the prompt screen back.
    if(game.stopping)
    {     game.screenState = 90; 

        return;
    }
    // Three counted steps load the menu through the loading step, just as the title screen does.
    if(game.purchaseCount >= 3)
    {
    	game.nextState = 5;
        game.screenState = 10;
        game.nextScene = 60;
        game.frameCounter = 0;
        return;
    }
    game.screenState = 92;}
};
                        thread.start();
                        // The progress screen is shown while the thread runs. paint animates it.
                        screenState = 91;
                    }
                    break;
            }
            repaint();
            // Elapsed time is subtracted from a 100 ms budget. A 30 ms tick sleeps 70 ms, and a
            // 120 ms tick does not sleep.
            long delay = System.currentTimeMillis() - startTime;
            delay = 100L - delay;
            if(delay > 0L)
            {
                try {
                    Thread.sleep(delay);
                } catch(InterruptedException interruptedexception)
                {
                    interruptedexception.printStackTrace();
                }
            }
        }
        // Leaving the loop is the only path to shutdown.
        quit();
    }

    /**
     * Stores maxLevel as a 4-byte int in record 1 of the "level" store and creates the store if
     * missing. Errors are printed and the value is not saved.
     */
    private void saveLevel() {
        try {
            recordStore = RecordStore.openRecordStore("level", true);
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            dataoutputstream.writeInt(maxLevel);
            byte data[] = bytearrayoutputstream.toByteArray();
            // The first record added to a new store gets id 1, so later writes and loadLevel's
            // read address the same record.
            if(recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, data.length);
            }
            else {
                recordStore.setRecord(1, data, 0, data.length);
            }
            dataoutputstream.close();
            recordStore.closeRecordStore();
        }
        catch(Exception exception) {
            exception.printStackTrace();
        }
        recordStore = null;
    }

    /**
     * Reads maxLevel from record 1 of the "level" store. A store with no records is created empty
     * and gives level 0. On an error, maxLevel keeps its current value.
     */
    private void loadLevel()
    {
        try
        {
            recordStore = RecordStore.openRecordStore("level", true);
            if(recordStore.getNumRecords() == 0)
            {
                maxLevel = 0;
            }
            else {
                byte data[] = recordStore.getRecord(1);
                DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(data));
                maxLevel = datainputstream.readInt();
                datainputstream.close();
            }
            recordStore.closeRecordStore();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        recordStore = null;
    }

    /**
     * Draws rank, name and score for ten rows 20 px apart. scoreTable must be loaded, with at
     * least ten names and scores.
     */
    private void drawRanking(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0xffffff);
        for(int i = 0; i < 10; i++)
        {
            g.drawString(String.valueOf(i + 1), 15, 10 + i * 20, 0);
            g.drawString(scoreTable.names[i], 40, 10 + i * 20, 0);
            g.drawString(String.valueOf(scoreTable.scores[i]), 100, 10 + i * 20, 0);
        }

    }

    /**
     * Runs on the platform's event thread when the name form's commands are used. Both commands
     * queue the same return to the menu, and only OK saves the score.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        if(command == okCommand) {
            String name = nameField.getString();
            // A blank or all-space name is ignored, and the form stays up for another try.
            if(name.trim().length() <= 0)
            {
                return;
            }
            // Removing the commands stops a second submit while the table is written.
            form.removeCommand(okCommand);
            form.removeCommand(backCommand);
            form.append("\u8bf7\u7a0d\u5019!");
            // A fresh table is opened, given the new entry, saved and closed, separately from the
            // one the menu loads.
            ScoreTable table = new ScoreTable();
            table.addScore(name, score);
            table.save();
            table.close();
            restarted = false;
            nextState = 80;
            screenState = 10;
            nextScene=60;
        }
        else if(command == backCommand)
        {
            // Leaving without a name skips the save but still returns to the menu with restarted
            // cleared.
            restarted = false;
            nextState = 80;
            screenState = 10;
            nextScene=60;
        }
    }

    /**
     * Starts the current track only when sound is on and a player exists. Otherwise it does
     * nothing.
     */
    private void playMusic() {

        if(soundOn && player != null){
        	// Starting is only attempted from PREFETCHED, so a running or unprefetched player is
        	// left alone.
        	if (player.getState() == Player.PREFETCHED)
	        {
	            try
	            {
	                player.start();
	            }
	            catch(MediaException e)
	            {
	                e.printStackTrace();
	            }
	        }
        }
    }

    private void stopMusic() {
        // Stopping returns the player to PREFETCHED, and rewinding lets playMusic restart the
        // track from the beginning.
        if(player != null && player.getState() == Player.STARTED) {
            try {
                player.stop();
                player.setMediaTime(0L);
            }
            catch(MediaException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates a player for one of four bundled MIDI tracks and prefetches it, so it is left
     * PREFETCHED, the only state playMusic starts from. The track is not started here.
     */
    private void playTrack(int index)
    {
        String s = "";
        switch(index)
        {
        case 0: 
            s = "/menu.mid";
            break;
        case 1: 
            s = "/zhuan.mid";
            break;
        case 2: 
            s = "/win.mid";
            break;
        case 3: 
            s = "/over.mid";
            break;
        }
        InputStream inputstream = getClass().getResourceAsStream(s);
        try
        {
            player = Manager.createPlayer(inputstream, "audio/midi");
            player.realize();
            player.prefetch();
            // The menu track loops forever (count -1); the play, win and game-over tracks play
            // once.
            if(index == 0)
            {
                player.setLoopCount(-1);
            } else
            {
                player.setLoopCount(1);
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * After this, playMusic and stopMusic do nothing until playTrack creates a new player.
     */
    private void closeMusic()
    {
        if(player == null)
        {
            return;
        }
        player.close();
        player = null;
    }

    /**
     * Reads the one-byte purchaseCount from the "sms" store. Without a record, purchaseCount keeps
     * its value, which is 0 on a new canvas.
     */
    private synchronized void loadSettings()
    {
        byte data[] = accessRecord(true, null, "sms");
        if(data != null)
        {
        	purchaseCount = data[0];
        }
    }

    /**
     * Called by the authorize thread after each successful step. It shares the lock with
     * loadSettings.
     */
    public final synchronized void saveSettings()
    {
        byte data[] = new byte[1];
        data[0] = purchaseCount;
        accessRecord(false, data, "sms");
    }

    // Reads the first record when flag is set, otherwise replaces the store's content with data
    private static byte[] accessRecord(boolean flag, byte data[], String s)
    {
        byte result[] = null;
        // A write without data has nothing to store and returns at once.
        if(data == null && !flag)
        {
            return null;
        }
        // A write first deletes the whole store, ignoring failure, so it normally reopens empty
        // and takes the addRecord path below.
        if(!flag)
        {
            try
            {
                RecordStore.deleteRecordStore(s);
            }
            catch(Exception exception)
            {
            }
        }
        try
        {
            RecordStore recordstore;
            // Opening creates the store if missing. On a read, an empty store leaves the result
            // null.
            if((recordstore = RecordStore.openRecordStore(s, true)).getNumRecords() == 0)
            {
                if(!flag)
                {
                    recordstore.addRecord(data, 0, data.length);
                }
            } else
            if(flag)
            {
                // A read returns record 1, the one record a write leaves behind.
                result = recordstore.getRecord(1);
            } else
            {
                // Reached on a write only if the delete above failed and the store still had
                // records; record 1 is then overwritten.
                recordstore.setRecord(1, data, 0, data.length);
            }
            recordstore.closeRecordStore();
        }
        catch(Exception e)
        {
        }
        // null means no record, a write, or an error; every exception here is swallowed.
        return result;
    }

}
