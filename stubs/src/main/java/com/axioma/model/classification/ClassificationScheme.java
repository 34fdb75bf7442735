/* Stand-in for the data platform's library: a classification tree with one level name per depth (the root's first). */
package com.axioma.model.classification;

import com.axioma.model.AbstractIdentity;
import java.util.List;

public class ClassificationScheme extends AbstractIdentity {
    private final ClassificationNode root;
    private final List<String> levels;

    public ClassificationScheme(String name, String description, ClassificationNode root, List<String> levels) {
        super(name, description);
        this.root = root;
        this.levels = levels;
    }

    public ClassificationNode getRoot() {
        return root;
    }

    public int getNumberOfLevels() {
        return levels.size();
    }

    public List<String> getLevels() {
        return levels;
    }

    public List<String> getNonRootLevels() {
        return levels.subList(1, levels.size());
    }
}
