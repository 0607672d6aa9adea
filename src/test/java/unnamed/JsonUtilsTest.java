package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.AbstractMap;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilsTest {

	@Test
	public void stringMapSurvivesJsonRoundTrip() throws Exception {
		AbstractMap<String, String> map = new HashMap<String, String>();
		map.put("CountryCode", "CA");
		map.put("Quantity", "3");
		JSONObject json = new JSONObject(JsonUtils.toJsonObject(map).toString());
		assertEquals(map, JsonUtils.toStringMap(json));
		assertNull(JsonUtils.toStringMap(null));
	}
}
