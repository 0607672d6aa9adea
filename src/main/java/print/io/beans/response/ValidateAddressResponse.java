package print.io.beans.response;

import org.json.JSONObject;

import print.io.beans.productvariants.ProposedAddress;

/**
 * How well an address checks out (a score up to 100) and the address the server proposes.
 */
public class ValidateAddressResponse extends Response {

	private int score;
	private ProposedAddress proposedAddress;

	/**
	 * Reads the address score and the proposed address on top of the common error fields.
	 */
	public ValidateAddressResponse(JSONObject json) {
		super(json);
		// A missing score reads as 0.
		score = json.optInt("Score", 0);
		JSONObject proposedJson = json.optJSONObject("ProposedAddress");
		// proposedAddress is null when the answer has no ProposedAddress object.
		proposedAddress = proposedJson == null ? null : new ProposedAddress(proposedJson);
	}

	public int getScore() {
		return score;
	}

	public ProposedAddress getProposedAddress() {
		return proposedAddress;
	}
}
