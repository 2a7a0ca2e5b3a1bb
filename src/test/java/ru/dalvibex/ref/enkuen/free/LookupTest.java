/*
 * Checks lookupWord on both the plain and the encrypted install. Padding around a known word is
 * dropped, and its article, direction 2 and dict id 7 come back with no pending query left. An
 * unknown word such as "houses" returns null and leaves a pending query whose longest prefix match
 * is "house".
 */
package ru.dalvibex.ref.enkuen.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/* MyApplication.lookupWord on a plain and on an "encrypted" dictionary */
@RunWith(RobolectricTestRunner.class)
public class LookupTest {

	@Test
	public void findsTheArticleOfAKnownWordAndKeepsAnUnknownOneAsPendingQuery() throws Exception {
		for (boolean encrypted : new boolean[] {false, true}) {
			Fixture.install(encrypted);
			MyApplication app = Fixture.app();
			app.getDatabase().close();

			ListItem item = app.lookupWord(" sêv ");
			assertEquals("sêv", item.getWord());
			assertEquals("<descr>apple</descr>", item.getDescr());
			assertEquals(Integer.valueOf(2), item.getDirection());
			assertEquals(Integer.valueOf(7), item.getId());
			assertFalse(app.hasPendingQuery());

			assertNull(app.lookupWord("houses"));
			assertTrue(app.hasPendingQuery());
			assertEquals("house", app.findPrefixMatch());
		}
	}

}
