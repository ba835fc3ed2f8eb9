/*
 * Builds the ad and statistics host names as subdomains of one base domain.
 */
package com.pelrorio.adman;

public class Const {
	
    public static final String DOMAIN = "pelrorio.com";
    public static final String AD_DOMAIN = "x." + DOMAIN;
    public static final String STAT_DOMAIN = "xs." + DOMAIN;

}
