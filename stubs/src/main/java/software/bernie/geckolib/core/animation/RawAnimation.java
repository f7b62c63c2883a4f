// Stand-in for GeckoLib's RawAnimation: only the members this mod calls.
package software.bernie.geckolib.core.animation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A chain of named animations, each played once, held on its last frame, or looped. */
public final class RawAnimation {
    public enum LoopType {
        PLAY_ONCE,
        HOLD_ON_LAST_FRAME,
        LOOP
    }

    public record Stage(String animationName, LoopType loopType) {
    }

    private final List<Stage> stages = new ArrayList<>();

    private RawAnimation() {
    }

    public static RawAnimation begin() {
        return new RawAnimation();
    }

    public RawAnimation thenPlay(String animationName) {
        stages.add(new Stage(animationName, LoopType.PLAY_ONCE));
        return this;
    }

    public RawAnimation thenPlayAndHold(String animationName) {
        stages.add(new Stage(animationName, LoopType.HOLD_ON_LAST_FRAME));
        return this;
    }

    public RawAnimation thenLoop(String animationName) {
        stages.add(new Stage(animationName, LoopType.LOOP));
        return this;
    }

    public List<Stage> stages() {
        return Collections.unmodifiableList(stages);
    }

    @Override
    public String toString() {
        return "RawAnimation" + stages;
    }
}
