package com.lantelio.jintegra;

/**
 * Marks the classes that build or read DCE/RPC PDUs, and so read the
 * protocol's constants through {@link InternalInstanciator}.
 */
interface RpcPduPart {
}
