package com.lantelio.java2com;

import java.lang.reflect.Member;
import java.util.Comparator;

/**
 * Orders the methods and fields of a class node by name, then by signature.
 */
class MemberComparator implements Comparator {

    MemberComparator(ClassNode node) {
    }

    public int compare(Object a, Object b) {
        int byName = ((Member) a).getName().compareTo(((Member) b).getName());
        return byName != 0 ? byName : a.toString().compareTo(b.toString());
    }
}
