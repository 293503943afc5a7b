package javax.microedition.a;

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
		a_2 store = a_2.a("save");
		assertEquals(0, store.b());
		store.a(new byte[] {1, 2, 3, 9}, 3);
		store.a();

		store = a_2.a("save");
		assertEquals(1, store.b());
		assertArrayEquals(new byte[] {1, 2, 3}, store.c());
		store.b(new byte[] {7, 8}, 2);
		store.a();

		assertArrayEquals(new byte[] {7, 8}, a_2.a("save").c());
	}
}
