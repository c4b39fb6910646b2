package unnamed;

/**
 * Plays one animation of an AnimationData in the middle of the screen, then shows the next
 * screen.
 */
public final class Launcher extends Screen {

    private AnimationData animation;
    private int index;
    private int music = -1;
    private int delay;
    private int time;

    public Launcher(AnimationData animation, int index) {
        this.animation = animation;
        this.index = index;
    }

    /** Music to play while the animation runs. */
    public final Launcher withMusic(int id) {
        music = id;
        return this;
    }

    /** Milliseconds to wait after the animation before the next screen. */
    public final Launcher withDelay(int ms) {
        delay = ms;
        return this;
    }

    public final Launcher withNext(Screen next) {
        nextScreen = next;
        return this;
    }

    public final void onEnter() {
        if (music >= 0 && !Audio.isPlaying(music)) {
            Audio.play(music, false);
        }
    }

    public final void update() {
        time += Game.instance.frameTime;
        if (time >= animation.getLength(index) + delay) {
            goToNextScreen();
        }
    }

    public final void paint(Canvas2 canvas) {
        drawBackground(canvas);
        animation.draw(canvas, index, time, Display.getWidth() / 2, Display.getHeight() / 2, 0);
    }
}
