import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class GameMidlet extends MIDlet implements CommandListener {
    public boolean sfxOn;
    public boolean musicOn;
    public boolean vibrateOn;
    public boolean flagOn;
    // shown while the game loads; GameView swaps exitCommand for the phone's own
    public Displayable mainScreen;
    public Command exitCommand;
    // the list that GameView.showScores shows
    public int scoreCount;
    public String[] scoreNames;
    public int[] scoreValues;
    GameView view;
    private static final Random random = new Random();
    // texts by id, read once from /text.txt with one "id=text" per line
    private String[] texts;
    // the indexed records, kept in the record store "records" as records 1, 2, ...
    private Vector records = new Vector();

    protected void startApp() throws MIDletStateChangeException {
        // After pauseApp everything stands, and GameView restarts its own threads when shown.
        if (mainScreen != null) {
            return;
        }
        loadTexts();
        mainScreen = new Form(getText(201));
        exitCommand = new Command(getText(21), Command.EXIT, 0);
        mainScreen.addCommand(exitCommand);
        mainScreen.setCommandListener(this);
        Display.getDisplay(this).setCurrent(mainScreen);
        try {
            view = new GameView(this);
        } catch (IOException e) {
            throw new MIDletStateChangeException(e.toString());
        }
        view.loadFlags();
        view.onAction(7);
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        view.saveFlags();
        notifyDestroyed();
    }

    public void commandAction(Command c, Displayable d) {
        if (c == exitCommand) {
            destroyApp(true);
        }
    }

    private void loadTexts() {
        texts = new String[256];
        try {
            String table = new String(readFile("/text.txt"), "UTF-8");
            int start = 0;
            while (start < table.length()) {
                int end = table.indexOf('\n', start);
                if (end < 0) {
                    end = table.length();
                }
                String line = table.substring(start, end);
                int split = line.indexOf('=');
                if (split > 0) {
                    texts[Integer.parseInt(line.substring(0, split))] = line.substring(split + 1);
                }
                start = end + 1;
            }
        } catch (IOException e) {
        }
    }

    // the same String object for an id every time, null for an id with no text
    public String getText(int id) {
        return texts[id];
    }

    public static String resourceName(int id, String ext) {
        return "/" + id + "." + ext;
    }

    // the bytes of a JAR resource, null when it is missing
    public static byte[] readFile(String name) {
        InputStream in = GameMidlet.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    // the raw resource file named by the id alone
    public static byte[] readResource(int id) {
        return readFile("/" + id);
    }

    public static int randomInt(int n) {
        return random.nextInt(n);
    }

    // the screen to show after a game with this best score: the main menu
    public int levelFor(int score) {
        return 1;
    }

    public String readSetting(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] value = store.getRecord(1);
            store.closeRecordStore();
            return new String(value, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    // create makes the setting's record store when it does not exist yet
    public void writeSetting(String name, String value, boolean create) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, create);
            byte[] data = value.getBytes("UTF-8");
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // reads the indexed records from the record store
    public void prepare() {
        records = new Vector();
        try {
            RecordStore store = RecordStore.openRecordStore("records", true);
            for (int id = 1; id <= store.getNumRecords(); id++) {
                records.addElement(store.getRecord(id));
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // keeps a copy of data at index until flush; grow first makes room for index, else the record must exist
    public void store(int index, byte[] data, boolean grow) {
        while (grow && records.size() <= index) {
            records.addElement(null);
        }
        byte[] copy = null;
        if (data != null) {
            copy = new byte[data.length];
            System.arraycopy(data, 0, copy, 0, data.length);
        }
        records.setElementAt(copy, index);
    }

    public byte[] load(int index) {
        return index < records.size() ? (byte[]) records.elementAt(index) : null;
    }

    public int storeSize() {
        return records.size();
    }

    // writes every record back; an empty record stands for null
    public void flush() {
        try {
            RecordStore store = RecordStore.openRecordStore("records", true);
            for (int i = 0; i < records.size(); i++) {
                byte[] data = records.elementAt(i) == null ? new byte[0] : (byte[]) records.elementAt(i);
                if (i < store.getNumRecords()) {
                    store.setRecord(i + 1, data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
