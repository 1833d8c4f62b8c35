/*
 * Exposes a kind byte and an index, and binds to a named animation on a sprite sheet.
 */
package unnamed;

public interface Callback {

    public abstract byte getKind();
    public abstract int getIndex();
    public abstract void bind(String animationName, SpriteSheet spriteSheet);
}
