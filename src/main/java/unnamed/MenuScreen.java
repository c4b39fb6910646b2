/*
 * Shows the title screen: the constructor loads the title image and sets duration to 3000, paint
 * draws the background, the centered title and string 204 when the demo is enabled, key presses
 * are ignored and goToNextScreen switches to the main menu.
 */
package unnamed;

public final class MenuScreen extends Screen {

    public MenuScreen() {
        Canvas2.loadImage(MenuScreen2.titleImage);
        duration = 3000;
    }

    /**
     * Frees image 703 and the title image the constructor loaded.
     */
    public final void onEnter() {
        Canvas2.unloadImage(703);
        Canvas2.unloadImage(MenuScreen2.titleImage);
    }

    public final void paint(Canvas2 g) {
        drawBackground(g);
        g.drawSprite(MenuScreen2.titleImage, Display.getWidth() / 2, Display.getHeight() / 2, 3);
        if (Config.demoEnabled) {
            g.drawString(Strings.get(204), Display.getWidth() / 2, 30, 3);
        }
    }

    public final void onKey(int v) {
    }

    public final void goToNextScreen() {
        Game.instance.setScreen(MenuScreen2.getMainMenu());
    }
    
}
