/*
 * Package-private callback interface with one no-argument, no-result method.
 */
package com.mg.smplan;

interface DoneCallback {
    void onDone();
}
