/*
 * Adds a single selection to the shared photo grid adapter. markSelected stores the chosen photo
 * and redraws. getView loads each photo from disk and shows the translucent overlay and check mark
 * only on the photo equal to the selection. selectPhoto and clearSelection are shortcuts onto
 * markSelected.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

import print.io.R;
import print.io.beans.GenericPhoto;
import print.io.imageloader.MyImageView;

/**
 * The photobook's replace-photo grid: the added photos, one of which can be marked as the photo to
 * put on the layer being replaced.
 */
public class PhotobookPhotoAdapter<F extends GenericPhoto> extends PhotoGridAdapter<F> {
    /**
     * getView compares against this with equals, so a different but equal photo object also shows
     * as selected.
     */
    private F selectedPhoto;

    public PhotobookPhotoAdapter(Context context) {
        super(context);
    }

    /**
     * Marks the given photo (null: none) and redraws the grid.
     */
    public void markSelected(F photo) {
        selectedPhoto = photo;
        notifyDataSetChanged();
    }

    public void selectPhoto(int position) {
        markSelected(photos.get(position));
    }

    public F getSelectedPhoto() {
        return selectedPhoto;
    }

    public void clearSelection() {
        markSelected(null);
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public Object getItem(int position) {
        return photos.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_selected_photo, parent, false);
        }
        F photo = photos.get(position);
        MyImageView image = (MyImageView) convertView.findViewById(R.id.image);
        // Path is <photoDir>/<uniqueId>.jpg, as the photos are stored by the downloader.
        String path = photoDir.getAbsolutePath() + File.separatorChar + photo.getUniqueId() + ".jpg";
        ImageLoader.load(getContext(), path, image, R.drawable.placeholder_three_dots, columnWidth, null);
        // Set on every bind, so a recycled cell loses an old selection mark; INVISIBLE keeps the
        // overlay's space in the layout.
        int selectedVisibility = photo.equals(selectedPhoto) ? View.VISIBLE : View.INVISIBLE;
        convertView.findViewById(R.id.overlay_translucent).setVisibility(selectedVisibility);
        convertView.findViewById(R.id.imageview_check).setVisibility(selectedVisibility);
        return convertView;
    }
}
