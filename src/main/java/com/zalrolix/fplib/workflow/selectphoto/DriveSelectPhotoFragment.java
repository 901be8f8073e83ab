package com.zalrolix.fplib.workflow.selectphoto;

/**
 * Picker page of a cloud drive: it registers for the drive's sign-in when it starts and lists the
 * drive's photos once signed in.
 */
public class DriveSelectPhotoFragment extends SelectPhotoFragment {

    @Override
    public void onStart() {
        super.onStart();
        registerDriveListener();
    }

    /** Hooks the page to the drive's sign-in; drives that sign in themselves override it. */
    protected void registerDriveListener() {
    }

    /** Lists the drive's photos. */
    protected void loadPhotos(boolean allowLoadFromPic) {
        setupGridSource(allowLoadFromPic);
    }
}
