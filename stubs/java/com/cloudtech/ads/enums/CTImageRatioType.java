package com.cloudtech.ads.enums;

/**
 * Stand-in for the CloudTech ad SDK (com.cloudtech.ads.enums.CTImageRatioType).
 */
public enum CTImageRatioType {
    RATIO_19_TO_10
}
