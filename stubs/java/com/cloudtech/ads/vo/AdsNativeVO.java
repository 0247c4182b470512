package com.cloudtech.ads.vo;

/**
 * Stand-in for the CloudTech ad SDK (com.cloudtech.ads.vo.AdsNativeVO): only the type a callback
 * carries.
 */
public class AdsNativeVO {
}
