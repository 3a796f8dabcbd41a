import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet Tunnel once per test JVM in MicroEmulator's headless host, with
 * the system class loader so the tests see the very classes the MIDlet runs, then drives it as a
 * player does and reads its state.
 */
final class Game {

    static Tunnel tunnel;
    static GameCanvas view;

    interface Condition {
        boolean holds() throws Exception;
    }

    static synchronized void start() throws Exception {
        if (tunnel == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Tunnel"});
            await(20000, () -> GameCanvas.tunnel != null && GameCanvas.tunnel.view != null);
            tunnel = GameCanvas.tunnel;
            view = tunnel.view;
        }
        toMainMenu();
    }

    static Displayable current() {
        return Display.getDisplay(tunnel).getCurrent();
    }

    static void await(long millis, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    static boolean isMenu(int entries) {
        Displayable d = current();
        return d instanceof List && ((List) d).size() == entries
            && ((List) d).getTitle().equals(strings()[5]);
    }

    /** Chooses an entry of the current implicit List, as a press of select does. */
    static void choose(int index) throws Exception {
        List list = (List) current();
        list.setSelectedIndex(index, true);
        tunnel.commandAction(List.SELECT_COMMAND, list);
        leave(list);
    }

    static void back() throws Exception {
        Displayable screen = current();
        tunnel.commandAction((Command) get(tunnel, "backCommand"), screen);
        leave(screen);
    }

    /** The host shows a new screen on its own thread: waits up to 2 s for it. */
    private static void leave(Displayable screen) throws Exception {
        for (int i = 0; i < 100 && current() == screen; i++)
            Thread.sleep(20);
    }

    static void key(int code) throws Exception {
        hold(code, 150);
    }

    /** Holds a key over a few ticks of the game loop. */
    static void hold(int code, long millis) throws Exception {
        view.keyPressed(code);
        Thread.sleep(millis);
        view.keyReleased(code);
    }

    /** Holds the game loop between two ticks, as the host does when it hides the canvas. */
    static void hide() throws Exception {
        view.hideNotify();
        Thread.sleep(200);
    }

    /** Shows it again; the host then repaints it, which ends a frame the hide caught mid-way. */
    static void show() {
        view.showNotify();
        view.repaint();
    }

    /** From any screen back to the main menu, the way a player gets there. */
    static void toMainMenu() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!isMenu(6)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("no main menu");
            if (isMenu(5))
                choose(4);
            else if (current() != view)
                back();
            else if (GameCanvas.titleActive)
                key(53);
            else if (GameCanvas.inGame && !GameCanvas.gameOver)
                key(-6);
            Thread.sleep(200);
        }
    }

    /** New game from the main menu; 5 ends the briefing and level 1 starts. */
    static void play() throws Exception {
        choose(0);
        await(10000, () -> GameCanvas.titleActive);
        key(53);
        await(10000, () -> GameCanvas.inGame && view.levelData != null);
    }

    /** The game loop's tick count. */
    static int tick() throws Exception {
        return (Integer) get(view, "tick");
    }

    static String[] strings() {
        try {
            return (String[]) get(tunnel, "strings");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target instanceof Class ? null : target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof Class ? null : target, value);
    }

    /** A field of target's class, or of target itself when it is a class, made readable. */
    private static Field field(Object target, String name) throws Exception {
        Field field = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
