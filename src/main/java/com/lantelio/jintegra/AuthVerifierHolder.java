package com.lantelio.jintegra;

/** Asks for the DCE/RPC constants where a static check of a header reads its flags. */
final class AuthVerifierHolder implements D5F73474_B4DE_4f02_BDEB_ADAB1ABB5A7D {
}
