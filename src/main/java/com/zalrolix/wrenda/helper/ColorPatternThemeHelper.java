/*
 * Gathers the image URLs used by pattern and theme menu backgrounds from both menu lists that
 * DeveloperPreference returns, and hands each distinct, non-empty URL to the shared ImageLoader
 * for preloading. preloadImages drives the work and collectUrls sorts items by background type.
 * The two collect methods build per-item URL sets, which are merged into one set so that
 * duplicates are preloaded once.
 */
package com.zalrolix.wrenda.helper;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.common.ImageLoader;
import com.zalrolix.wrenda.info.DeveloperPreference;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBackground;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuItem2;
import com.zalrolix.wrenda.workflow.pages.MenuBar.PatternOption;

import java.util.HashSet;
import java.util.Set;

public class ColorPatternThemeHelper {

    /**
     * Set before any URL is collected, so a later call returns at once even if this call is still
     * running or a later step throws.
     */
    private static volatile boolean preloaded = false;

    public static void preloadImages() {

        if (preloaded)
            return;

        preloaded = true;

        // A set, so a URL shared by several menu items or by both lists is preloaded only once.
        Set<String> urlImages = new HashSet<String>();

        MenuItem2[] list = DeveloperPreference.getMenuList(false);

        if (list != null) {
            collectUrls(list, urlImages);
        }

        list = DeveloperPreference.getMenuList(true);

        if (list != null) {
            collectUrls(list, urlImages);
        }

        Logger.i("ColorPatternThemeHelper", "urlImages size " + urlImages.size());

        for (String url : urlImages) {
            // The collect methods may add null or empty entries; TextUtils.isEmpty is true for
            // both, so they are skipped here.
            if (TextUtils.isEmpty(url))
                continue;

            ImageLoader.getInstance().preload(url);
        }
    }

    private static void collectUrls(MenuItem2[] menuList, Set<String> urlImages) {
        for (MenuItem2 item : menuList) {
            // COLOR items carry no image and add nothing; only PATTERN and THEME items are cast to
            // their subclasses.
            if (item.getType() != MenuItem2.BackgroundType.COLOR) {
                if (item.getType() == MenuItem2.BackgroundType.PATTERN) {
                    PatternOption option = (PatternOption) item;

                    Set<String> urls = collectPatternUrls(option);

                    urlImages.addAll(urls);

                } else if (item.getType() == MenuItem2.BackgroundType.THEME) {
                    MenuBackground background = (MenuBackground) item;

                    Set<String> urls = collectThemeUrls(background);

                    urlImages.addAll(urls);
                }
            }
        }
    }

    private static Set<String> collectPatternUrls(PatternOption option) {

        Set<String> urls = new HashSet<String>();

        urls.add(option.getBaseUrl());
        urls.add(option.getPreviewUrl(true));
        urls.add(option.getThumbnailUrl(true));
        urls.add(option.getLargeUrl(true));

        return urls;
    }

    private static Set<String> collectThemeUrls(MenuBackground background) {

        Set<String> urls = new HashSet<String>();

        urls.add(background.getImageUrl());

        // Only nested PATTERN items add URLs; nested COLOR items are skipped and other nested
        // types are not followed.
        for (MenuItem2 item : background.getItems()) {
            if (item.getType() == MenuItem2.BackgroundType.COLOR) {

            } else if (item.getType() == MenuItem2.BackgroundType.PATTERN) {
                PatternOption option = (PatternOption) item;

                Set<String> patternPathSet = collectPatternUrls(option);
                urls.addAll(patternPathSet);
            }
        }

        return urls;
    }
}
