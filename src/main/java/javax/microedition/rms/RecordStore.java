package javax.microedition.rms;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.CwaActivity;

/**
 * J2ME RecordStore, one file per store in the app's private files; every change is written at once.
 */
public final class RecordStore {
	private final File file;
	private final List<byte[]> records = new ArrayList<byte[]>();

	private RecordStore(File file) throws IOException {
		this.file = file;
		if (file.exists()) {
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			try {
				// File layout, as write() makes it: the record count, then per record its length
				// and its bytes, in DataOutput's big-endian ints.
				for (int n = in.readInt(); n > 0; n--) {
					byte[] record = new byte[in.readInt()];
					in.readFully(record);
					records.add(record);
				}
			} finally {
				in.close();
			}
		}
	}

	// J2ME openRecordStore(name, true)
	public static RecordStore openRecordStore(String name) throws IOException {
		// A missing file means an empty store; nothing is created until the first write.
		return new RecordStore(new File(CwaActivity.getAppContext().getFilesDir(), name + ".rms"));
	}

	public int getNumRecords() {
		return records.size();
	}

	// J2ME setRecord(1, data, 0, length)
	public void setRecord(byte[] data, int length) throws IOException {
		// Record 1 must already exist: on an empty store this throws IndexOutOfBoundsException.
		records.set(0, Arrays.copyOf(data, length));
		write();
	}

	// J2ME addRecord(data, 0, length); returns the new record's id
	public int addRecord(byte[] data, int length) throws IOException {
		records.add(Arrays.copyOf(data, length));
		write();
		// Ids are 1-based: the first record added returns 1.
		return records.size();
	}

	// J2ME getRecord(1)
	public byte[] getRecord() {
		// A copy, so the caller cannot change the stored record.
		return records.get(0).clone();
	}

	// the file is already written
	public void closeRecordStore() {
	}

	private void write() throws IOException {
		// Every write replaces the whole file with all records.
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		try {
			out.writeInt(records.size());
			for (byte[] record : records) {
				out.writeInt(record.length);
				out.write(record);
			}
		} finally {
			out.close();
		}
	}
}
