package com.google.common.collect;

/** Accessor that reads the element at an index from the owning h_2. */
class h_2$c extends h_2.e_2 {
    final h_2 owner;

    h_2$c(h_2 owner) {
        // e_2 is an inner class of h_2, so its enclosing instance must be supplied
        owner.super();
        this.owner = owner;
    }

    @Override
    Object c(int index) {
        // No range check here; j0 receives the index exactly as given.
        return owner.j0(index);
    }
}
