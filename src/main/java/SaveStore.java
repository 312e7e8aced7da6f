import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// a sprite sheet of equal frames, one of them drawn at a time
public class SaveStore extends Sprite {
    public SaveStore(Image image, int frameWidth, int frameHeight) {
        super(image, frameWidth, frameHeight);
    }

    public void draw(Graphics g) {
        paint(g);
    }
}
