package unnamed;

import print.io.photosource.defaultgenericimpl.items.Album;

/**
 * A Flickr photoset, shown as an album.
 */
public class FlickrPhotoset extends Album {
}
