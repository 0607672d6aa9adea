/*
 * Holds the result of a load that finished at once; it has no setters. The one-argument
 * constructor leaves the message null and hasMoreMedia false, meaning there are no further pages.
 */
package print.io.photosource.defaultgenericimpl;

import java.util.List;

import print.io.photosource.defaultgenericimpl.items.Item;

/**
 * A finished LoadMediaResult holding one complete list of items.
 */
public class DefaultLoadMediaResult implements DefaultPhotoSourceNavigator.LoadMediaResult {

	private List<? extends Item> items;

	private String message;

	private boolean hasMoreMedia;

	public DefaultLoadMediaResult(List<? extends Item> items) {
		this.items = items;
	}

	/**
	 * This is the form for paged or partial loads: pass true while more pages remain, or a message
	 * to show with the items.
	 */
	public DefaultLoadMediaResult(List<? extends Item> items, String message, boolean hasMoreMedia) {
		this.items = items;
		this.message = message;
		this.hasMoreMedia = hasMoreMedia;
	}

	@Override
	public List<? extends Item> getItems() {
		return items;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public boolean hasMoreMedia() {
		return hasMoreMedia;
	}
}
