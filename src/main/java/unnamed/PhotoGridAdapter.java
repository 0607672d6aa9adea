/*
 * Base grid adapter that holds a list of photos, the photos directory, a layout inflater and a
 * column width equal to the screen width divided by the column count. Subclasses supply the
 * remaining adapter methods.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import print.io.Constants;
import print.io.beans.GenericPhoto;

abstract public class PhotoGridAdapter<F extends GenericPhoto> extends BaseAdapter {

    protected LayoutInflater inflater;
    private Context context;
    protected int columnWidth;
    protected File photoDir;

    protected List<F> photos;

    public PhotoGridAdapter(Context context) {
        this.context = context;

        photoDir = ImageStorage.getFilesDir(context, Constants.Directories.PHOTOS);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // getColumnCount is called from the constructor, so an override runs before the subclass's
        // fields are set and must not rely on them; 1080 px over 4 columns gives 270.
        columnWidth = ViewUtils.getScreenWidth(context) / getColumnCount();

        photos = new ArrayList<F>();
    }

    protected int getColumnCount() {
        return 4;
    }

    @Override public long getItemId(int position) {
        // Every position reports id 0.
        return 0;
    }

    /**
     * Linear scan that returns the stored instance equal to the argument, or null when the
     * argument is null or nothing matches.
     */
    public F findPhoto(F photo) {
        if(photo != null) {
            for(F image : photos) {
                if(photo.equals(image)) {
                    return image;
                }
            }
        }
        return null;
    }

    public Context getContext() {
        return context;
    }

    public List<F> getPhotos() {
        return photos;
    }
}
