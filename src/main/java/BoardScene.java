import javax.microedition.lcdui.Graphics;

/**
 * The board: a 7x7 grid of 24 px cells from (4, 36). Each target cell holds a value 1..6 and
 * is cleared when the die stands on it with that value on top.
 */
public final class BoardScene
{
    private GameCanvas game;
    public int[][] cells = new int[7][7];
    public int targets;

    public BoardScene(GameCanvas game)
    {
        this.game = game;
    }

    public void init(int level, boolean restarted)
    {
        // Item 0 goes on with the same grid and time.
        if(restarted)
        {
            return;
        }
        cells = new int[7][7];
        targets = level + 3;
        for(int i = 0; i < targets; i++)
        {
            int cell;
            // The top-left cell is the die's start, so it never holds a target.
            do
            {
                cell = Math.abs(game.random.nextInt() % 48) + 1;
            } while(cells[cell / 7][cell % 7] != 0);
            cells[cell / 7][cell % 7] = Math.abs(game.random.nextInt() % 6) + 1;
        }
        game.timeLeft = 1000;
    }

    public void release()
    {
        // No image to drop. The grid stays for item 0.
    }

    public void update()
    {
        MenuScene die = game.die;
        if(cells[die.row][die.column] == die.top)
        {
            cells[die.row][die.column] = 0;
            targets--;
            if(targets == 0)
            {
                game.levelReady = true;
            }
        }
    }

    public void draw(Graphics g)
    {
        g.setColor(0);
        g.drawRect(4, 36, 168, 168);
        for(int row = 0; row < 7; row++)
        {
            for(int column = 0; column < 7; column++)
            {
                if(cells[row][column] != 0)
                {
                    g.setColor(0x0000ff);
                    g.fillRect(4 + column * 24, 36 + row * 24, 24, 24);
                    g.setColor(0xffffff);
                    g.drawString(String.valueOf(cells[row][column]), 16 + column * 24, 42 + row * 24, Graphics.HCENTER | Graphics.TOP);
                }
            }
        }
    }
}
