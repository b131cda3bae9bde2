package com.lantelio.jintegra;

/**
 * Marks the classes that build or read DCE/RPC PDUs, and so read the
 * protocol's constants through {@link InternalInstanciator}.
 */
interface D5F73474_B4DE_4f02_BDEB_ADAB1ABB5A7D {
}
