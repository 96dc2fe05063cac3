import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import javax.microedition.rms.RecordStore;

/**
 * Key codes, the saved settings and progress, and the texts shipped in /texts.txt.
 */
public class SaveData {

    static final int upKey = -1;
    static final int downKey = -2;
    static final int leftKey = -3;
    static final int rightKey = -4;
    /** The centre select key. */
    static final int altFireKey = -5;
    /** The right soft key, under the "exit" label of the text pages. */
    static final int fireKey = -7;

    static int saveVersion = 0;
    static int savedLevel = 0;
    static byte[] savedFlags = new byte[4];

    int currentLevel = 1;
    boolean soundOn = true;
    boolean vibroOn = true;
    boolean lightOn = true;
    int stage = 1;

    private static final String STORE = "save";

    /**
     * Writes the settings and progress, instance and static, as record 1 of the store.
     */
    final void save() {
	try {
	    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	    DataOutputStream out = new DataOutputStream(bytes);
	    out.writeInt(currentLevel);
	    out.writeBoolean(soundOn);
	    out.writeBoolean(vibroOn);
	    out.writeBoolean(lightOn);
	    out.writeInt(stage);
	    out.writeInt(saveVersion);
	    out.writeInt(savedLevel);
	    out.write(savedFlags);
	    byte[] b = bytes.toByteArray();
	    RecordStore rs = RecordStore.openRecordStore(STORE, true);
	    if (rs.getNumRecords() == 0) {
		rs.addRecord(b, 0, b.length);
	    } else {
		rs.setRecord(1, b, 0, b.length);
	    }
	    rs.closeRecordStore();
	} catch (Exception e) {
	}
    }

    /**
     * Reads back what save wrote. With nothing saved the defaults stay.
     */
    final void load() {
	try {
	    RecordStore rs = RecordStore.openRecordStore(STORE, false);
	    byte[] b = rs.getRecord(1);
	    rs.closeRecordStore();
	    DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
	    currentLevel = in.readInt();
	    soundOn = in.readBoolean();
	    vibroOn = in.readBoolean();
	    lightOn = in.readBoolean();
	    stage = in.readInt();
	    saveVersion = in.readInt();
	    savedLevel = in.readInt();
	    in.readFully(savedFlags);
	} catch (Exception e) {
	}
    }

    /**
     * The page titled title, each line of it ended by '\r' as wrapText expects; null when it
     * can't be read.
     */
    final String loadPage(String title) {
	String s = section(title);
	return s == null ? null : s.replace('\n', '\r');
    }

    /**
     * Line index of the list named key, e.g. "ln", the level names; null when there is none.
     */
    final String loadPageEntry(String key, int index) {
	String s = section(key);
	int start = 0;
	int end = s == null ? -1 : s.indexOf('\n');
	for (int i = 0; i < index && end >= 0; i++) {
	    start = end + 1;
	    end = s.indexOf('\n', start);
	}
	return end < 0 ? null : s.substring(start, end);
    }

    /**
     * The lines of /texts.txt between the line "[key]" and the next such header, each ended by
     * '\n'.
     */
    private final String section(String key) {
	String s = readResource("/texts.txt");
	String header = "[" + key + "]\n";
	int start = s == null ? -1 : s.indexOf(header);
	if (start < 0) {
	    return null;
	}
	start += header.length();
	int end = s.indexOf("\n[", start);
	return s.substring(start, end < 0 ? s.length() : end + 1);
    }

    /**
     * A text resource of the jar, read as UTF-8; null when it can't be read.
     */
    static final String readResource(String name) {
	try {
	    InputStream in = SaveData.class.getResourceAsStream(name);
	    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	    byte[] b = new byte[512];
	    int n;
	    while ((n = in.read(b)) > 0) {
		bytes.write(b, 0, n);
	    }
	    in.close();
	    return new String(bytes.toByteArray(), "UTF-8");
	} catch (Exception e) {
	    return null;
	}
    }
}
