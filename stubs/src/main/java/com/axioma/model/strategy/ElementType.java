/* Stand-in for the data platform's library: kinds of elements named in strategies. */
package com.axioma.model.strategy;

public enum ElementType { ASSET, GROUP, METAGROUP, SET }
