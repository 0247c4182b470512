/*
 * Variant built on RobotHelper that uses a load-and-speed score and orders servers from least to
 * most loaded.
 */
package co.mellevel.lib.helper;

import co.mellevel.lib.model.VpnServer;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

public class MonsterHelper extends RobotHelper {

    /**
     * Uses the same formula as MasterHelper.getScore: 0 for a non-positive speed, otherwise
     * MAX_SCORE minus speed × (1 + 2·loadFactor²), floored at 1.
     */
    @Override
    public int getScore(int avgLoad, int speed) {
        if (speed <= 0) return 0;

        final float loadFactor = (MAX_LOAD - Math.min(MAX_LOAD, avgLoad)) / (float) MAX_LOAD;
        int score = (int) (speed * (1 + loadFactor * loadFactor * 2));

        if (score < MAX_SCORE) {
            score = MAX_SCORE - score;
        } else {
            score = 1;
        }
        return score;
    }

    @Override
    public List<VpnServer> sortServers(List<VpnServer> servers) {
        Comparator<VpnServer> comparator = new Comparator<VpnServer>() {
            @Override
            public int compare(VpnServer o1, VpnServer o2) {
                return Integer.valueOf(o1.load).compareTo(o2.load);
            }
        };

        // The shuffle comes first because Collections.sort is stable, so servers with equal load
        // keep a random order instead of a fixed one.
        Collections.shuffle(servers, new Random(System.currentTimeMillis()));
        Collections.sort(servers, comparator);
        return servers;
    }

    @Override
    public String getRemainUrl() {
        return "/user/status/";
    }

    @Override
    public boolean supportVip() {
        return true;
    }
}
