/*
 * Lists the fonts that product templates can use, each constant carrying a font file name, a
 * display name and a lowercase server name. getFont turns an incoming name into a constant by
 * comparing it, ignoring case, against the server names only, after first checking two aliases for
 * regular Open Sans. A name that matches nothing, including null, is logged as a warning and falls
 * back to OPEN_SANS_REGULAR, so the lookup never returns null.
 */
package print.io.beans.producttemplate;

import unnamed.AppLog;

/**
 * Each constant overrides all three abstract accessors in its own body, so a new constant fails to
 * compile unless it supplies all three strings. getFont returns the first constant in declaration
 * order whose server name matches, so server names must stay distinct when case is ignored, or the
 * later constant becomes unreachable by name.
 */
public enum Font {

    /**
     * Only the server name "action_man" is a lookup key here; its underscore differs from the
     * hyphen used by the Raleway and Open Sans server names, so callers must send it exactly in
     * this form, apart from case.
     */
    ACTION_MAN {
        @Override
        public String getFileName() {return "Action_Man.ttf";}
        @Override
        public String getDisplayName() {return "ActionMan";}
        @Override
        public String getServerName() {return "action_man";}
    },
    ALEX_BRUSH_REGULAR {
        @Override
        public String getFileName() {return "AlexBrush.ttf";}
        @Override
        public String getDisplayName() {return "AlexBrush-Regular";}
        @Override
        public String getServerName() {return "alexbrush";}
    },
    ALLER {
        @Override
        public String getFileName() {return "Aller.ttf";}
        @Override
        public String getDisplayName() {return "Aller";}
        @Override
        public String getServerName() {return "aller";}
    },
    AMELIE {
        @Override
        public String getFileName() {return "Amelie.ttf";}
        @Override
        public String getDisplayName() {return "Amelie";}
        @Override
        public String getServerName() {return "amelie";}
    },
    /**
     * The only constant whose file name ends in .otf rather than .ttf, so code that builds paths
     * from getFileName must not assume one extension.
     */
    ANTIPASTO {
        @Override
        public String getFileName() {return "Antipasto.otf";}
        @Override
        public String getDisplayName() {return "Antipasto";}
        @Override
        public String getServerName() {return "antipasto";}
    },
    AVENIR_LT_BOOK {
        @Override
        public String getFileName() {return "AvenirBook.ttf";}
        @Override
        public String getDisplayName() {return "AvenirLT-Book";}
        @Override
        public String getServerName() {return "avenirbook";}
    },
    BARBIE_MEDIUM_ITALIC {
        @Override
        public String getFileName() {return "Barbie.ttf";}
        @Override
        public String getDisplayName() {return "BarbieMediumItalic";}
        @Override
        public String getServerName() {return "barbie";}
    },
    BELLEROSE_LIGHT {
        @Override
        public String getFileName() {return "Bellerose.ttf";}
        @Override
        public String getDisplayName() {return "BelleroseLight";}
        @Override
        public String getServerName() {return "bellerose";}
    },
    BOOKMAN {
        @Override
        public String getFileName() {return "Bookman.ttf";}
        @Override
        public String getDisplayName() {return "Bookman";}
        @Override
        public String getServerName() {return "bookman";}
    },
    CAPTURE_IT {
        @Override
        public String getFileName() {return "Capture.ttf";}
        @Override
        public String getDisplayName() {return "Captureit";}
        @Override
        public String getServerName() {return "capture";}
    },
    /**
     * The display name "SFCartoonistHand" shares no spelling with the server name, so passing the
     * display name to getFont does not find this constant and yields OPEN_SANS_REGULAR instead.
     */
    CARTOONIST {
        @Override
        public String getFileName() {return "Cartoonist.ttf";}
        @Override
        public String getDisplayName() {return "SFCartoonistHand";}
        @Override
        public String getServerName() {return "cartoonist";}
    },
    CARTOONIST_BOLD {
        @Override
        public String getFileName() {return "CartoonistBold.ttf";}
        @Override
        public String getDisplayName() {return "SFCartoonistHandSC-Bold";}
        @Override
        public String getServerName() {return "cartoonistbold";}
    },
    CARTOONIST_ITALIC {
        @Override
        public String getFileName() {return "CartoonistItalic.ttf";}
        @Override
        public String getDisplayName() {return "SFCartoonistHandSC-Italic";}
        @Override
        public String getServerName() {return "cartoonistitalic";}
    },
    CHALK_DUST {
        @Override
        public String getFileName() {return "Chalkdust.ttf";}
        @Override
        public String getDisplayName() {return "ChalkDustRegularSWFTE";}
        @Override
        public String getServerName() {return "chalkdust";}
    },
    COLLEGE {
        @Override
        public String getFileName() {return "College.ttf";}
        @Override
        public String getDisplayName() {return "College";}
        @Override
        public String getServerName() {return "college";}
    },
    FUTURA_BOLD {
        @Override
        public String getFileName() {return "FuturaBold.ttf";}
        @Override
        public String getDisplayName() {return "Futura-Bold";}
        @Override
        public String getServerName() {return "futurabold";}
    },
    INTERSTATE {
        @Override
        public String getFileName() {return "Interstate.ttf";}
        @Override
        public String getDisplayName() {return "Interstate-Black";}
        @Override
        public String getServerName() {return "interstate";}
    },
    LOBSTER_TWO {
        @Override
        public String getFileName() {return "Lobster.ttf";}
        @Override
        public String getDisplayName() {return "LobsterTwo";}
        @Override
        public String getServerName() {return "lobster";}
    },
    MARKER_FELT_NORMAL {
        @Override
        public String getFileName() {return "Markerfelt.ttf";}
        @Override
        public String getDisplayName() {return "MarkerFeltNormal";}
        @Override
        public String getServerName() {return "markerfelt";}
    },
    OLD_NEWSPAPER_TYPES {
        @Override
        public String getFileName() {return "Oldnewspaper.ttf";}
        @Override
        public String getDisplayName() {return "OldNewspaperTypes";}
        @Override
        public String getServerName() {return "oldnewspaper";}
    },
    ONE_DIRECTION {
        @Override
        public String getFileName() {return "OneDirection.ttf";}
        @Override
        public String getDisplayName() {return "OneDirection";}
        @Override
        public String getServerName() {return "onedirection";}
    },
    PACIFICO_REGULAR {
        @Override
        public String getFileName() {return "Pacifico.ttf";}
        @Override
        public String getDisplayName() {return "Pacifico-Regular";}
        @Override
        public String getServerName() {return "pacifico";}
    },
    RALEWAY_MEDIUM {
        @Override
        public String getFileName() {return "Raleway-Medium.ttf";}
        @Override
        public String getDisplayName() {return "Raleway-Medium";}
        @Override
        public String getServerName() {return "raleway-medium";}
    },
    /**
     * The display name is plain "Raleway", while getFont only accepts "raleway-regular" in some
     * casing; "Raleway" alone matches no server name and falls back to Open Sans.
     */
    RALEWAY_REGULAR {
        @Override
        public String getFileName() {return "Raleway-Regular.ttf";}
        @Override
        public String getDisplayName() {return "Raleway";}
        @Override
        public String getServerName() {return "raleway-regular";}
    },
    SIGNET_ROUNDHAND_ITALIC {
        @Override
        public String getFileName() {return "SignetHand.ttf";}
        @Override
        public String getDisplayName() {return "SignetRoundhand-Italic";}
        @Override
        public String getServerName() {return "signethand";}
    },
    SLOOP_SCRIPT {
        @Override
        public String getFileName() {return "Sloopscript.ttf";}
        @Override
        public String getDisplayName() {return "SloopScript";}
        @Override
        public String getServerName() {return "sloopscript";}
    },
    WALTER {
        @Override
        public String getFileName() {return "Walter.ttf";}
        @Override
        public String getDisplayName() {return "Walter";}
        @Override
        public String getServerName() {return "walter";}
    },
    OPEN_SANS_BOLD {
        @Override
        public String getFileName() {return "OpenSans-Bold.ttf";}
        @Override
        public String getDisplayName() {return "OpenSans-Bold";}
        @Override
        public String getServerName() {return "opensans-bold";}
    },
    OPEN_SANS_BOLD_ITALIC {
        @Override
        public String getFileName() {return "OpenSans-BoldItalic.ttf";}
        @Override
        public String getDisplayName() {return "OpenSans-BoldItalic";}
        @Override
        public String getServerName() {return "opensans-bolditalic";}
    },
    OPEN_SANS_EXTRABOLD {
        @Override
        public String getFileName() {return "OpenSans-ExtraBold.ttf";}
        @Override
        public String getDisplayName() {return "OpenSans-Extrabold";}
        @Override
        public String getServerName() {return "opensans-extrabold";}
    },
    OPEN_SANS_EXTRABOLD_ITALIC {
        @Override
        public String getFileName() {return "OpenSans-ExtraBoldItalic.ttf";}
        @Override
        public String getDisplayName() {return "OpenSans-ExtraboldItalic";}
        @Override
        public String getServerName() {return "opensans-extrabolditalic";}
    },
    OPEN_SANS_ITALIC {
        @Override
        public String getFileName() {return "OpenSans-Italic.ttf";}
        @Override
        public String getDisplayName() {return "OpenSans-Italic";}
        @Override
        public String getServerName() {return "opensans-italic";}
    },
    OPEN_SANS_LIGHT_ITALIC {
        @Override
        public String getFileName() {return "OpenSans-LightItalic.ttf";}
        @Override
        public String getDisplayName() {return "OpenSansLight-Italic";}
        @Override
        public String getServerName() {return "opensans-lightitalic";}
    },
    /**
     * Also the fallback that getFont returns for null or unknown names. Its own server name
     * "opensans" is found by the loop, while "open sans" and "opensans-regular" reach it only
     * through the alias check.
     */
    OPEN_SANS_REGULAR {
        @Override
        public String getFileName() {return "OpenSans-Regular.ttf";}
        @Override
        public String getDisplayName() {return "OpenSans";}
        @Override
        public String getServerName() {return "opensans";}
    },
    OPEN_SANS_SEMIBOLD {
        @Override
        public String getFileName() {return "OpenSans-Semibold.ttf";}
        @Override
        public String getDisplayName() {return "OpenSans-Semibold";}
        @Override
        public String getServerName() {return "opensans-semibold";}
    },
    OPEN_SANS_SEMIBOLD_ITALIC {
        @Override
        public String getFileName() {return "OpenSans-SemiboldItalic.ttf";}
        @Override
        public String getDisplayName() {return "OpenSans-SemiboldItalic";}
        @Override
        public String getServerName() {return "opensans-semibolditalic";}
    };

    /**
     * Font file name with extension, not used by getFont.
     */
    public abstract String getFileName();
    /**
     * Name for display, not used by getFont; casing and separators differ from constant to
     * constant, e.g. "OpenSans-Extrabold" beside "OpenSans-ExtraboldItalic".
     */
    public abstract String getDisplayName();
    /**
     * Lowercase key that getFont compares against, ignoring case, so "LOBSTER" and "lobster" both
     * resolve to LOBSTER_TWO.
     */
    public abstract String getServerName();

	/**
	 * Resolves a name by trying the two regular Open Sans aliases, then scanning every constant's
	 * server name in declaration order. Example: "Pacifico" equals "pacifico" ignoring case and
	 * returns PACIFICO_REGULAR, while "Pacifico-Regular", the display name, matches nothing, logs
	 * a warning and returns OPEN_SANS_REGULAR.
	 */
	public static Font getFont(String sourceName) {
		// A null name skips both checks, so equalsIgnoreCase is never called on it; it goes
		// straight to the warning, whose message then reads "Font null not found".
		if (sourceName != null) {
			// "open sans" and "opensans-regular" both map to the regular weight
			if (sourceName.equalsIgnoreCase("open sans") || sourceName.equalsIgnoreCase("opensans-regular")) {
				return OPEN_SANS_REGULAR;
			}
			// values() yields the constants in declaration order, so the first match wins; the
			// scan is linear over all constants for each call that reaches it.
			for (Font font : Font.values()) {
				// The comparison runs on the server name only, so a name with surrounding spaces
				// or in display form fails here and takes the fallback.
				if (font.getServerName().equalsIgnoreCase(sourceName)) {
					return font;
				}
			}
		}
		// Reached for null, an unknown name, or an empty string, since no server name is empty; a
		// caller cannot tell this fallback apart from a real request for OPEN_SANS_REGULAR except
		// through the log entry.
		AppLog.warn("Font", "Font " + sourceName + " not found");
		return OPEN_SANS_REGULAR;
	}
}
