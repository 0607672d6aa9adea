/*
 * Loads the bundled list of states through Robolectric's application context and checks that
 * filtering by country code splits it completely into 51 US and 13 Canadian entries, with nothing
 * for an unknown code.
 */
package print.io.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StateTest {

	@Test
	public void statesResourceSplitsIntoUsAndCanada() {
		List<State> states = State.loadStates(RuntimeEnvironment.getApplication());

		List<State> us = State.filterStates(states, "US");
		List<State> canada = State.filterStates(states, "CA");
		assertEquals(51, us.size());
		assertEquals("AL", us.get(0).getCode());
		assertEquals(13, canada.size());
		// The first Canadian entry's count is at least the size of the US list.
		assertTrue(canada.get(0).getCount() >= 51);
		assertEquals(states.size(), us.size() + canada.size());
		assertTrue(State.filterStates(states, "GB").isEmpty());
	}
}
