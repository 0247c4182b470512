/*
 * Carries only a flag that says whether the VIP guide should show.
 */
package co.mellevel.lib.vip.module;

import co.mellevel.lib.stat.model.BaseModel;

public class VipGuideModel extends BaseModel {
    private boolean show;

    public boolean isShow() {
        return show;
    }
}
