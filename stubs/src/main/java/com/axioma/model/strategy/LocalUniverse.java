/* Stand-in for the data platform's library: the include/exclude entries of a strategy's local universe, in order. */
package com.axioma.model.strategy;

import java.util.ArrayList;
import java.util.List;

public class LocalUniverse {
    public enum ActionType { INCLUDE, EXCLUDE }

    public static class Entry {
        private final String name;
        private final ElementType type;
        private final ActionType action;

        public Entry(String name, ElementType type, ActionType action) {
            this.name = name;
            this.type = type;
            this.action = action;
        }

        public String getName() {
            return name;
        }

        public ElementType getType() {
            return type;
        }

        public ActionType getAction() {
            return action;
        }
    }

    private final List<Entry> entries = new ArrayList<>();

    public void includeExcludeEntry(Entry entry) {
        entries.add(entry);
    }

    public List<Entry> getActionEntries() {
        return entries;
    }
}
