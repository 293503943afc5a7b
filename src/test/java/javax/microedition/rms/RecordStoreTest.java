/*
 * Checks that a record survives closing the store: it is added, read back after reopening,
 * replaced with setRecord, and the new bytes are read by a third opening.
 */
package javax.microedition.rms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.brivofen.xysj;

import javax.microedition.J2meTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(J2meTestRunner.class)
public class RecordStoreTest {
	@Test
	public void aSavedRecordIsReadByTheNextOpening() throws Exception {
		Robolectric.buildActivity(xysj.class).setup();
		RecordStore store = RecordStore.openRecordStore("save");
		assertEquals(0, store.getNumRecords());
		// The length 3 stores only {1, 2, 3} and drops the 9.
		store.addRecord(new byte[] {1, 2, 3, 9}, 3);
		store.closeRecordStore();

		store = RecordStore.openRecordStore("save");
		assertEquals(1, store.getNumRecords());
		assertArrayEquals(new byte[] {1, 2, 3}, store.getRecord());
		store.setRecord(new byte[] {7, 8}, 2);
		store.closeRecordStore();

		assertArrayEquals(new byte[] {7, 8}, RecordStore.openRecordStore("save").getRecord());
	}
}
