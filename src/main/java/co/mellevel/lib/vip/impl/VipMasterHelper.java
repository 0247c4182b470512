package co.mellevel.lib.vip.impl;

/**
 * 采用simple实现的VIP定制功能
 */
public class VipMasterHelper extends VipSimpleImpl {
}
