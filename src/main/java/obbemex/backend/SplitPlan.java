package obbemex.backend;

import obbemex.util.ServerUtil;

/**
 * The farmer's current practice: up to four applications of inorganic fertilizer and the organic
 * fertilizers.
 */
public final class SplitPlan {
    /** The backend constructed last, whose first plan start() builds. */
    static Backend owner;

    public final SplitApplication[] splits = {
        new SplitApplication(0), new SplitApplication(0), new SplitApplication(0), new SplitApplication(0)
    };
    public Fertilizer[] orgFerts = new Fertilizer[0];
    public int splitCount;

    /** The plan keeps only its fertilizers; engine and backend stay with the caller. */
    public SplitPlan(final CalcEngine engine, final Backend backend) {
    }

    public static void start() {
        owner.rebuild();
    }

    public void setSplitCount(final int count) {
        splitCount = count;
    }

    public void reset() {
        for (final SplitApplication split : splits) {
            split.clearFerts();
            split.setDas(0);
        }
        orgFerts = new Fertilizer[0];
        splitCount = 0;
    }

    public void addFert(final int split, final Fertilizer fert) {
        splits[split].setFerts(ServerUtil.appendFert(splits[split].getFerts(), fert));
        splits[split].finishSplit();
    }

    public void addOrgFert(final Fertilizer fert) {
        orgFerts = ServerUtil.appendFert(orgFerts, fert);
    }

    public Fertilizer[] getOrgFerts() {
        return orgFerts;
    }

    public SplitApplication[] getInorgFerts() {
        return splits;
    }

    /** True when each split up to the count has a fertilizer and none after it has. */
    public boolean isMatched() {
        for (int i = 0; i < splits.length; i++) {
            if ((splits[i].getFerts().length != 0) != (i < splitCount)) {
                return false;
            }
        }
        return true;
    }
}
