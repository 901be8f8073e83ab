/*
 * Binds an Album to an album cell for the Facebook source. It fills in the name and count text,
 * then shows a cover thumbnail. If the album already has a path, the cover loads at once through
 * the inherited loadImageByPath. Otherwise a Graph API request fetches a cover URL, stores it in
 * info.path and thumbPath, and loads it only if the view is still tagged with the same album. The
 * request asks for the profile picture when the id is "me" and for the cover photo's picture field
 * otherwise. One shared listener drives the progress bar and, on completion, rewrites the name and
 * count from the album in the view's tag.
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.zalrolix.imageloader.core.ImageLoadingListener2;
import com.zalrolix.fplib.res.DimenIds;
import com.zalrolix.fplib.res.IdResource;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAlbumViewHolder extends AlbumViewHolder {
    public FacebookAlbumViewHolder(View v, boolean isShowMetaData) {
        super(v, isShowMetaData);
    }

    @Override
    public void BinderCustomViewHolder(Object obj) {
        // Hidden at the start of each bind. The listener and Graph callbacks show or hide it
        // later, and they use it without checking for null.
        final ProgressBar progressBar = (ProgressBar) itemView.findViewById(IdResource.albumProgressBar);
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }
        if (obj == null) {
            return;
        }
        final Album info = (Album) obj;

        View metaView = itemView.findViewById(IdResource.albumMetaLayout);
        if (metaView != null) {
            TextView albumNameText = (TextView) metaView.findViewById(IdResource.albumNameText);
            TextView albumCountText = (TextView) itemView.findViewById(IdResource.albumCountText);
            // The count is written only when positive. For 0 the text view keeps whatever it
            // showed before.
            if (albumCountText != null && info.count > 0) {
                albumCountText.setText(String.valueOf(info.count));
            }
            String displayText = null;
            // Only the part after the last "/" is shown, so "Photos/Summer" displays as "Summer".
            if (albumNameText != null && !TextUtils.isEmpty(info.name)) {
                if (info.name.lastIndexOf("/") == -1 || TextUtils.isEmpty(info.name)) {
                    displayText = info.name;
                } else {
                    displayText = info.name.substring(info.name.lastIndexOf("/") + 1, info.name.length());
                }
                albumNameText.setText(displayText);
                albumNameText.setVisibility(View.VISIBLE);
            }

        }

        final ImageView thumbnailImgView = (ImageView) itemView.findViewById(IdResource.albumThumbnail);
        if (thumbnailImgView != null) {
            // The tag lets the asynchronous callbacks check that this view still belongs to this
            // album.
            thumbnailImgView.setTag(info);
            thumbnailImgView.setLayoutParams(new RelativeLayout.LayoutParams(this.width, this.height));
            thumbnailImgView.setVisibility(View.VISIBLE);

            ImageLoadingListener2 listener = new ImageLoadingListener2() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    progressBar.setVisibility(View.VISIBLE);
                    ((ImageView) view).setImageBitmap(null);
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                    progressBar.setVisibility(View.GONE);
                    // Assumes the thumbnail's grandparent holds both the meta layout and the count
                    // text. Here the full name is set, not the part after the last "/".
                    View metaView = (View) view.getParent().getParent();
                    View crtMetaView = metaView.findViewById(IdResource.albumMetaLayout);
                    crtMetaView.setVisibility(View.VISIBLE);
                    TextView albumNameText = (TextView) crtMetaView.findViewById(IdResource.albumNameText);
                    TextView albumCountText = (TextView) metaView.findViewById(IdResource.albumCountText);

                    Album tempAlbum = (Album) view.getTag();
                    // Text is updated only when the loaded URI equals the tagged album's path, so
                    // results for a recycled cell change nothing.
                    if (tempAlbum != null && tempAlbum.path != null && tempAlbum.path.equals(imageUri)) {
                        albumNameText.setText(tempAlbum.name);
                        albumCountText.setText(String.valueOf(tempAlbum.count));
                    }
                }
            };

            // An album with a known path skips the Graph request.
            if (info.path != null && info.path.length() > 0) {
                loadImageByPath(options, info.path, thumbnailImgView, listener);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                thumbnailImgView.setImageBitmap(null);
                // An album with no photos and a count of 0 gets no request, and its progress bar
                // is hidden.
                if (!info._hasPhotos && info.count == 0) {
                    progressBar.setVisibility(View.INVISIBLE);
                    return;
                }

                String accessToken = AccessToken.getCurrentAccessToken() != null ? AccessToken.getCurrentAccessToken().getToken() : null;
                // With no current access token the method returns with the progress bar still
                // visible and no image.
                if (accessToken == null) {
                    return;
                }

                if (info.id.equals("me")) {
                    Bundle params = new Bundle();
                    params.putString("fields", "url");
                    // With redirect=false the Graph API returns JSON whose data.url holds the
                    // picture address, instead of redirecting to the image.
                    params.putString("type", "large");
                    params.putString("redirect", "false");
                    GraphRequest graphRequest = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), "me/picture", new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            JSONObject result = response.getJSONObject();
                            if (result == null) {
                                info.path = "drawable://" + DimenIds.defaultProfilePicture;
                            } else {
                                try {
                                    JSONObject dataJson = result.getJSONObject("data");
                                    info.path = dataJson.getString("url");
                                } catch (JSONException e) {
                                    info.path = "drawable://" + DimenIds.defaultProfilePicture;
                                    e.printStackTrace();
                                }
                            }
                            // Rechecks the tag because the holder may have been rebound while the
                            // request was in flight. Without a usable path, the bar is hidden only
                            // if thumbPath is null.
                            info.thumbPath = info.path;
                            if (info != null && thumbnailImgView.getTag().equals(info) && info.path != null && info.path.length() > 0) {
                                loadImageByPath(options, info.path, thumbnailImgView, listener);
                            } else if (info == null || (info != null && thumbnailImgView.getTag().equals(info) && info.thumbPath == null)) {
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    });
                    graphRequest.setParameters(params);
                    graphRequest.executeAsync();
                } else {
                    Bundle params = new Bundle();
                    params.putString("fields", "picture");
                    // Requests the cover photo node by coverPhotoID with fields=picture.
                    GraphRequest graphRequest = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), info.coverPhotoID, new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            JSONObject result = response.getJSONObject();

                            // The path changes only for a non-empty picture value. Otherwise
                            // info.path stays empty and nothing is loaded.
                            if (result != null && !TextUtils.isEmpty(result.optString("picture"))) {
                                info.path = result.optString("picture");
                                info.thumbPath = info.path;
                            }

                            if (info != null && thumbnailImgView.getTag().equals(info) && info.path != null && info.path.length() > 0) {
                                loadImageByPath(options, info.path, thumbnailImgView, listener);
                            } else if (info == null || (info != null && thumbnailImgView.getTag().equals(info) && info.thumbPath == null)) {
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    });
                    graphRequest.setParameters(params);
                    graphRequest.executeAsync();
                }
            }
        }
    }
}
