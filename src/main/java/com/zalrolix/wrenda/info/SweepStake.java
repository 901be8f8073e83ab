package com.zalrolix.wrenda.info;

import java.util.ArrayList;
import java.util.List;

/**
 * The sweepstakes block of the drawer: its banner, icons and apps, with the server's URLs, the
 * local files they are kept in, and the built-in pictures used until those are there.
 */
public class SweepStake {
    public boolean isShowSweepstakes = false;
    public boolean isAllFileDownload = false;

    public String sweepstakesInfoPo = "";
    public String sweepstakesBanner = "";
    public String sweepstakesBannerAnimation = "";
    public String sweepstakesDownloadIcon = "";
    public String sweepstakesInstalledIcon = "";

    public String sweepstakesBannerPath = "";
    public String sweepstakesBannerAnimationPath = "";
    public String sweepstakesDownloadIconPath = "";
    public String sweepstakesInstalledIconPath = "";

    public String defaultSweepstakesBannerAnimation = "";
    public int defaultSweepstakesBannerRes = 0;
    public int sweepstakesDownloadIconDefault = 0;
    public int sweepstakesInstalledIconDefault = 0;

    public List<SweepStakeItem> sweepStakeItemList = new ArrayList<>();
}
