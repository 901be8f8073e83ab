package com.zalrolix.wrenda.tools;

/**
 * The page view, screen and foil helpers under the name most screens call them by; every member
 * is FoilChecker's.
 */
public class PageViewUtils extends FoilChecker {
    private PageViewUtils() {
    }
}
