/*
 * Hands every requester the same RpcCommonHeaderImpl, which is created once when the class loads.
 */
package com.lantelio.jintegra;

/**
 * Hands the DCE/RPC constants to the classes that build and read PDUs.
 */
final class InternalInstanciator {

    private static final IRpcCommonHeader constants = new RpcCommonHeaderImpl();

    private InternalInstanciator() {
    }

    static Object getObj(Object requester) {
        return constants;
    }
}
