/*
 * Keeps several ranked score tables in arrays backed by record 1 of a record store. The
 * constructor fills them from that record or, in an empty store, from the defaults; save writes
 * them back table by table and rank by rank, the same order the constructor reads.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * High-score tables kept as record 1 of a record store: for each table, its entries best first as
 * a name and a score.
 */
public class HighScoreTable {
    /**
     * Stays open after construction so that save can write to the same store.
     */
    private RecordStore store;
    private String[][] names;
    private int[][] scores;

    public HighScoreTable(String storeName, String defaultName, int defaultScore, int tableCount,
            int entryCount, boolean createIfNecessary) throws IOException, RecordStoreException {
        names = new String[tableCount][entryCount];
        scores = new int[tableCount][entryCount];
        store = RecordStore.openRecordStore(storeName, createIfNecessary);
        DataInputStream in = null;
        // A record holding fewer than tableCount × entryCount entries makes readUTF or readInt
        // throw an EOFException out of the constructor.
        if (store.getNumRecords() > 0) {
            in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        }
        for (int t = 0; t < tableCount; t++) {
            for (int i = 0; i < entryCount; i++) {
                if (in != null) {
                    names[t][i] = in.readUTF();
                    scores[t][i] = in.readInt();
                } else {
                    names[t][i] = defaultName;
                    scores[t][i] = defaultScore;
                }
            }
        }
    }

    public int getCount() {
        return scores[0].length;
    }

    public String getName(int table, int rank) {
        return names[table][rank];
    }

    public int getScore(int table, int rank) {
        return scores[table][rank];
    }

    public boolean qualifies(int table, int score) {
        // Only a score strictly above the last rank qualifies: against a last score of 0, a score
        // of 0 fails and 1 passes.
        return score > scores[table][getCount() - 1];
    }

    public void addEntry(int table, String name, int score) {
        int rank = 0;
        // Skips every entry at or above the new score, so a tie ranks below the older entry; rank
        // reaches getCount when the new score beats none of them.
        while (rank < getCount() && scores[table][rank] >= score) {
            rank++;
        }
        // Entries below the new one move down a rank and the last one drops out.
        for (int i = getCount() - 1; i > rank; i--) {
            names[table][i] = names[table][i - 1];
            scores[table][i] = scores[table][i - 1];
        }
        // When the score beats no entry, rank equals getCount, the loop above moved nothing and
        // the table stays as it was.
        if (rank < getCount()) {
            names[table][rank] = name;
            scores[table][rank] = score;
        }
    }

    public void save() throws IOException, RecordStoreException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int t = 0; t < scores.length; t++) {
            for (int i = 0; i < getCount(); i++) {
                out.writeUTF(names[t][i]);
                out.writeInt(scores[t][i]);
            }
        }
        byte[] data = bytes.toByteArray();
        // In a new store the first added record gets id 1, which is the id the constructor and
        // later saves read and write.
        if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
        } else {
            store.setRecord(1, data, 0, data.length);
        }
    }
}
