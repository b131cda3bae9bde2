/*
 * Wraps a Java Enumeration so that COM clients can pull its elements through IEnumVARIANT::Next,
 * as DESC describes it to the runtime.
 */
package com.lantelio.jintegra;

import java.util.Enumeration;

/**
 * A Java enumeration served to COM clients as IEnumVARIANT.
 */
class EnumerationWrapper {

    final Enumeration enumeration;

    /** IEnumVARIANT's Next at slot 3: one element a call, as VariantEnumeration asks for them. */
    static final InterfaceDesc DESC = new InterfaceDesc(Constants.IID_IENUM_VARIANT, EnumerationWrapper.class,
        InterfaceDesc.IUNKNOWN, 3, new MemberDesc[] {
            new MemberDesc("Next", new Class[] {int.class, Object[].class, int[].class}, new Param[] {
                new Param("celt", 3, Param.FLAG_IN, 0, null, null),
                new Param("rgVar", 0x400c, Param.FLAG_OUT, 0, null, null),
                new Param("pCeltFetched", 0x4003, Param.FLAG_OUT, 0, null, null),
                new Param("", 24, 8, 0, null, null)})});

    EnumerationWrapper(Enumeration enumeration) {
        this.enumeration = enumeration;
    }

    /** Hands out the next element, if there is one, and how many it handed out. */
    public void Next(int celt, Object[] rgVar, int[] pCeltFetched) {
        // Zeroed first, so an exhausted enumeration, or a celt of 0, answers 0 and leaves rgVar
        // untouched.
        pCeltFetched[0] = 0;
        if (celt > 0 && enumeration.hasMoreElements()) {
            // At most one element a call, even when celt is larger: celt 5 with three elements
            // left fetches one and reports 1.
            rgVar[0] = enumeration.nextElement();
            pCeltFetched[0] = 1;
        }
    }
}
