/*
 * Maps each product constant to its numeric id from Constants.ProductIds, fixed when the enum is
 * loaded. getId takes a live flag but returns the same id either way, so callers may pass either
 * value. The ids are taken from the constants as they stand; this enum adds no check for repeats
 * or ordering.
 */
package print.io.piopublic;

import print.io.Constants;

/**
 * The products a host app can name (to open one directly, to limit the offer or to mark special
 * offers), each with its product id.
 */
public enum ProductType {
	ACRYLIC_BLOCKS(Constants.ProductIds.acrylicBlocksId),
	ACRYLIC_PRINTS(Constants.ProductIds.acrylicPrintsId),
	CANVAS_WRAPS(Constants.ProductIds.canvasWrapsId),
	COASTERS(Constants.ProductIds.coastersId),
	DOG_BEDS(Constants.ProductIds.dogBedsId),
	DUVET_COVERS(Constants.ProductIds.duvetCoversId),
	FRAMED_CANVAS(Constants.ProductIds.framedCanvasId),
	FLAT_CARDS(Constants.ProductIds.flatCardsId),
	FRAMED_PRINTS(Constants.ProductIds.framedPrintsId),
	GICLEE_ART_PRINTS(Constants.ProductIds.gicleeArtPrintsId),
	LAYFLAT_PHOTOBOOKS(Constants.ProductIds.layflatPhotobooksId),
	MAGNETGRAM(Constants.ProductIds.magnetgramId),
	MEMENTOS(Constants.ProductIds.mementosId),
	METAL_MAGNETS(Constants.ProductIds.metalMagnetsId),
	METAL_PRINTS(Constants.ProductIds.metalPrintsId),
	MINIBOOKS(Constants.ProductIds.minibooksId),
	MOUSEPADS(Constants.ProductIds.mousepadsId),
	PHONE_CASES(Constants.ProductIds.phoneCasesId),
	POSTERS(Constants.ProductIds.postersId),
	PRINTS(Constants.ProductIds.printsId),
	PROFESSIONAL_PRINTS(Constants.ProductIds.professionalPrintsId),
	TABLET_CASES(Constants.ProductIds.tabletCasesId),
	THICK_PRINTS(Constants.ProductIds.thickPrintsId),
	THROW_PILLOWS(Constants.ProductIds.throwPillowsId),
	TOTE_BAGS(Constants.ProductIds.toteBagsId),
	WALL_CALENDARS(Constants.ProductIds.wallCalendarsId);

	/**
	 * Set once by the constructor; the only state a constant holds.
	 */
	private final int id;

	private ProductType(int id) {
		this.id = id;
	}

	/**
	 * The id on the live server or on the test server. The catalogue here uses one set of ids
	 * for both.
	 */
	public int getId(boolean live) {
		// Example: PRINTS.getId(true) and PRINTS.getId(false) both give
		// Constants.ProductIds.printsId.
		return id;
	}
}
