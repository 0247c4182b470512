package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network 4.x (com.facebook.ads.Ad): the ad type its callbacks
 * carry.
 */
public interface Ad {
}
