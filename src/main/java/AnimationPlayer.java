/**
 * Plays one animation of a sprite at a screen position: the quick-time event's ring.
 */
public class AnimationPlayer {
    private Sprite sprite;
    private int x;
    private int y;
    private int animation;
    private int loopCount;

    /** An animation player bound to a sprite and a screen position. */
    AnimationPlayer(Sprite sprite, int x, int y) {
        // Nothing else sets the sprite or the position, so they stay fixed for the player's life.
        this.sprite = sprite;
        this.x = x;
        this.y = y;
    }

    /** Starts animation anim; loops -1 = forever. */
    void play(int anim, int loops) {
        animation = anim;
        loopCount = loops;
    }
}
