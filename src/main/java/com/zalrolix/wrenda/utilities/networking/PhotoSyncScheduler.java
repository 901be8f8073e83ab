package com.zalrolix.wrenda.utilities.networking;

import android.os.Environment;

import com.alnoro.freeprints.CartOrderManager;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Singleton that polls the cart and current book every 2 s and enqueues pending photos on
 * UploadController.
 */
public class PhotoSyncScheduler {
	
	protected static final PhotoSyncScheduler instance = new PhotoSyncScheduler();
	
	protected Timer timer = null;
	protected TimerTask timerTask = null;
	
	public static PhotoSyncScheduler sharedInstance() {
		return instance;
	}
	
	protected PhotoSyncScheduler() {
		
	}
	
    protected void syncTick(long delay, long interval) {
    	List<CartItem> pendingList;
    	try {
        	pendingList = collectItems();
        	// Returning here also skips flushUploads, so finished tasks are not cleaned up on
        	// ticks with nothing to upload.
        	if (pendingList == null || pendingList.size() == 0) return;
        	
        	List<CartItem> localList = new ArrayList<CartItem>();
        	List<CartItem> serverList = new ArrayList<CartItem>();
        	for (CartItem item : pendingList) {
				if (item.getPhotoSource() == PhotoSource.Local) {
					localList.add(item);
				}
				else {
					serverList.add(item);
				}
			}
        	// upload once
        	uploadList(localList, true, true);
        	uploadList(serverList, false, true);
        	
        	// upload twice
        	uploadList(localList, true, false);
        	uploadList(serverList, false, false);
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
    	
    	// clean up the pending uploading list
    	try {
    		// In its own try block, so cleanup still runs when the upload passes throw.
    		flushUploads();
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }

	public void uploadList(List<CartItem> list, boolean isLocal, boolean isFirstIteration) {
		if (list == null || list.size() == 0) return;
		for(int itemCount = 0; itemCount < list.size(); itemCount ++) {
			// check the upload slot available
			boolean okToUpload = false;
			try {
				if (isLocal) {
					// Once no slot is free, the rest of the list waits for the next tick.
					if (canUploadLocal() == false) return;
				} else {
					if (canUploadServer() == false) return;
				}
			}
			catch(Exception e) {
				// If the slot check throws, the item is still processed.
				e.printStackTrace();
			}
			
			CartItem item = list.get(itemCount);
			if (item == null) continue;
			
			try {
				okToUpload = true;
				// validation
				if (item.getUri() == null || item.getUri().startsWith("/")) {
					okToUpload = false;
				} else {
					if (item.getUri().startsWith("file://")) {
						// check if we can do local upload 
						if (isLocal && (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED) == false)) {
							okToUpload = false; // no sdcard storage available
						} else if (isLocal == false) {
							okToUpload = false;
						}
					} else { // not local file
						if (isLocal) okToUpload = false;
					}
				}
				
				if (okToUpload == false) {
					continue;
				}
				
				if (item != null && item.isUploaded() == true) {
					okToUpload = false; // already uploaded, try next
				} else {
					if (isFirstIteration && item.retryCount == 0) {
						// first iteration and first upload, only upload once the upload timestamp has passed
						if (System.currentTimeMillis() - item.uploadTimestamp > 2) {
							uploadItem(item);
						}
					} else if (!isFirstIteration && (item.retryCount == 1)) {
						uploadItem(item);
					} else if (!isFirstIteration && (item.retryCount == 2) && item.uploadInProgress) {
						uploadItem(item);
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			
		}
	}

	/**
	 * start the timer service to regularly upload photos for current book and cart
	 */
    public void startTimer() {
		// Each instance has its own timer, so this subclass and the base class can both be
		// started.
		if (timer != null && timerTask != null) return; // timer has started
    	
		// Non-daemon timer thread, so it keeps running until cancelled.
		timer = new Timer(false);
		
		timerTask = new TimerTask(){
			@Override
			public void run() {
				syncTick(2, 1);
			} 
		};
		
		// First tick after 2000 ms, then every 2000 ms.
		timer.schedule(timerTask, 2000, 2000);
    }
    
	/**
	 * collect the photos of the current book and cart
	 */
    protected List<CartItem> collectItems() {
    	ArrayList<CartItem> list = new ArrayList<CartItem>();
    	collectPendingItems(list);
    	return list;
    }
    
    private void collectPendingItems(ArrayList<CartItem> result) {
    	// add items to be uploaded
        PhotoBook currentBook = null;
        result.addAll(CartOrderManager.getInstance().getPBCart().getCartItems());

        // A book already in the cart is skipped here because getCartItems() already covers its
        // photos.
        if ((currentBook = PhotoBookManager.getInstance().getCurrentBook()) != null && !CartOrderManager.getInstance().getPBCart().containsBookItem(currentBook.getBookId())) {
        	// add items
        	result.addAll(currentBook.collectPhotoItems());
        }
    }

	protected void uploadItem(CartItem item) {
		UploadController.sharedController().enqueue(item);
	}
	
    protected boolean canUploadLocal() {
    	return UploadController.sharedController().hasLocalSlot();
    }
    
    protected boolean canUploadServer() {
    	return UploadController.sharedController().hasServerSlot();
    }
	
	protected void flushUploads() {
		UploadController.sharedController().removeFinished();
	}

}
