package com.duapps.ad;

/**
 * Stand-in for the DU ad SDK's DuAdListener, under the name the project imports (com.duapps.ad.c).
 */
public interface c {
    void onError(e ad, a_2 error);

    void onAdLoaded(e ad);

    void onClick(e ad);
}
