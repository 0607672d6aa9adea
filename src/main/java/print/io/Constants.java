/*
 * Holds fixed values in static nested classes: the catalogue's product ids, upper-case aliases for
 * some of them, and one photo folder name exposed under three class names. Every field here is a
 * compile-time constant, so the compiler copies its value into each class that reads it. After a
 * value is changed, those classes must be rebuilt as well.
 */
package print.io;

/**
 * Constants shared across the SDK: product ids, storage folder names and the upload keys.
 */
public class Constants {

	/**
	 * The catalogue's product ids. Some products are also known by an upper-case name; both
	 * names hold the same id.
	 */
	public static class ProductIds {
		public static final int printsId = 1;
		public static final int alternatePrintsId = 2;
		public static final int metalMagnetsId = 3;
		public static final int thickPrintsId = 4;
		public static final int magnetgramId = 5;
		public static final int openQuantityProductId = 6;
		public static final int minibooksId = 7;
		public static final int tinybooksId = 8;
		public static final int layflatPhotobooksId = 9;
		public static final int coastersId = 10;
		public static final int stoneCoastersId = 11;
		public static final int canvasWrapsId = 12;
		public static final int framedPrintsId = 13;
		public static final int acrylicPrintsId = 14;
		public static final int acrylicBlocksId = 15;
		public static final int metalPrintsId = 16;
		public static final int phoneCasesId = 17;
		public static final int tabletCasesId = 18;
		public static final int throwPillowsId = 19;
		public static final int wovenBlanketsId = 20;
		public static final int fleeceBlanketsId = 21;
		public static final int showerCurtainsId = 22;
		public static final int mousepadsId = 23;
		public static final int flatCardsId = 24;
		public static final int wallCalendarsId = 25;
		public static final int everythingBagsId = 26;
		public static final int dogBedsId = 27;
		public static final int canvasPostersId = 28;
		public static final int artPostersId = 29;
		public static final int wallClingsId = 30;
		public static final int canvasMinisId = 31;
		public static final int toteBagsId = 32;
		public static final int duvetCoversId = 33;
		public static final int framedCanvasId = 34;
		public static final int gicleeArtPrintsId = 35;
		public static final int postersId = 36;
		public static final int professionalPrintsId = 37;
		public static final int mementosId = 38;

		/**
		 * Each alias equals its lower-case id, so a switch cannot list both names as separate
		 * cases; the compiler rejects the duplicate label.
		 */
		public static final int MINIBOOKS = minibooksId;
		public static final int TINYBOOKS = tinybooksId;
		public static final int METAL_MAGNETS = metalMagnetsId;
		public static final int WALL_CALENDARS = wallCalendarsId;
		public static final int THROW_PILLOW = throwPillowsId;
		public static final int TABLET_CASES = tabletCasesId;
		public static final int PHONE_CASES = phoneCasesId;
		/** The six-sided product: acrylic blocks. */
		public static final int SIX_SIDED = acrylicBlocksId;
		/** The product whose background depends on its variant: phone cases. */
		public static final int VARIANT_BACKGROUND = phoneCasesId;
	}

	/**
	 * The folder (under the app's external files) where photos and their working copies are kept.
	 */
	public static class Directories {
		/**
		 * picturesDirectory, Folders.PHOTOS and Storage.PHOTOS_DIR all take this value, so
		 * changing it here changes every name.
		 */
		public static final String PHOTOS = "photos";
		public static final String picturesDirectory = PHOTOS;
	}

	/**
	 * Folders and Storage only re-export Directories.PHOTOS under other names.
	 */
	public static class Folders {
		public static final String PHOTOS = Directories.PHOTOS;
	}

	public static class Storage {
		public static final String PHOTOS_DIR = Directories.PHOTOS;
	}

	/**
	 * The upload credentials. The SDK ships with no key: the upload goes to the local stand-in.
	 */
	public static class Aws {
		public static String getAccessKey() {
			return "";
		}

		public static String getSecretKey() {
			return "";
		}
	}
}
