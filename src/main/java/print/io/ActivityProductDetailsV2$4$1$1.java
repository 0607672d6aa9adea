package print.io;

class ActivityProductDetailsV2$4$1$1 implements Runnable {

    final ActivityProductDetailsV2$4$1 owner;

    ActivityProductDetailsV2$4$1$1(ActivityProductDetailsV2$4$1 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // The preview thumbnail file now exists, so an open preview dialog reloads its pages and
        // page 0 shows it.
        if (owner.owner.imagePreviewDialog != null) {
            owner.owner.imagePreviewDialog.reloadImages();
        }
    }
}
