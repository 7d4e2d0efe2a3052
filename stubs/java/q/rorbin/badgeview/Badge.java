// Stand-in for the BadgeView library (q.rorbin.badgeview), written for this project: the badge
// interface QBadgeView implements.
package q.rorbin.badgeview;

public interface Badge {
    /** n > 0 shows n, 0 hides the badge. */
    Badge setBadgeNumber(int badgeNum);

    /** Moves the badge from the target's top-right corner by offsetX left and offsetY down. */
    Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue);

    Badge setShowShadow(boolean showShadow);

    void hide(boolean animate);
}
