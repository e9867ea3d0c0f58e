package common;

/**
 * A sequence of frame numbers shown for speed milliseconds each. It holds no time of its own, so
 * the sprites that share it each keep their own.
 */
public final class Animation {

    private final int[] frames;
    private final int speed;
    private boolean looping;

    public Animation(int[] frames, int speed) {
        this.frames = frames;
        this.speed = speed;
    }

    public final void setLooping(boolean looping) {
        this.looping = looping;
    }

    /**
     * The frame shown time milliseconds after the start; without looping the last frame stays.
     */
    public final int getFrame(int time) {
        // With speed 100, time 450 gives index 4; speed must not be 0.
        int i = time / speed;
        if (i >= frames.length) {
            // With 3 frames, index 4 wraps to 1 when looping and stays at 2 otherwise.
            i = looping ? i % frames.length : frames.length - 1;
        }
        return frames[i];
    }
}
