/*
 * Feeds one RecyclerView list where albums come first and photos follow: position p below the
 * album count maps to mAlbumList[p], and any later position maps to mPhotoList[p − albumCount].
 * getItemViewType picks an item kind from the fixed source and that split, onCreateViewHolder
 * inflates a matching holder, and onBindViewHolder dispatches on the holder class, sizing images
 * from mImageWidth and mImageHeight. AddPhoto and AddAlbum drop duplicates before notifying, and
 * Local and Dropbox albums stay sorted by name.
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.AppContext;
import com.zalrolix.fplib.res.LayoutIds;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PhotoAlbumRecycleViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "PhotoAlbumRecycleViewAdapter";
    /**
     * Consecutive view-type values 0 to 6; onCreateViewHolder builds a full-image photo holder for
     * any type it does not list.
     */
    public static final int ITEM_TYPE_LOCAL_PHOTO = 0;
    public static final int ITEM_TYPE_LOCAL_ALBUM = ITEM_TYPE_LOCAL_PHOTO + 1;
    public static final int ITEM_TYPE_ONLINE_PHOTO = ITEM_TYPE_LOCAL_ALBUM + 1;
    public static final int ITEM_TYPE_ONLEIN_ALBUM = ITEM_TYPE_ONLINE_PHOTO + 1;
    public static final int ITEM_TYPE_FACEBOOK_ALBUM = ITEM_TYPE_ONLEIN_ALBUM + 1;
    public static final int ITEM_TYPE_DATE_TITLE = ITEM_TYPE_FACEBOOK_ALBUM + 1;
    public static final int ITEM_TYPE_SHUTTER_STOCK = ITEM_TYPE_DATE_TITLE + 1;

    ArrayList<Album> mAlbumList = new ArrayList<>();
    ArrayList<Photo> mPhotoList = new ArrayList<>();
    ArrayList<Photo> FastScrollerList = new ArrayList<>();
    /**
     * Both sizes stay 0 until setupImageSize runs, so holders bound earlier receive zero sizes.
     */
    public int mImageWidth = 0;
    int mImageHeight = 0;

    SelectPhotoMainFragment parentActivity;

    /**
     * Set once in the constructor; it alone decides the item types besides position.
     */
    PhotoSource mSource;

    //photolist
    public ArrayList<Photo> getPhotoList() {
        return mPhotoList;
    }

    public PhotoAlbumRecycleViewAdapter(SelectPhotoMainFragment SelectPhotoActivity, PhotoSource mPhotoSource) {
        this.parentActivity = SelectPhotoActivity;
        mSource = mPhotoSource;
    }


    /**
     * Main Adapter methods below.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view;

        Context context = viewGroup.getContext();
        Logger.d(TAG, "onCreateViewHolder viewType:" + viewType);

        switch (viewType) {
            // Local and online photos share one layout but use different loader holders.
            case ITEM_TYPE_LOCAL_PHOTO:

                view = LayoutInflater.from(context).inflate(LayoutIds.photoItem, viewGroup, false);
                return new FullImageLoader(view, parentActivity);

            case ITEM_TYPE_LOCAL_ALBUM:

                view = LayoutInflater.from(context).inflate(LayoutIds.albumItem, viewGroup, false);
                return new AlbumViewHolder(view, true);

            case ITEM_TYPE_ONLINE_PHOTO:
                view = LayoutInflater.from(context).inflate(LayoutIds.photoItem, viewGroup, false);
                return new ThumbnailLoader(view, parentActivity);
            case ITEM_TYPE_ONLEIN_ALBUM:
                View mOnlineAlbumview = LayoutInflater.from(context).inflate(LayoutIds.albumItem, viewGroup, false);
                // The cast assumes the RecyclerView uses a GridLayoutManager. Online albums take
                // the full row, and their height is half the image height plus 5dp: mImageHeight
                // 300 gives 150 px plus 5dp in pixels.
                GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) mOnlineAlbumview.getLayoutParams();
                lp.width = GridLayoutManager.LayoutParams.MATCH_PARENT;
                lp.height = mImageHeight / 2 + DisplayUtils.dipToPixels(AppContext.getInstance().getContext(), 5f);
                mOnlineAlbumview.setLayoutParams(lp);
                return new LocalAlbumViewHolder(mOnlineAlbumview, false);

            case ITEM_TYPE_FACEBOOK_ALBUM:
                view = LayoutInflater.from(context).inflate(LayoutIds.albumItem, viewGroup, false);
                return new FacebookAlbumViewHolder(view, false);

            case ITEM_TYPE_DATE_TITLE:
                view = LayoutInflater.from(context).inflate(LayoutIds.dateTitleItem, viewGroup, false);
                return new PhotoInfoViewHolder(view, false, parentActivity);
        }

        // Every other view type, ITEM_TYPE_SHUTTER_STOCK included, falls back to a full-image
        // photo holder.
        view = LayoutInflater.from(context).inflate(LayoutIds.photoItem, viewGroup, false);
        return new FullImageLoader(view, parentActivity);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        int viewType = getItemViewType(position);
        // Photo holders shift by the album count: with 3 albums, position 5 binds mPhotoList[2].
        if (viewHolder instanceof FullImageLoader) {
            Logger.d(TAG, "onBindViewHolder at position: " + position);
            FullImageLoader mHolder = (FullImageLoader) viewHolder;
            mHolder.setSize(mImageWidth, mImageHeight);
            mHolder.bind((Object) mPhotoList.get(position - mAlbumList.size()));

        } else if (viewHolder instanceof ThumbnailLoader) {
            ThumbnailLoader mHolder = (ThumbnailLoader) viewHolder;
            mHolder.setSize(mImageWidth, mImageHeight);
            mHolder.bind((Object) mPhotoList.get(position - mAlbumList.size()));
        } else if (viewHolder instanceof LocalAlbumViewHolder) {
            LocalAlbumViewHolder mHolder = (LocalAlbumViewHolder) viewHolder;
            mHolder.setupImageSize(mImageWidth / 2, mImageHeight / 2);
            Album album = mAlbumList.get(position);
            mHolder.BinderCustomViewHolder(album);

        } else if (viewHolder instanceof AlbumViewHolder || viewHolder instanceof FacebookAlbumViewHolder) {
            AlbumViewHolder mHolder = (AlbumViewHolder) viewHolder;
            if (AppContext.getInstance().useSmallAlbumThumbnails()) {
                mHolder.setupImageSize(mImageWidth / 2, mImageHeight / 2);
            } else {
                mHolder.setupImageSize(mImageWidth, mImageHeight);
            }

            Album album = mAlbumList.get(position);
            mHolder.BinderCustomViewHolder(album);
        } else if (viewHolder instanceof PhotoInfoViewHolder) {
            PhotoInfoViewHolder mHolder = (PhotoInfoViewHolder) viewHolder;
            mHolder.setSize(mImageWidth / 2, mImageHeight / 2);
            mHolder.bind(mPhotoList.get(position - mAlbumList.size()));
        }
    }

    @Override
    public int getItemCount() {
        // Albums and photos share one position range, albums first.
        int n = mAlbumList.size() + mPhotoList.size();
        return n;
    }

    @Override
    public int getItemViewType(int position) {
        // Dropbox sources give online albums and online photos. Otherwise, albums are Facebook
        // albums for Facebook, local albums for Local, Picasa, SnapFish and FreePrints, and online
        // albums for any other source; photos are local photos only for Local. Example: SnapFish
        // with 2 albums makes position 1 a local album and position 2 an online photo.
        if (mSource == PhotoSource.Dropbox || mSource == PhotoSource.DropboxListAll) {
            if (position < mAlbumList.size()) {
                return ITEM_TYPE_ONLEIN_ALBUM;
            }
            return ITEM_TYPE_ONLINE_PHOTO;
        } else {
            if (position < mAlbumList.size()) {
                if (mSource == PhotoSource.Facebook) {
                    return ITEM_TYPE_FACEBOOK_ALBUM;
                } else {
                    if (mSource == PhotoSource.Local || mSource == PhotoSource.Picasa || mSource == PhotoSource.SnapFish || mSource == PhotoSource.FreePrints) {
                        return ITEM_TYPE_LOCAL_ALBUM;
                    } else {
                        return ITEM_TYPE_ONLEIN_ALBUM;
                    }
                }
            } else {
                if (mSource == PhotoSource.Local) {
                    return ITEM_TYPE_LOCAL_PHOTO;
                }
                return ITEM_TYPE_ONLINE_PHOTO;
            }
        }
    }

    public void AddPhoto(Photo photo) {
        // Picasa ids compare ignoring case and other ids exactly, always within the same source;
        // postion counts the entries scanned before a match, so it ends as the duplicate's index
        // in mPhotoList.
        int postion = 0;
        boolean bExistsed = false;
        if (photo.from == PhotoSource.Picasa) {
            for (Photo zPhoto : mPhotoList) {
                if ((zPhoto.id.compareToIgnoreCase(photo.id) == 0) && (zPhoto.from == photo.from)) {
                    bExistsed = true;
                    break;
                }
                postion++;
            }
        } else {
            for (Photo zPhoto : mPhotoList) {
                if ((zPhoto.id.compareTo(photo.id) == 0) && (zPhoto.from == photo.from)) {
                    bExistsed = true;
                    break;
                }
                postion++;
            }
        }
        if (bExistsed == false) {
            // A new photo goes at the end, and the whole list is refreshed.
            mPhotoList.add(mPhotoList.size(), photo);
            notifyDataSetChanged();
        } else {
            notifyItemChanged(postion);
        }
    }

    /**
     * A duplicate (same id and path ignoring case, same source) is dropped without any
     * notification; id and path must be non-null on stored albums.
     */
    public void AddAlbum(Album album) {
        boolean bExistsed = false;
        for (Album zAblum : mAlbumList) {
            if ((zAblum.id.compareToIgnoreCase(album.id) == 0) && (zAblum.from == album.from) && (zAblum.path.compareToIgnoreCase(album.path) == 0)) {
                bExistsed = true;
                break;
            }
        }
        if (bExistsed == false) {
            mAlbumList.add(mAlbumList.size(), album);
            // Local and Dropbox album lists are re-sorted after every addition.
            if (mSource == PhotoSource.Local || mSource == PhotoSource.Dropbox) {
                sortAlbums();
            }
            notifyDataSetChanged();
        }
    }

    private void sortAlbums() {
        // Google auto-backup albums come first and albums with empty names last; the rest compare
        // by sortName in upper case, which is computed once and cached on the album.
        Comparator<Album> orderIgnoreCase = new Comparator<Album>() {
            @Override
            public int compare(Album lhs, Album rhs) {
                if (lhs.isAutoBackupOfGoogle == true && rhs.isAutoBackupOfGoogle == false) {
                    return -1;
                }
                if (lhs.isAutoBackupOfGoogle == false && rhs.isAutoBackupOfGoogle == true) {
                    return 1;
                }
                if (TextUtils.isEmpty(lhs.name)) {
                    return TextUtils.isEmpty(rhs.name) ? 0 : 1;
                }
                if (TextUtils.isEmpty(rhs.name)) {
                    return -1;
                }
                String lString = lhs.sortName;
                if (TextUtils.isEmpty(lString)) {
                   lString = setAlbumSortName(lhs);
                }
                String rString = rhs.sortName;
                if (TextUtils.isEmpty(rString)) {
                    rString = setAlbumSortName(rhs);
                }

                return lString.toUpperCase().compareTo(rString.toUpperCase());
            }
        };

        Collections.sort(mAlbumList, orderIgnoreCase);
    }

    private String setAlbumSortName(Album album) {
        String lString = album.name;
        // Each digit shifts up by 82 code points, '0' (48) to 130 and '9' (57) to 139, which is
        // above 'Z' (90), so at the first differing character a digit sorts after any letter:
        // "2019 Trip" follows "Beach".
        for (int i = 0; i < 10; i++) {
            char t = ("" + i).charAt(0);
            lString = lString.replace("" + i, "" + (char) (t + 82));
        }
        album.sortName = lString;
        return  lString;
    }

    public void setupImageSize(int imageWidth, int imageHeight) {
        // Rebinds only when the size actually changes, so repeated calls with the same size cost
        // nothing.
        if (mImageWidth != imageWidth || mImageHeight != imageHeight) {
            mImageWidth = imageWidth;
            mImageHeight = imageHeight;
            notifyDataSetChanged();
        }
    }

    public void clear() {
        if (mAlbumList != null) {
            mAlbumList.clear();
        }
        if (mPhotoList != null) {
            mPhotoList.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Album entries come back through the Photo return type; a negative index or one past both
     * lists gives null.
     */
    public Photo getItem(int index) {
        if (index < 0) {
            return null;
        } else if (index >= 0 && index < mAlbumList.size()) {
            return mAlbumList.get(index);
        } else {
            int photoid = index - mAlbumList.size();
            if (photoid >= 0 && photoid < mPhotoList.size()) {
                return mPhotoList.get(photoid);
            }

        }
        return null;
    }

    public int getAlbumCount() {
        if (mAlbumList != null) {
            return mAlbumList.size();
        }
        return 0;
    }

    public int getPhotoCount() {
        if (mPhotoList != null) {
            return mPhotoList.size();
        }
        return 0;
    }

    public void invalidateDateTitle(String timeKey) {
        // Refreshes only the first photo whose id equals timeKey ignoring case, notified at its
        // index in mPhotoList.
        for (int i = 0; i < mPhotoList.size(); i++) {
            Photo photo = mPhotoList.get(i);
            if (!TextUtils.isEmpty(photo.id) && photo.id.equalsIgnoreCase(timeKey)) {
                notifyItemChanged(i);
                break;
            }
        }
    }

    public int getPositionFromPhoto(final Photo photo) {
        // Ids compare exactly, and the match is turned into an adapter position by adding the
        // album count; -1 if absent.
        for (int i = 0; i < getPhotoCount(); i++) {
            if (mPhotoList.get(i).id.equals(photo.id)) {
                return i + getAlbumCount();
            }
        }
        return -1;
    }
}
