package ice.pilots.html4;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * Scrolls like DefaultScrollHandler, but glides to the target: every 20 ms the view moves a third
 * of the way that is left.
 */
public class SmoothScrollHandler extends DefaultScrollHandler implements ActionListener {

    private Timer timer;
    private int targetX, targetY;

    public SmoothScrollHandler(DocumentView view) {
        super(view);
        timer = new Timer(20, this);
    }

    protected void scrollTo(int x, int y) {
        Point t = clamp(x, y);
        targetX = t.x;
        targetY = t.y;
        if (!timer.isRunning()) {
            timer.start();
        }
    }

    public void actionPerformed(ActionEvent e) {
        if (view == null) {
            timer.stop();
            return;
        }
        Point p = view.getScrollPosition(new Point());
        int dx = targetX - p.x;
        int dy = targetY - p.y;
        if (Math.abs(dx) <= 2 && Math.abs(dy) <= 2) {
            view.setScrollPosition(targetX, targetY);
            timer.stop();
            return;
        }
        view.setScrollPosition(p.x + step(dx), p.y + step(dy));
    }

    private static int step(int d) {
        int s = d / 3;
        if (s == 0) {
            s = Integer.signum(d);
        }
        return s;
    }

    public void dispose() {
        timer.stop();
        super.dispose();
    }
}
