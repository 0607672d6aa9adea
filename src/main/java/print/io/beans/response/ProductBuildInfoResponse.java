/*
 * Parses a product build-info response: besides what Response reads, it takes a cost figure and a
 * list of ProductBuildOption objects from the "Options" array. Options whose space responses
 * ViewUtils.isEmptyOrNull reports as empty are left out.
 */
package print.io.beans.response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import print.io.beans.producttemplate.ProductBuildOption;

import unnamed.ViewUtils;

public class ProductBuildInfoResponse extends Response {

  private static final String JSON_OPTIONS = "Options";

  private List<ProductBuildOption> options;

  private double costBeforeCollectionOfferDiscount;

  public ProductBuildInfoResponse(JSONObject jsonObject) {
    super(jsonObject);
    // A missing or non-numeric value reads as 0.
    costBeforeCollectionOfferDiscount = jsonObject.optDouble("CostBeforeCollectionOfferDiscount", 0);
    JSONArray optionsArray = jsonObject.optJSONArray(JSON_OPTIONS);
    if (optionsArray != null) {
      // The array length is only an upper bound on the list size, since some entries are dropped.
      options = new ArrayList<>(optionsArray.length());
      for (int i = 0; i < optionsArray.length(); i++) {
        try {
          // getJSONObject throws for a non-object entry; that entry is logged and skipped while
          // the loop goes on.
          ProductBuildOption option = new ProductBuildOption(optionsArray.getJSONObject(i));
          if (!ViewUtils.isEmptyOrNull(option.getSpaceResponses())) {
            options.add(option);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    } else {
      // An absent array gives an empty list, so getOptions never returns null.
      options = new ArrayList<>(0);
    }
  }

  public List<ProductBuildOption> getOptions() {
    return options;
  }

  public double getCostBeforeCollectionOfferDiscount() {
    return costBeforeCollectionOfferDiscount;
  }
}
