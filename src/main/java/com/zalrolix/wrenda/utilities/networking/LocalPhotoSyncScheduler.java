/*
 * A singleton variant of PhotoSyncScheduler. It narrows the pending set to the current book's
 * photos, and only when that book is social. It routes enqueueing, slot checks and cleanup to
 * LocalUploadController instead of UploadController, while the base class's timer and two-pass
 * tick logic stay unchanged.
 */
package com.zalrolix.wrenda.utilities.networking;

import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;

import java.util.ArrayList;
import java.util.List;

public class LocalPhotoSyncScheduler extends PhotoSyncScheduler {
	
	/**
	 * This static is separate from the base class's own instance, so the two schedulers never
	 * share a timer.
	 */
	protected static final LocalPhotoSyncScheduler instance3 = new LocalPhotoSyncScheduler();
	
	public static LocalPhotoSyncScheduler sharedInstance() {
		return instance3;
	}
	
	private LocalPhotoSyncScheduler() {
		
	}
	
	/**
	 * collect the photos of the current social photo book
	 */
	@Override
	protected List<CartItem> collectItems() {
		 ArrayList<CartItem> list = new ArrayList<CartItem>();
		 // add items to be uploaded
		 PhotoBook currentBook = PhotoBookManager.getInstance().getCurrentBook();
		 // With no current book or a non-social book the list stays empty, and the base syncTick
		 // returns early without uploading or flushing.
		 if (currentBook != null && currentBook.isSocialPhotoBook()) {
			 // add items, social photo only
			 list.addAll(currentBook.collectPhotoItems());
		 }
		 
		 return list;
	}

	@Override
	protected void uploadItem(CartItem item) {
		LocalUploadController.sharedController().enqueue(item);
	}
	
    @Override
    protected boolean canUploadLocal() {
    	return LocalUploadController.sharedController().hasLocalSlot();
    }
    
    @Override
    protected boolean canUploadServer() {
    	return LocalUploadController.sharedController().hasServerSlot();
    }
	
	@Override
	protected void flushUploads() {
		LocalUploadController.sharedController().removeFinished();
	}

}
