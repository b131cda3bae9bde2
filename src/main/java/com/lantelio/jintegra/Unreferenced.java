/*
 * One callback, objectUnreferenced, that receives the exported object itself as its argument.
 */
package com.lantelio.jintegra;

/**
 * Told when an exported Java object loses its last remote reference.
 */
interface Unreferenced {

    void objectUnreferenced(Object obj);
}
