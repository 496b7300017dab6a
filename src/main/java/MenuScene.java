import javax.microedition.lcdui.Graphics;

/**
 * The die. It stands on one cell of the board and rolls one cell a move, turning its faces
 * as a real die tips over that edge. Opposite faces add up to 7.
 */
public final class MenuScene
{
    public int column;
    public int row;
    public int top;
    // The faces turned down the screen and to the right.
    public int front;
    public int right;

    public MenuScene(GameCanvas game)
    {
        // The die keeps only its own cell and faces. The board reads them from game.die.
    }

    public void init(int level, boolean restarted)
    {
        // Item 0 goes on with the die where it was.
        if(restarted)
        {
            return;
        }
        column = 0;
        row = 0;
        top = 1;
        front = 2;
        right = 3;
    }

    public void release()
    {
        // No image to drop. The die stays for item 0.
    }

    public void moveUp()
    {
        if(row > 0)
        {
            row--;
            int face = top;
            top = front;
            front = 7 - face;
        }
    }

    public void moveDown()
    {
        if(row < 6)
        {
            row++;
            int face = top;
            top = 7 - front;
            front = face;
        }
    }

    public void moveLeft()
    {
        if(column > 0)
        {
            column--;
            int face = top;
            top = right;
            right = 7 - face;
        }
    }

    public void moveRight()
    {
        if(column < 6)
        {
            column++;
            int face = top;
            top = 7 - right;
            right = face;
        }
    }

    public void draw(Graphics g)
    {
        int x = 4 + column * 24;
        int y = 36 + row * 24;
        g.setColor(0xffffff);
        g.fillRect(x, y, 24, 24);
        g.setColor(0);
        g.drawRect(x, y, 23, 23);
        g.drawString(String.valueOf(top), x + 12, y + 6, Graphics.HCENTER | Graphics.TOP);
    }
}
