/*
 * Describes the drawer's sweepstakes block with plain getters and setters that store values
 * unchanged. Each picture (banner, banner animation, download icon and installed icon) has a
 * server URL field and a matching local path field, and built-in defaults stand in until the files
 * are there. A show flag and an all-files-downloaded flag are set by callers; nothing here derives
 * them from the path fields. The app items sit in a list that starts empty.
 */
package com.zalrolix.wrenda.info;

import java.util.ArrayList;
import java.util.List;

/**
 * The sweepstakes block of the drawer: its banner, icons and apps, with the server's URLs, the
 * local files they are kept in, and the built-in pictures used until those are there.
 */
public class SweepStake {
    /**
     * False by default, so the block stays hidden until a caller sets it.
     */
    private boolean isShowSweepstakes = false;
    /**
     * Only a caller sets this; it does not check the path fields itself.
     */
    private boolean isAllFileDownload = false;
    private String sweepstakesInfoPo = "";
    /**
     * The four URL fields pair one to one with the four path fields below: banner with bannerPath,
     * and so on.
     */
    private String sweepstakesBanner = "";
    private String sweepstakesBannerAnimation = "";
    private String sweepstakesDownloadIcon = "";
    private String sweepstakesInstalledIcon = "";
    /**
     * Empty until a caller records where the banner file was saved.
     */
    private String sweepstakesBannerPath = "";
    private String sweepstakesBannerAnimationPath = "";
    private String sweepstakesDownloadIconPath = "";
    private String sweepstakesInstalledIconPath = "";
    /**
     * The built-in banner animation, kept as a string and used until the downloaded one is there.
     */
    private String defaultSweepstakesBannerAnimation = "";
    /**
     * These three are resource ids; 0 means no default has been set.
     */
    private int defaultSweepstakesBannerRes = 0;
    private int sweepstakesDownloadIconDefault = 0;
    private int sweepstakesInstalledIconDefault = 0;
    /**
     * Starts as an empty list rather than null, so callers can loop over it before any item is
     * set.
     */
    private List<SweepStakeItem> sweepStakeItemList = new ArrayList<>();

    public boolean isShowSweepstakes() {
        return isShowSweepstakes;
    }

    /**
     * Setters store what they get without checking it, so a null string replaces the empty
     * default.
     */
    public void setShowSweepstakes(boolean isShowSweepstakes) {
        this.isShowSweepstakes = isShowSweepstakes;
    }

    public boolean isAllFileDownload() {
        return isAllFileDownload;
    }

    public void setAllFileDownload(boolean isAllFileDownload) {
        this.isAllFileDownload = isAllFileDownload;
    }

    public String getSweepstakesInfoPo() {
        return sweepstakesInfoPo;
    }

    public void setSweepstakesInfoPo(String sweepstakesInfoPo) {
        this.sweepstakesInfoPo = sweepstakesInfoPo;
    }

    public String getSweepstakesBanner() {
        return sweepstakesBanner;
    }

    public void setSweepstakesBanner(String sweepstakesBanner) {
        this.sweepstakesBanner = sweepstakesBanner;
    }

    public String getSweepstakesBannerAnimation() {
        return sweepstakesBannerAnimation;
    }

    public void setSweepstakesBannerAnimation(String sweepstakesBannerAnimation) {
        this.sweepstakesBannerAnimation = sweepstakesBannerAnimation;
    }

    public String getSweepstakesDownloadIcon() {
        return sweepstakesDownloadIcon;
    }

    public void setSweepstakesDownloadIcon(String sweepstakesDownloadIcon) {
        this.sweepstakesDownloadIcon = sweepstakesDownloadIcon;
    }

    public String getSweepstakesInstalledIcon() {
        return sweepstakesInstalledIcon;
    }

    public void setSweepstakesInstalledIcon(String sweepstakesInstalledIcon) {
        this.sweepstakesInstalledIcon = sweepstakesInstalledIcon;
    }

    public String getSweepstakesBannerPath() {
        return sweepstakesBannerPath;
    }

    public void setSweepstakesBannerPath(String sweepstakesBannerPath) {
        this.sweepstakesBannerPath = sweepstakesBannerPath;
    }

    public String getSweepstakesBannerAnimationPath() {
        return sweepstakesBannerAnimationPath;
    }

    public void setSweepstakesBannerAnimationPath(String sweepstakesBannerAnimationPath) {
        this.sweepstakesBannerAnimationPath = sweepstakesBannerAnimationPath;
    }

    public String getSweepstakesDownloadIconPath() {
        return sweepstakesDownloadIconPath;
    }

    public void setSweepstakesDownloadIconPath(String sweepstakesDownloadIconPath) {
        this.sweepstakesDownloadIconPath = sweepstakesDownloadIconPath;
    }

    public String getSweepstakesInstalledIconPath() {
        return sweepstakesInstalledIconPath;
    }

    public void setSweepstakesInstalledIconPath(String sweepstakesInstalledIconPath) {
        this.sweepstakesInstalledIconPath = sweepstakesInstalledIconPath;
    }

    public String getDefaultSweepstakesBannerAnimation() {
        return defaultSweepstakesBannerAnimation;
    }

    public void setDefaultSweepstakesBannerAnimation(String defaultSweepstakesBannerAnimation) {
        this.defaultSweepstakesBannerAnimation = defaultSweepstakesBannerAnimation;
    }

    public int getDefaultSweepstakesBannerRes() {
        return defaultSweepstakesBannerRes;
    }

    public void setDefaultSweepstakesBannerRes(int defaultSweepstakesBannerRes) {
        this.defaultSweepstakesBannerRes = defaultSweepstakesBannerRes;
    }

    public int getSweepstakesDownloadIconDefault() {
        return sweepstakesDownloadIconDefault;
    }

    public void setSweepstakesDownloadIconDefault(int sweepstakesDownloadIconDefault) {
        this.sweepstakesDownloadIconDefault = sweepstakesDownloadIconDefault;
    }

    public int getSweepstakesInstalledIconDefault() {
        return sweepstakesInstalledIconDefault;
    }

    public void setSweepstakesInstalledIconDefault(int sweepstakesInstalledIconDefault) {
        this.sweepstakesInstalledIconDefault = sweepstakesInstalledIconDefault;
    }

    /**
     * Returns the live list, so a caller that adds to it changes this block.
     */
    public List<SweepStakeItem> getSweepStakeItemList() {
        return sweepStakeItemList;
    }

    /**
     * Replaces the whole list; passing null here makes getSweepStakeItemList return null.
     */
    public void setSweepStakeItemList(List<SweepStakeItem> sweepStakeItemList) {
        this.sweepStakeItemList = sweepStakeItemList;
    }
}
