/*
 * Runs the application lifecycle and every menu screen around the game canvas. startApp creates
 * the canvas once, loads menu text from a resource, and restores saved options and the best score
 * from a record store; destroyApp writes them back. commandAction dispatches on screenState, which
 * each show method sets before making its screen current, so the same selection index means
 * different actions on the main menu, the pause menu and the options list. Starting or resuming
 * play sets shared static flags on GameCanvas and hands the display back to the canvas.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class Tunnel extends MIDlet implements CommandListener
{

    public Tunnel()
    {
        menuList = null;
        form = null;
        strings = new String[0];
        mainMenu = true;
        showMessage = false;
    }

    protected void destroyApp(boolean unconditional)
    {
        // Options and the high score are saved before the platform is told the app is finished.
        persistState(false);
        notifyDestroyed();
    }

    protected void pauseApp()
    {
        notifyPaused();
    }

    protected void startApp()
    {
        // The instance check keeps a second startApp, such as one after a pause, from creating
        // another canvas.
        if(instance == null)
        {
            instance = this;
            running = true;
            loadStrings();
            // loadStrings must run first, because the Back label is entry 4 of the loaded text.
            backCommand = new Command(strings[4], Command.BACK, 1);
            view = new GameCanvas(this);
            view.loadPending = true;
            // Saved settings are read before the canvas thread is started.
            persistState(true);
            view.hidden = view.suspended = false;
            Display.getDisplay(this).setCurrent(view);
            view.start();
        }
    }

    private void persistState(boolean load)
    {
        RecordStore recordstore = null;
        try
        {
            // The store is created if it is absent. Record 1 holds six bytes: four option flags,
            // then the high score with its low byte first.
            recordstore = RecordStore.openRecordStore("TH3650", true);
            if(load)
            {
                if(recordstore.getNumRecords() != 0)
                {
                    byte record[] = new byte[6];
                    recordstore.getRecord(1, record, 0);
                    options[0] = record[0] == 1;
                    options[1] = record[1] == 1;
                    options[2] = record[2] == 1;
                    options[3] = record[3] == 1;
                    // Both bytes are read unsigned, so 0..65535 round-trips. For example, bytes
                    // 44 and 1 give 44 | 256 = 300.
                    highScore = (record[4] & 0xff) | ((record[5] & 0xff) << 8);
                }
            } else
            {
                byte record[] = new byte[6];
                record[0] = (byte)(options[0] ? 1 : 0);
                record[1] = (byte)(options[1] ? 1 : 0);
                record[2] = (byte)(options[2] ? 1 : 0);
                record[3] = (byte)(options[3] ? 1 : 0);
                record[4] = (byte)(highScore & 0xff);
                // Only the low 16 bits of highScore are kept, which matches the range restored on
                // load.
                record[5] = (byte)(highScore >> 8);
                // The first save adds record 1, and later saves overwrite it.
                if(recordstore.getNumRecords() == 1)
                    recordstore.setRecord(1, record, 0, 6);
                else
                    recordstore.addRecord(record, 0, 6);
            }
            recordstore.closeRecordStore();
        }
        catch(Exception exception)
        {
            System.out.println("LoadScore error:" + exception);
            try
            {
                if(recordstore != null)
                    recordstore.closeRecordStore();
            }
            catch(Exception closing) { }
        }
    }

    public void commandAction(Command command, Displayable displayable)
    {
        // screenState is 1 for the main menu, 3 for the options list, 4 for any text form and 5
        // for the pause menu. Starting play sets it to 10, which has no case here, so commands
        // that arrive then are ignored.
        switch(screenState)
        {
        case 1:
            // The main menu order, matching the appends in showMainMenu, is 0 new game, 1 score, 2
            // options, 3 about, 4 help, 5 exit.
            selectedIndex = menuList.getSelectedIndex();
            switch(selectedIndex)
            {
            case 0:
                // A new game resets level, lives, energy and score, and requests level 1 through
                // levelRequested with levelData cleared.
                GameCanvas.level = 1;
                GameCanvas.levelComplete = false;
                GameCanvas.gameOver = false;
                GameCanvas.levelRequested = true;
                view.levelData = null;
                GameCanvas.loadingScreen = true;
                screenState = 10;
                view.lives = 3;
                view.energy = 100;
                GameCanvas.inGame = false;
                menuList = null;
                view.score = 0;
                GameCanvas.mode = 0;
                view.hidden = false;
                view.suspended = false;
                GameCanvas.loadingScreen = false;
                GameCanvas.blanked = true;
                view.setFullScreenMode(true);
                Display.getDisplay(this).setCurrent(view);
                break;

            case 1:
                menuList = null;
                showScore();
                break;

            case 4:
                menuList = null;
                showHelp();
                break;

            case 3:
                menuList = null;
                showAbout();
                break;

            case 2:
                menuList = null;
                showOptions();
                break;

            case 5:
                persistState(false);
                menuList = null;
                Display.getDisplay(this).setCurrent(null);
                quit();
                break;
            }
            break;

        case 3:
            // Choices are kept only on Back. Only the first two flags have list entries, so
            // options[2] and options[3] keep their stored values.
            if(command == backCommand)
            {
                options[0] = menuList.isSelected(0);
                options[1] = menuList.isSelected(1);
                // Turning sound off stops a track that is already playing, because play only
                // checks the flag when it starts one.
                if(!options[0])
                    MusicPlayer.stopMusic();
                menuList = null;
                // mainMenu records which menu opened this screen, so Back returns there.
                if(mainMenu)
                    showMainMenu();
                else
                    showPauseMenu();
            }
            break;

        case 4:
            form = null;
            if(mainMenu)
                showMainMenu();
            else
                showPauseMenu();
            break;

        case 5:
            // The pause menu order is 0 resume, 1 restart, 2 options, 3 about, 4 main menu.
            selectedIndex = menuList.getSelectedIndex();
            switch(selectedIndex)
            {
            case 1:
                GameCanvas.level = 1;
                GameCanvas.levelComplete = false;
                GameCanvas.gameOver = false;
                GameCanvas.levelRequested = true;
                view.levelData = null;
                GameCanvas.loadingScreen = true;
                screenState = 10;
                view.lives = 3;
                view.energy = 100;
                GameCanvas.inGame = false;
                menuList = null;
                view.score = 0;
                GameCanvas.mode = 0;
                GameCanvas.loadingScreen = false;
                view.suspended = false;
                view.hidden = false;
                GameCanvas.blanked = true;
                view.setFullScreenMode(true);
                Display.getDisplay(this).setCurrent(view);
                break;

            case 4:
                GameCanvas.inGame = false;
                menuList = null;
                // Clearing levelData here makes a later new game load its level again.
                view.levelData = null;
                showMainMenu();
                break;

            case 0:
                menuList = null;
                // Resume keeps level and score. It clears keyHeld and quitRequested and sets
                // pausedFlag before the canvas takes the display back.
                GameCanvas.keyHeld = false;
                GameCanvas.pausedFlag = true;
                GameCanvas.inGame = true;
                GameCanvas.quitRequested = false;
                view.hidden = false;
                view.suspended = false;
                GameCanvas.blanked = true;
                view.setFullScreenMode(true);
                Display.getDisplay(this).setCurrent(view);
                break;

            case 2:
                menuList = null;
                showOptions();
                break;

            case 3:
                menuList = null;
                showAbout();
                break;
            }
            break;
        }
    }

    public void showScore()
    {
        form = new Form(strings[7]);
        form.append(strings[16] + highScore + "\n");
        if(showMessage)
            form.append(strings[17]);
        // The message flag is used once: it is cleared after each showing of the score form.
        showMessage = false;
        form.addCommand(backCommand);
        form.setCommandListener(this);
        screenState = 4;
        Display.getDisplay(this).setCurrent(form);
    }

    public void showOptions()
    {
        menuList = new List(strings[18], Choice.MULTIPLE);
        menuList.append(strings[19], null);
        menuList.append(strings[0], null);
        // The four-entry array is passed whole; only its first two entries match list items.
        menuList.setSelectedFlags(options);
        menuList.addCommand(backCommand);
        menuList.setCommandListener(this);
        screenState = 3;
        Display.getDisplay(this).setCurrent(menuList);
    }

    public void showAbout()
    {
        form = new Form(strings[13]);
        form.append(strings[14]);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        screenState = 4;
        Display.getDisplay(this).setCurrent(form);
    }

    public void showHelp()
    {
        form = new Form(strings[10]);
        form.append(strings[15]);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        screenState = 4;
        Display.getDisplay(this).setCurrent(form);
    }

    public static void quit()
    {
        // destroyApp saves state here too. instance is then cleared, so a later startApp would set
        // everything up again.
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    private void loadStrings()
    {
        DataInputStream stream = null;
        try
        {
            stream = new DataInputStream(getClass().getResourceAsStream("/hlp"));
            // The resource starts with a one-byte count followed by that many UTF strings, and the
            // menus index into the resulting array.
            int i = GameCanvas.readByte(stream);
            strings = new String[i];
            for(int j = 0; j < i; j++)
                strings[j] = stream.readUTF();

            stream.close();
            stream = null;
        }
        catch(Exception exception)
        {
            System.out.println("Failed to load menus strings " + exception);
            try
            {
                if(stream != null)
                    stream.close();
            }
            catch(Exception closing) { }
        }
    }

    public void showMainMenu()
    {
        mainMenu = true;
        menuList = new List(strings[5], Choice.IMPLICIT);
        menuList.append(strings[6], null);
        menuList.append(strings[7], null);
        menuList.append(strings[8], null);
        menuList.append(strings[9], null);
        menuList.append(strings[10], null);
        menuList.append(strings[11], null);
        menuList.setCommandListener(this);
        screenState = 1;
        Display.getDisplay(this).setCurrent(menuList);
    }

    public void showPauseMenu()
    {
        try
        {
            // The canvas is blanked for one repaint, and serviceRepaints makes that paint finish
            // before the 100 ms wait and before the flag is cleared.
            GameCanvas.blanked = true;
            view.repaint();
            view.serviceRepaints();
            Thread.sleep(100L);
            GameCanvas.blanked = false;
        }
        catch(Exception exception) { }
        mainMenu = false;
        // Uses the main menu title, puts resume and restart first in place of new game and score,
        // and leaves out help.
        menuList = new List(strings[5], Choice.IMPLICIT);
        menuList.append(strings[12], null);
        menuList.append(strings[22], null);
        menuList.append(strings[8], null);
        menuList.append(strings[9], null);
        menuList.append(strings[11], null);
        menuList.setCommandListener(this);
        screenState = 5;
        Display.getDisplay(this).setCurrent(menuList);
    }

    /**
     * Holds the one running instance, which the static quit uses.
     */
    private static Tunnel instance = null;
    public GameCanvas view;
    /**
     * Index 0 gates music in MusicPlayer, and index 1 backs the second options entry. All four
     * flags are saved and restored.
     */
    public static boolean options[] = {
        true, true, true, true
    };
    public static boolean running = true;
    public int highScore;
    private byte screenState;
    private int selectedIndex;
    private List menuList;
    private Form form;
    private Command backCommand;
    private String strings[];
    private boolean mainMenu;
    private boolean showMessage;

}
