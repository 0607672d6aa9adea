/*
 * Links the preview dialog back to the product screen: when the user picks an image in
 * ImagePreviewDialog, the pager of the click listener's activity moves to that position.
 */
package print.io;

import unnamed.ImagePreviewDialog;

class ProductDetailsV2PreviewSelectionListener implements ImagePreviewDialog.Listener {

    final ProductDetailsV2ImageClickListener owner;

    ProductDetailsV2PreviewSelectionListener(ProductDetailsV2ImageClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onImageSelected(int position) {
        // Keeps the pager on the image chosen in the preview dialog.
        owner.activity.viewPager.setCurrentItem(position);
    }
}
