/*
 * Converts a ship item between its JSON form and two lists: SKU strings and ShipOption objects
 * built from nested JSON objects. The JSON constructor reads both arrays and skips unusable
 * entries, and toJson writes the lists back under the same two keys.
 */
package print.io.beans.productvariants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.StringUtils;

public class ShipItem {

  private static final String JSON_SKUS = "SKUs";
  private static final String JSON_SHIP_OPTIONS = "ShipOptions";

  private List<String> skus;
  private List<ShipOption> shipOptions;

  public ShipItem() {
  }

  public ShipItem(JSONObject shipItemJSON) {
    // Both lists are created even when a key is absent, so a JSON-built instance never returns
    // null from its getters.
    skus = new ArrayList<>();
    JSONArray skusArray = shipItemJSON.optJSONArray(JSON_SKUS);
    if (skusArray != null) {
      int skuNum = skusArray.length();
      for (int i = 0; i < skuNum; i++) {
        String value = skusArray.optString(i);
        // Entries that fail StringUtils.isNotEmpty are not kept.
        if (StringUtils.isNotEmpty(value)) {
          skus.add(value);
        }
      }
    }

    shipOptions = new ArrayList<>();
    JSONArray optionsArray = shipItemJSON.optJSONArray(JSON_SHIP_OPTIONS);
    if (optionsArray != null) {
      int optionsNum = optionsArray.length();
      for (int i = 0; i < optionsNum; i++) {
        // optJSONObject gives null for an entry that is not an object, such as a number or string,
        // so such entries are skipped.
        JSONObject optionObject = optionsArray.optJSONObject(i);
        if (optionObject != null) {
          shipOptions.add(new ShipOption(optionObject));
        }
      }
    }
  }

  public List<ShipOption> getShipOptions() {
    return shipOptions;
  }

  public List<String> getSkus() {
    return skus;
  }

  public JSONObject toJson() {
    JSONObject shipItemJSON = new JSONObject();
    try {
      JSONArray skusArray = new JSONArray();
      for (String sku : skus) {
        skusArray.put(sku);
      }
      // Empty lists still produce empty arrays, so both keys are always written.
      shipItemJSON.putOpt(JSON_SKUS, skusArray);

      JSONArray optionsArray = new JSONArray();
      for (ShipOption shipOption : shipOptions) {
        optionsArray.put(shipOption.toJson());
      }
      shipItemJSON.putOpt(JSON_SHIP_OPTIONS, optionsArray);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return shipItemJSON;
  }
}
