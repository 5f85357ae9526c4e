/*
 * Places an animated or still sprite drawing in a tree of nodes, where each node's position is its
 * own offset plus the offsets of every ancestor, in fixed point with 8 fractional bits.
 * advanceFrame steps the animation once per call using per-frame durations from the Sprite, and
 * isAnimationDone reports when the last tick of the last frame is reached. draw and drawFixed sum
 * the parent chain, convert to pixels and choose among an animation frame, a module or a plain
 * frame. The bounds methods make the same choice and fill the node's shared four-int buffer.
 */
import javax.microedition.lcdui.Graphics;

final class SpriteNode {
    Sprite sprite;
    SpriteNode parent;
    SpriteNode prevNode;
    SpriteNode nextNode;
    /**
     * Passed to every Sprite call; bit 0x100 hides the node in drawFixed, 0x80 freezes animation
     * and 0x40 keeps it running while Game.paused.
     */
    int flags;
    /**
     * Negative also picks a still drawing in draw: a module when animation is 0 or more,
     * otherwise a frame when animFrame is 0 or more.
     */
    int frameTicks;    // ticks spent on the current animation frame; negative means not animated
    int animFrame;
    int animation;
    int[] buffer;
    int offsetX;
    int offsetY;
    int paletteIndex;
    int sortDepth;
    int sortLayer;

    SpriteNode() {
    }

    /**
     * x and y are whole pixels; shifting by 8 stores them in fixed point, so x 5 becomes 1280.
     */
    SpriteNode(Sprite s, int x, int y, SpriteNode parentNode) {
        offsetX = x << 8;
        offsetY = y << 8;
        paletteIndex = 0;
        sprite = s;
        buffer = new int[4];
        parent = parentNode;
    }

    final void setAnimation(int newAnimation) {
        // Sets a new animation only when it changes, so calling it every tick with the same
        // value does not restart the animation.
        if (newAnimation != animation) {
            animation = newAnimation;
            animFrame = 0;
            frameTicks = 0;
        }
    }

    /**
     * With 3 frames and a last frame lasting 4 ticks, this becomes true at animFrame 2 and
     * frameTicks 3; with a duration of 0 it is true as soon as the last frame is reached.
     */
    final boolean isAnimationDone() {
        if (animFrame != sprite.getFrameCount(animation) - 1) {
            return false;
        }
        int ticks = sprite.getFrameDuration(animation, animFrame);
        if (ticks != 0 && frameTicks != ticks - 1) {
            return false;
        }
        return true;
    }

    final void drawFixed(Graphics g) {
        if (sprite == null) {
            return;
        }
        if ((flags & 0x100) != 0) {
            return;
        }
        int x = offsetX;
        int y = offsetY;
        for (SpriteNode p = parent; p != null; p = p.parent) {
            x += p.offsetX;
            y += p.offsetY;
        }
        // The fixed-point totals are scaled by 11/16, whereas draw only drops the fraction.
        int sx = fixedToScreenX(x);
        int sy = fixedToScreenY(y);
        sprite.setPalette(paletteIndex);
        if (frameTicks >= 0) {
            sprite.drawAnimFrame(g, animation, animFrame, sx, sy, flags, 0, 0);
        } else if (animation >= 0) {
            sprite.drawModule(g, animation, sx, sy, flags);
        } else if (animFrame >= 0) {
            sprite.drawFrame(g, animFrame, sx, sy, flags, 0, 0);
        }
    }

    final void draw(Graphics g) {
        if (sprite == null) {
            return;
        }
        int x = offsetX;
        int y = offsetY;
        for (SpriteNode p = parent; p != null; p = p.parent) {
            x += p.offsetX;
            y += p.offsetY;
        }
        int sx = x >> 8;
        int sy = y >> 8;
        sprite.setPalette(paletteIndex);
        if (frameTicks >= 0) {
            sprite.drawAnimFrame(g, animation, animFrame, sx, sy, flags, 0, 0);
        } else if (animation >= 0) {
            sprite.drawModule(g, animation, sx, sy, flags);
        } else if (animFrame >= 0) {
            sprite.drawFrame(g, animFrame, sx, sy, flags, 0, 0);
        }
    }

    final void advanceFrame() {
        if (sprite == null) {
            return;
        }
        if (frameTicks < 0) {
            return;
        }
        if ((flags & 0x80) != 0) {
            return;
        }
        if (Game.paused && (flags & 0x40) == 0) {
            return;
        }
        int ticks = sprite.getFrameDuration(animation, animFrame);
        // A duration of 0 holds the current frame indefinitely.
        if (ticks == 0) {
            return;
        }
        // With a duration of 3, frameTicks goes 1, 2, 3, then resets as the frame advances, so
        // each frame lasts 3 calls; after the last frame it wraps to 0.
        frameTicks++;
        if (ticks <= frameTicks) {
            frameTicks = 0;
            animFrame++;
            if (animFrame >= sprite.getFrameCount(animation)) {
                animFrame = 0;
            }
        }
    }

    /**
     * Uses only the node's own offsets, not the parent chain, and returns the shared buffer, so
     * each call overwrites the previous result.
     */
    final int[] getOffsetBounds() {
        // The no-argument constructor leaves buffer null, hence the lazy allocation.
        if (buffer == null) {
            buffer = new int[4];
        }
        if (sprite != null) {
            if (frameTicks >= 0) {
                sprite.getAnimFrameRect(buffer, animation, animFrame, offsetX, offsetY, flags, 0, 0);
            } else if (animation >= 0) {
                sprite.getModuleRect(buffer, animation, offsetX, offsetY, flags);
            } else if (animFrame >= 0) {
                sprite.getFrameRect(buffer, animFrame, offsetX, offsetY, flags, 0, 0);
            }
        }
        return buffer;
    }

    final int[] getLocalBounds() {
        if (buffer == null) {
            buffer = new int[4];
        }
        if (sprite != null) {
            if (frameTicks >= 0) {
                sprite.getAnimFrameRect(buffer, animation, animFrame, 0, 0, flags, 0, 0);
            } else if (animation >= 0) {
                sprite.getModuleRect(buffer, animation, 0, 0, flags);
            } else if (animFrame >= 0) {
                sprite.getFrameRect(buffer, animFrame, 0, 0, flags, 0, 0);
            }
        }
        return buffer;
    }

    /**
     * Drops the 8 fraction bits, then scales by 11/16: 0x2000, which is 32 pixels, becomes 22.
     */
    static final int fixedToScreenX(int fixedX) {
        return (fixedX >> 8) * 11 / 16;
    }

    static final int fixedToScreenY(int fixedY) {
        return (fixedY >> 8) * 11 / 16;
    }
}
