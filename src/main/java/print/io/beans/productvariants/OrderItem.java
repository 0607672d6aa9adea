/*
 * Builds one order line and writes it as the JSON that Order puts in its "Items" array. Quantity
 * and shipping method can be changed after construction, and images are attached later with
 * setImages.
 */
package print.io.beans.productvariants;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One line of an order: quantity, SKU, the template it was made with, the chosen shipping
 * method and, once uploaded, its images.
 */
public class OrderItem {

	private int quantity;
	private String sku;
	private String templateName;
	/**
	 * This is 0 unless it is set by the four-argument constructor or the setter, and it is still
	 * written to JSON as 0.
	 */
	private int shipCarrierMethodId;
	private List<Image> images;

	public OrderItem(int quantity, String sku, String templateName) {
		this.quantity = quantity;
		this.sku = sku;
		this.templateName = templateName;
	}

	public OrderItem(int quantity, String sku, String templateName, int shipCarrierMethodId) {
		this(quantity, sku, templateName);
		this.shipCarrierMethodId = shipCarrierMethodId;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public String getSku() {
		return sku;
	}

	public String getTemplateName() {
		return templateName;
	}

	public int getShipCarrierMethodId() {
		return shipCarrierMethodId;
	}

	public void setShipCarrierMethodId(int shipCarrierMethodId) {
		this.shipCarrierMethodId = shipCarrierMethodId;
	}

	public void setImages(List<Image> images) {
		this.images = images;
	}

	/**
	 * {"Quantity", "SKU", "TemplateName", "ShipCarrierMethodId", "Images":[Image]}.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			// Quantity and ShipCarrierMethodId are always written; SKU and TemplateName are
			// dropped when they are null.
			json.put("Quantity", quantity);
			json.putOpt("SKU", sku);
			json.putOpt("TemplateName", templateName);
			json.put("ShipCarrierMethodId", shipCarrierMethodId);
			// Images is left out while no list is set and written as [] for an empty list, so the
			// request keeps the two states apart.
			if (images != null) {
				JSONArray array = new JSONArray();
				for (Image image : images) {
					array.put(image.toJson());
				}
				json.put("Images", array);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
