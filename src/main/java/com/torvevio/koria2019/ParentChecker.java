package com.torvevio.koria2019;

/**
 * Tells whether an activity has a parent activity to go up to.
 */
public class ParentChecker {
    /**
     * True when the activity's class list names a class other than the activity itself.
     */
    public boolean isReachable(AndromoActivity activity, String navigationStyle) {
        String ownName = activity.getClass().getSimpleName();
        for (String name : activity.getParentClassNamesArray()) {
            if (!ownName.equals(name)) {
                return true;
            }
        }
        return false;
    }
}
