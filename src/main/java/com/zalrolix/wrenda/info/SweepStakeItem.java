package com.zalrolix.wrenda.info;

/**
 * One app of the drawer's sweepstakes block ("pt", "inc", "fc", "fg" or the prints app), as the
 * server lists it, with the texts and icon the drawer shows for it.
 */
public class SweepStakeItem {
    public String name = "";
    public String img = "";
    public String link = "";
    public String imgFilePath = "";

    private String appName = "";
    private String subTitle = "";
    private int localRes = 0;
    private boolean showSubTitle = true;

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
