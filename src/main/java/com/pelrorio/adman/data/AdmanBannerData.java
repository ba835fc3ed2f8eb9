package com.pelrorio.adman.data;

/**
 * A banner shown with an ad; sources that give none pass null.
 */
public class AdmanBannerData {
}
