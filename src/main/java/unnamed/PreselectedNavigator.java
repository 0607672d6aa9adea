/*
 * Supplies the photo picker with the image URIs set in the PIO configuration rather than loading
 * from a remote source. Each non-empty URI becomes a Photo whose two constructor arguments are
 * both that URI. The folder, page and type arguments do not affect the result.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import print.io.PIO;
import print.io.photosource.PhotoSourceNavigatorHolder;
import print.io.photosource.defaultgenericimpl.DefaultLoadMediaResult;
import print.io.photosource.defaultgenericimpl.DefaultPhotoSourceNavigator;
import print.io.photosource.defaultgenericimpl.items.Folder;
import print.io.photosource.defaultgenericimpl.items.Photo;
import print.io.photosource.impl.preselected.PreselectedPhotoSource;

public class PreselectedNavigator extends DefaultPhotoSourceNavigator<PreselectedPhotoSource> {

    public PreselectedNavigator(PreselectedPhotoSource photoSource, PhotoSourceNavigatorHolder navigatorHolder) {
        super(photoSource, navigatorHolder);
    }

    @Override
    protected LoadMediaResult onLoadMedia(Folder folder, int page, int type) {
        List<Photo> photos = new ArrayList<print.io.photosource.defaultgenericimpl.items.Photo>();
        // When the configured list is empty, the result holds no photos.
        if (ViewUtils.isNotEmpty(PIO.getConfig().getImageUris())) {
            for (String uri : PIO.getConfig().getImageUris()) {
                // Empty URIs are skipped rather than turned into photos.
                if (StringUtils.isNotEmpty(uri))
                    photos.add(new print.io.photosource.defaultgenericimpl.items.Photo(uri, uri));
            }
        }
        return new DefaultLoadMediaResult(photos);
    }
}
