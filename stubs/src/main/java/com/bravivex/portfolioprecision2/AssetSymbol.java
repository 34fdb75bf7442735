/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): identity of one security. */
package com.bravivex.portfolioprecision2;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Identity of one security in an Environment, with an optional composition for composites.
 * Equality is identity: the project gets the same instance back for the same symbol.
 */
public class AssetSymbol {

    private static final AtomicInteger NEXT_IMPL = new AtomicInteger(1);

    private final Environment env_;
    private final String id_;
    private AssetSymbolGroup composition_;
    private int impl_;

    /**
     * @param env the environment that registers the symbol
     * @param id the symbol ID
     */
    public AssetSymbol(Environment env, String id) {
        this(env, id, null);
    }

    /**
     * @param env the environment that registers the symbol
     * @param id the symbol ID
     * @param composition the composition of a composite
     */
    public AssetSymbol(Environment env, String id, AssetSymbolGroup composition) {
        env_ = env;
        id_ = id;
        composition_ = composition;
        impl_ = NEXT_IMPL.getAndIncrement();
        env.register(this);
    }

    /**
     * @return the composition, null for a simple symbol
     */
    public AssetSymbolGroup getComposition() {
        return composition_;
    }

    /**
     * @param composition the new composition
     */
    public void setComposition(AssetSymbolGroup composition) {
        composition_ = composition;
    }

    /**
     * @return the ID
     */
    public String getID() {
        return id_;
    }

    /**
     * @return a non-zero handle while the symbol is live, 0 after release
     */
    public int getImpl() {
        return impl_;
    }

    /**
     * @return whether the symbol was created with a composition
     */
    public boolean isComposite() {
        return composition_ != null;
    }

    /**
     * Removes the symbol from its environment; a second call does nothing.
     */
    public void release() {
        if (impl_ != 0) {
            impl_ = 0;
            env_.unregister(this);
        }
    }

    @Override
    public String toString() {
        return id_;
    }
}
