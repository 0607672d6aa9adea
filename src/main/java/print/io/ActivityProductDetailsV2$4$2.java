package print.io;

import unnamed.ImagePreviewDialog;

class ActivityProductDetailsV2$4$2 implements ImagePreviewDialog.Listener {

    final ActivityProductDetailsV2$4 owner;

    ActivityProductDetailsV2$4$2(ActivityProductDetailsV2$4 owner) {
        this.owner = owner;
    }

    @Override
    public void onImageSelected(int position) {
        // Keeps the pager on the image chosen in the preview dialog.
        owner.activity.viewPager.setCurrentItem(position);
    }
}
