package com.lantelio.jintegra;

/** Asks for the DCE/RPC constants where a static check of a header reads its flags. */
final class LastFragmentFlagCheck implements RpcPduPart {
}
