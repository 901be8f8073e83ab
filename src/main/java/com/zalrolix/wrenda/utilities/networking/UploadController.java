/*
 * Keeps a process-wide list of running photo uploads and limits how many local-file and
 * server-side uploads run at once to the DeveloperPreference caps. The sync scheduler checks
 * hasLocalSlot or hasServerSlot, calls enqueue for each candidate item, and then calls
 * removeFinished to drop stale tasks. enqueue skips items when offline, already uploaded or
 * already queued, builds a temporary id from earlier upload records, and attaches a listener. That
 * listener writes the outcome onto the CartItem and removes the task, which frees its slot.
 */
package com.zalrolix.wrenda.utilities.networking;

import android.text.TextUtils;

import androidx.exifinterface.media.ExifInterface;

import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.info.DeveloperPreference;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.PhotoBookDatabase;
import com.zalrolix.wrenda.tools.PhotobookLogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class UploadController {

    /** instance. */
    private final static UploadController instance = new UploadController();
    
    /**
     * Vector synchronizes each call separately, but the size can still change between size() and
     * get() in the index loops below, which is why each get is guarded.
     */
    protected Vector<UploadTask> uploads = new Vector<UploadTask>();
    
    /** get shared instance. */
    public static UploadController sharedController() {
        return instance;
    }
    
    protected UploadController() {
    	
    }
    
    public void clearUploads() {
    	// The list is replaced, not cleared, so a loop already walking the old Vector finishes
    	// over the old tasks.
    	uploads = new Vector<UploadController.UploadTask>();
    }
    
    /** Forgets every queued and running upload, as when the books are cleared. */
    public void clearUploadStatus() {
        clearUploads();
    }
    
    public boolean hasLocalSlot() {
    	int currentUploadNumber = countLocalUploads();
    	// For example, with a cap of 3 and 3 local tasks queued this returns false; a cap of 0 or
    	// less always returns false.
    	return currentUploadNumber < DeveloperPreference.getLocalUploadNumber();
    }
    
    public boolean hasServerSlot() {
    	int currentUploadNumber = countServerUploads();
    	return currentUploadNumber < DeveloperPreference.getServerUploadNumber();
    }
    
    private int countUploads(boolean local) {
    	int currentUploadNumber = 0;
		for (int index = 0; index < uploads.size(); index++) {
			UploadTask task = null;
			try {
				task = uploads.get(index);
			}
			catch(Exception e) {
				task = null;
				e.printStackTrace();
			}
			if (task == null) continue;
			if (task.local == local) currentUploadNumber ++;
		}
		
    	return currentUploadNumber;
    }
    
    private int countLocalUploads() {
    	return countUploads(true);
    }
    
    private int countServerUploads() {
    	return countUploads(false);
    }
    
    private boolean isLocalFile(CartItem item) {
    	// A null uri or item id throws here; enqueue catches that and drops the item.
    	boolean local = item.getUri().startsWith("file://");
    	
    	// anything from freeprints is a server file
    	if (local) {
    		local = !item.getItemId().startsWith("FREEPRINTS:");
    	}
    	return local;
    }
    
    private String toLocalPath(CartItem item) {
    	String path = item.getUri().replaceFirst("file://", "");
    	return path;
    }
    
    private boolean isQueued(CartItem item) {
    	boolean queued = false;
    	for (int index = 0; index < uploads.size(); index++) {
    		UploadTask upload = null;
    		try {
    			upload = uploads.get(index);
    		}
    		catch(Exception e) {
    			e.printStackTrace();
    			upload = null;
    		}
    		
    		if (upload != null) {
    			// The comparison is by identity, so a different CartItem object with the same id
    			// is not treated as queued.
    			if (upload.item == item) {
    				queued = true;
    				break;
    			}
    		}
    	}
    	
    	if (item != null && item.isUploaded()) {
    		queued = true;
    	}
    	
    	return queued;
    }
    
	/**
	 * enqueue an uploading task for the item and keep track of ongoing uploads
	 */
    public void enqueue(CartItem item) {
    	boolean isLocal = false;
    	
		// Offline items get retryCount 1, and the scheduler's second pass re-enqueues exactly
		// those items on a later tick.
		if (!DisplayUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {
			try {
				// put the item aside for retry when the network is back
				item.retryCount = 1;
				item.uploadInProgress = false;
			}
			catch(Exception e) {
				PhotobookLogger.error(e.toString());
			}
			
			return;
		}
		
    	try {
    		isLocal = isLocalFile(item);
    		toLocalPath(item);
    		if (isQueued(item)) return;
    	}
    	catch(Exception e) {
    		// Any failure while classifying the item abandons it without logging.
    		return;
    	}
    	
    	String itemId = item.getItemId();
		HashMap<String, String> freeprintsUploads = PhotoBookDatabase.getInstance().findUploadedPhoto(item.getItemId(), item.getPhotoSource(), Long.valueOf(item.latestModifiedStamp));
		String freeprintsId = null;
		
		// Only the first entry with a non-empty value matters. For example, local id "42" and item
		// id "abc" produce the temporary prefix followed by "42:abc.jpg". The loop stops with no
		// id when the source or the item id already marks a server photo.
		for (String localId : freeprintsUploads.keySet()) {
			if (item.getPhotoSource() == PhotoSource.FreePrints) {
				break;
			}
			
			if (freeprintsUploads.get(localId) == null || freeprintsUploads.get(localId).isEmpty()) {
				continue;
			}
			if (itemId.startsWith("FREEPRINTS_TEMP:")) {
				break;
			}
			
			if (itemId.startsWith("FREEPRINTS:")) {
				break;
			}
			
			freeprintsId = "FREEPRINTS_TEMP:" + localId + ":" + item.getItemId() + ".jpg";
			break;
		}
		
		// make sure no double uploading
		try {
			if (TextUtils.isEmpty(freeprintsId) == false) {
				if (isQueued(item)) {
					// skip uploading for local photo
					Logger.e("upload", "photo item has been uploaded");
					return;
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		
		PhotoUploader upload = null;
		// The cap is checked again because enqueue is public. With no free slot nothing is
		// created, and the item waits for a later tick.
		if (isLocal && countLocalUploads() < DeveloperPreference.getLocalUploadNumber()) {
			UploadTask task = new UploadTask(item, System.currentTimeMillis(), true);
			upload = new PhotoUploader(item, isLocal, freeprintsId, item.createdTime);
			// removeFinished treats a task with no callback, or with a detached one, as finished.
			task.callback = upload;
			uploads.add(task);
		} else if (!isLocal && countServerUploads() < DeveloperPreference.getServerUploadNumber()) {
			UploadTask task = new UploadTask(item, System.currentTimeMillis(), false);
			upload = new PhotoUploader(item, isLocal, freeprintsId, item.createdTime);
			task.callback = upload;
			uploads.add(task);
		}
		
		// update the item when the upload reports back
		if (upload != null) {
			upload.setListener(new PhotoUploader.UploadListener() {
				
				@Override
				public void onSuccess(PhotoUploader uploader, String timeUploadedString, String cartId, String photoGuid) {
					CartItem photo = uploader.getPhoto();

            		Logger.d("test-407", "uploadRequestFinished--->cartID_upload=" + cartId + ", cartID=" + photo.getPhotobookId() + ", name=" + photo.getItemId());
            		try {
	            		photo.uploadCompleted = true;
	            		photo.uploadTime = timeUploadedString;
	            		photo.guid = photoGuid;
	            		
	            		if (isLocalFile(photo)) {
	            			String photoPath = toLocalPath(photo);
	                		// A result of -1 means EXIF could not be read, so the stored
	                		// orientation is kept.
	                		int clientOrientationResult = readOrientation(photoPath);
	                		if (clientOrientationResult != -1 && clientOrientationResult != photo.clientOrientation) {
	                			photo.clientOrientation = clientOrientationResult;
	                		}
	            		}
	            		
	            		photo.save();
	            		
	            		String bookId = photo.getPhotobookId();
	        			PhotoBookDatabase.getInstance().saveItem(bookId, photo);
            		}
            		catch(Exception e) {
            			PhotobookLogger.error(e.toString());
            		}
            		finally {
            			try {
                			// This runs in finally, so the task leaves the queue and frees its
                			// slot even when saving fails.
                			cancelUpload(photo);
                		}
                		catch(Exception e) {
                			e.printStackTrace();
                		}
            		}
				}
				
				@Override
				public void onProgress(PhotoUploader uploader, float progress) {
					try {
						uploader.getPhoto().uploadProgress = progress;
					}catch(Exception e) {
						e.printStackTrace();
					}
				}
				
				@Override
				public void onFailure(PhotoUploader uploader) {
					CartItem item = uploader.getPhoto();
					try {
						// Successive failures give 1, 2, then 3. The second pass retries at 1, and
						// at 2 only while uploadInProgress is set. Above 2 the uploader logs
						// "Failed".
						item.retryCount ++;
						item.uploadProgress = 0;
						if (item.retryCount > 2) {
							uploader.logStatus("Failed");
						}
					}
					catch(Exception e) {
						PhotobookLogger.error(e.toString());
					}
					finally {
						try {
							cancelUpload(item);
						}
						catch(Exception ce) {
							ce.printStackTrace();
						}
					}
				}
			});
		}
    }
    
    public void cancelUpload(CartItem item) {
    	UploadTask uploadToDelete = null;
    	// Only the first matching task is found, and any exception ends the search.
    	for (int index = 0; index < uploads.size(); index++) {
    		try {
    			UploadTask upload = uploads.get(index);
    			if (upload.item == item) {
    				uploadToDelete = upload;
    				break;
    			}
    		}
    		catch(Exception e) {
    			PhotobookLogger.error(e.toString());
    			break;
    		}
    	}
    	
    	try {
    		if (uploadToDelete != null) {
    			uploads.remove(uploadToDelete);
    			Logger.d("Uploading===", "cancel: " + uploadToDelete.item.getItemId());
    		}
    	}catch(Exception e) {
    	}
    }
	
	/**
	 * Called by the uploader when its photo is done, either way: the task leaves the queue, so its
	 * slot is free for the next photo.
	 */
	public void finishUpload(CartItem item) {
		// Iterating a copy lets every task for this item be removed, not just the first one.
		for (UploadTask task : new ArrayList<UploadTask>(uploads)) {
			if (task != null && task.item == item) {
				uploads.remove(task);
			}
		}
	}

	public void removeFinished() {
		try {
			// iterate over a snapshot so that removing does not break the iteration
			for (UploadTask task : new ArrayList<UploadTask>(uploads)) {
				try {
					if (task.callback == null) {
						uploads.remove(task);
					} else if (!task.callback.isAttached()) {
						uploads.remove(task);
					} else if (System.currentTimeMillis() - task.startTime > 5 * 60 * 1000) {
						// upload time > 5 min, we consider this as a failure
						uploads.remove(task);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public class UploadTask {
		public CartItem item;
		public long startTime;
		public boolean local;
		public PhotoUploader callback;
		
		/**
		 * The callback stays null until enqueue sets it; a task left without one is removed on the
		 * next removeFinished.
		 */
		public UploadTask(CartItem modelItem, long timestamp, boolean isLocal) {
			item = modelItem;
			startTime = timestamp;
			local = isLocal;
			callback = null;
		}
	}
	
    private int readOrientation(String filename) {
        try {
        	 File file = new File(filename);
         	
             ExifInterface exif = new ExifInterface(file.getPath());
             // Returns 1 when the orientation tag is absent and -1 on an IOException, which the
             // caller skips.
             return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
        }
		catch (IOException e) {
 			e.printStackTrace();
 			return -1;
 		}
    }
}
