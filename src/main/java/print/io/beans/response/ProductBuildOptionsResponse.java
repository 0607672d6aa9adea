/*
 * Gives the options parsed by ProductBuildInfoResponse a build-options name; all parsing happens
 * in the superclass constructor, so this class adds no state.
 */
package print.io.beans.response;

import java.util.List;

import org.json.JSONObject;

import print.io.beans.producttemplate.ProductBuildOption;

/**
 * The build options (layouts) of a product, read as the build info of a SKU is.
 */
public class ProductBuildOptionsResponse extends ProductBuildInfoResponse {

	public ProductBuildOptionsResponse(JSONObject json) {
		super(json);
	}

	public List<ProductBuildOption> getProductBuildOptions() {
		return getOptions();
	}
}
