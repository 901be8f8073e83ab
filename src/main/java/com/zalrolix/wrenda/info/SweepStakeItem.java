/*
 * Holds one app of the sweepstakes block: its name, picture URL and local picture file, the app
 * name and subtitle to show, and a built-in resource. Every string starts empty, so no getter
 * returns null unless a setter stores null.
 */
package com.zalrolix.wrenda.info;

/**
 * One app of the drawer's sweepstakes block ("pt", "inc", "fc", "fg" or the prints app), as the
 * server lists it, with the texts and icon the drawer shows for it.
 */
public class SweepStakeItem {
    private String name = "";
    private String img = "";
    /**
     * The local file the img URL was saved to; empty until a caller sets it.
     */
    private String imgFilePath = "";
    private String appName = "";
    private String subTitle = "";
    /**
     * The built-in resource id; 0 means none.
     */
    private int localRes = 0;
    /**
     * True by default, so the subtitle shows unless a caller turns it off.
     */
    private boolean showSubTitle = true;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getImgFilePath() {
        return imgFilePath;
    }

    public void setImgFilePath(String imgFilePath) {
        this.imgFilePath = imgFilePath;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public int getLocalRes() {
        return localRes;
    }

    public void setLocalRes(int localRes) {
        this.localRes = localRes;
    }

    public boolean isShowSubTitle() {
        return showSubTitle;
    }

    public void setShowSubTitle(boolean showSubTitle) {
        this.showSubTitle = showSubTitle;
    }
}
